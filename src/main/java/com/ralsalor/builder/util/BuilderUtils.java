package com.ralsalor.builder.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.builder.BuildResults;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for the application build and its deployment, to a server or to IPAS. IPAS is called
 * over its REST API with HTTP Basic authentication; the host is a base URL, https:// when it
 * names no scheme.
 */
public class BuilderUtils {

	/** Statuses of a deployed virtual application. */
	public enum VirtuaAppStatus {
		LAUNCHING, RUNNING
	}

	/**
	 * The deployable built into outputFolder: the application folder's name with .wlapp.
	 */
	public static File getDeployable(BuildResults results, File outputFolder) {
		return new File(outputFolder, results.getBuildConfiguration().getApplicationFolder().getName() + ".wlapp");
	}

	/**
	 * Uploads the zip as the virtual application pattern named vapName: it updates the pattern of
	 * that name when IPAS has one, else creates it. Returns the pattern ({app_id, app_name}).
	 */
	public static JSONObject createOrUpdateVAP(String vapName, File vapZipFile, String ipasHost, String username,
			String password) throws IPASException, IOException {
		JSONArray patterns = (JSONArray) call(new HttpGet(url(ipasHost) + "/resources/applications"), username, password);
		HttpEntityEnclosingRequestBase request = new HttpPost(url(ipasHost) + "/resources/applications?name="
				+ URLEncoder.encode(vapName, "UTF-8"));
		for (Object pattern : patterns) {
			if (vapName.equals(((JSONObject) pattern).get("app_name"))) {
				request = new HttpPut(url(ipasHost) + "/resources/applications/" + ((JSONObject) pattern).get("app_id"));
			}
		}
		request.setEntity(new FileEntity(vapZipFile, ContentType.create("application/zip")));
		return (JSONObject) call(request, username, password);
	}

	/**
	 * The environment profiles: [{id, name, clouds: [{id, name, ip_groups: [{id, name}]}]}].
	 */
	public static JSONArray fetchProfiles(String ipasHost, String username, String password) throws IPASException, IOException {
		return (JSONArray) call(new HttpGet(url(ipasHost) + "/resources/environmentProfiles"), username, password);
	}

	/** The profile named profileName, or null. */
	public static JSONObject getEnvProfileObject(JSONArray profiles, String profileName) {
		return findByName(profiles, profileName);
	}

	/** The ip groups of the profile's cloud group, or null when either is not found. */
	public static JSONArray getIpGroups(JSONArray profiles, String profileName, String cloudGroupName) {
		JSONObject profile = getEnvProfileObject(profiles, profileName);
		JSONObject cloudGroup = (profile == null) ? null : findByName((JSONArray) profile.get("clouds"), cloudGroupName);
		return (cloudGroup == null) ? null : (JSONArray) cloudGroup.get("ip_groups");
	}

	private static JSONObject findByName(JSONArray array, String name) {
		if (array != null) {
			for (Object item : array) {
				if (name.equals(((JSONObject) item).get("name"))) {
					return (JSONObject) item;
				}
			}
		}
		return null;
	}

	/**
	 * Deploys the pattern. Returns {deployment_id}, or {errorMessage} when IPAS refuses the
	 * deployment.
	 */
	public static JSONObject deployVAP(JSONObject applicationPattern, String ipasHost, String username, String password,
			String profileID, String cloudGroupID, String ipGroupID, String priority, String sshKeys) throws IPASException, IOException {
		JSONObject deployment = new JSONObject();
		deployment.put("environment_profile_id", profileID);
		deployment.put("cloud_group_id", cloudGroupID);
		deployment.put("ip_group_id", ipGroupID);
		deployment.put("priority", priority);
		deployment.put("ssh_keys", sshKeys);
		HttpPost request = new HttpPost(url(ipasHost) + "/resources/applications/" + applicationPattern.get("app_id") + "/virtualApplications");
		request.setEntity(new StringEntity(deployment.serialize(), ContentType.APPLICATION_JSON));
		return (JSONObject) call(request, username, password);
	}

	/**
	 * Returns "Ralsalor Console URL is: &lt;url&gt;" when the virtual application runs, else its
	 * status name, or null when IPAS does not know it.
	 */
	public static String getRalsalorConsoleURL(String deploymentID, String ipasHost, String username, String password)
			throws IPASException, IOException {
		JSONObject virtualApplication;
		try {
			virtualApplication = (JSONObject) call(new HttpGet(url(ipasHost) + "/resources/virtualApplications/" + deploymentID), username, password);
		} catch (IPASException e) {
			if (e.getStatusCode() == 404) {
				return null;
			}
			throw e;
		}
		String status = (String) virtualApplication.get("status");
		if (VirtuaAppStatus.RUNNING.name().equals(status)) {
			return "Ralsalor Console URL is: " + virtualApplication.get("console_url");
		}
		return status;
	}

	private static String url(String ipasHost) {
		return (ipasHost.contains("://") ? ipasHost : "https://" + ipasHost);
	}

	/** Sends the request and parses the JSON answer; an answer other than 2xx raises IPASException. */
	private static Object call(HttpRequestBase request, String username, String password) throws IPASException, IOException {
		String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + credentials);
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			String answer = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status / 100 != 2) {
				throw new IPASException(status, answer);
			}
			return answer.trim().startsWith("[") ? JSONArray.parse(answer) : JSONObject.parse(answer);
		}
	}
}
