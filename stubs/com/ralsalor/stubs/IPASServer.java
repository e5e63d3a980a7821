/*
 * Stand-in for an IPAS cloud's REST API, for the IPAS deployer task. It checks HTTP Basic
 * credentials, keeps patterns and deployments in memory, reads the environment profiles from a
 * JSON file, and reports every deployment RUNNING with a console URL.
 * Start: IPASServer <port> <user> <password> <profiles.json>
 */
package com.ralsalor.stubs;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class IPASServer {

	private final Map<String, JSONObject> patterns = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> deployments = new LinkedHashMap<String, JSONObject>();
	private final JSONArray profiles;
	private HttpServer server;

	private IPASServer(JSONArray profiles) {
		this.profiles = profiles;
	}

	public static HttpServer start(int port, String user, String password, File profilesFile) throws IOException {
		IPASServer ipas = new IPASServer(JSONArray.parse(new String(Files.readAllBytes(profilesFile.toPath()), StandardCharsets.UTF_8)));
		ipas.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		ipas.server.createContext("/resources/", exchange -> {
			try {
				ipas.handle(exchange);
			} catch (Exception e) {
				DeployServer.answer(exchange, 500, e.toString());
			}
		}).setAuthenticator(new BasicAuthenticator("ipas") {
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
		ipas.server.start();
		return ipas.server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring("/resources/".length()).split("/");
		String query = exchange.getRequestURI().getQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path[0].equals("environmentProfiles")) {
			json(exchange, profiles.serialize());
		} else if (path[0].equals("applications") && path.length == 1 && method.equals("GET")) {
			JSONArray list = new JSONArray();
			list.addAll(patterns.values());
			json(exchange, list.serialize());
		} else if (path[0].equals("applications") && path.length == 1 && method.equals("POST") && query != null && query.startsWith("name=")) {
			JSONObject pattern = new JSONObject();
			pattern.put("app_id", "a-" + (patterns.size() + 1));
			pattern.put("app_name", query.substring(5));
			pattern.put("size", body.length);
			patterns.put((String) pattern.get("app_id"), pattern);
			json(exchange, pattern.serialize());
		} else if (path[0].equals("applications") && path.length == 2 && method.equals("PUT") && patterns.containsKey(path[1])) {
			patterns.get(path[1]).put("size", body.length);
			json(exchange, patterns.get(path[1]).serialize());
		} else if (path[0].equals("applications") && path.length == 3 && method.equals("POST") && patterns.containsKey(path[1])) {
			JSONObject request = JSONObject.parse(new String(body, StandardCharsets.UTF_8));
			JSONObject answer = new JSONObject();
			String error = checkDeployment(request);
			if (error != null) {
				answer.put("errorMessage", error);
			} else {
				String id = "d-" + (deployments.size() + 1);
				JSONObject deployment = new JSONObject();
				deployment.put("status", "RUNNING");
				deployment.put("console_url", "http://localhost:" + server.getAddress().getPort() + "/console/" + id);
				deployments.put(id, deployment);
				answer.put("deployment_id", id);
			}
			json(exchange, answer.serialize());
		} else if (path[0].equals("virtualApplications") && path.length == 2 && deployments.containsKey(path[1])) {
			json(exchange, deployments.get(path[1]).serialize());
		} else {
			DeployServer.answer(exchange, 404, "{\"errorMessage\":\"Not found: " + method + " " + exchange.getRequestURI() + "\"}");
		}
	}

	/** Returns the error for a profile, cloud group or ip group id it does not know, else null. */
	private String checkDeployment(JSONObject request) {
		JSONObject profile = findById(profiles, request.get("environment_profile_id"));
		if (profile == null) {
			return "Unknown environment profile " + request.get("environment_profile_id");
		}
		JSONObject cloud = findById((JSONArray) profile.get("clouds"), request.get("cloud_group_id"));
		if (cloud == null) {
			return "Unknown cloud group " + request.get("cloud_group_id");
		}
		if (findById((JSONArray) cloud.get("ip_groups"), request.get("ip_group_id")) == null) {
			return "Unknown ip group " + request.get("ip_group_id");
		}
		return null;
	}

	private static JSONObject findById(JSONArray array, Object id) {
		for (Object item : array) {
			if (String.valueOf(((JSONObject) item).get("id")).equals(String.valueOf(id))) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	private static void json(HttpExchange exchange, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		DeployServer.answer(exchange, 200, text);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("IPAS stand-in listening on http://localhost:" + args[0]);
	}
}
