/*
 * execute checks both attributes before opening a connection and streams the file as the body of
 * one POST. It reads the answer as text, logs it on a 2xx status and otherwise fails the build
 * with it.
 */
package com.ralsalor.ant.deployers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that uploads a built deployable to a Ralsalor server: POST
 * &lt;ralsalorServerHost&gt;/deploy?name=&lt;file name&gt; with the file as body. It also runs
 * without a Project, as the application builder task calls it.
 */
public class ApplicationDeployerTask extends Task {

	private File deployable;
	private String ralsalorServerHost;

	@Override
	public void execute() throws BuildException {
		if (deployable == null || !deployable.isFile()) {
			throw new BuildException("The deployable attribute must be an existing file: " + deployable, getLocation());
		}
		if (ralsalorServerHost == null) {
			throw new BuildException("The ralsalorServerHost attribute must be set.", getLocation());
		}
		try {
			// The host is prepended unchanged, so it must carry the scheme. Only the file name is
			// URL-encoded, so "my app.wlapp" is sent as name=my+app.wlapp.
			URL url = new URL(ralsalorServerHost + "/deploy?name=" + URLEncoder.encode(deployable.getName(), "UTF-8"));
			log("Deploying " + deployable + " to " + ralsalorServerHost);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The body is streamed with its length set up front, so the file is not buffered in
			// memory.
			connection.setFixedLengthStreamingMode(deployable.length());
			try (OutputStream out = connection.getOutputStream()) {
				Files.copy(deployable.toPath(), out);
			}
			int status = connection.getResponseCode();
			// On a non-2xx status the error stream can be null, for example when the error body is
			// empty; the next line turns that into empty text.
			InputStream answer = (status / 100 == 2) ? connection.getInputStream() : connection.getErrorStream();
			String text = (answer == null) ? "" : IOUtils.toString(answer, "UTF-8");
			if (status / 100 != 2) {
				throw new BuildException("Deploying " + deployable.getName() + " failed with HTTP " + status + ": " + text, getLocation());
			}
			log("Deployed " + deployable.getName() + ": " + text);
		} catch (IOException e) {
			throw new BuildException("Deploying " + deployable.getName() + " failed: " + e.getMessage(), e, getLocation());
		}
	}

	public void setDeployable(File deployable) {
		this.deployable = deployable;
	}

	public void setRalsalorServerHost(String ralsalorServerHost) {
		this.ralsalorServerHost = ralsalorServerHost;
	}
}
