package com.ralsalor.ant.deployers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ralsalor.builder.util.BuilderUtils;
import com.ralsalor.builder.util.IPASException;
import com.ralsalor.stubs.DeployServer;
import com.ralsalor.stubs.IPASServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPASDeployerTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String host;

	@Before
	public void startIPAS() throws Exception {
		server = IPASServer.start(0, "admin", "secret", new File("stubs/com/ralsalor/stubs/profiles.json"));
		host = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopIPAS() {
		server.stop(0);
	}

	private IPASDeployerTask task(String zipName, String profile, String cloud, String ipGroup) throws Exception {
		File zip = new File(tmp.getRoot(), zipName);
		FileUtils.writeStringToFile(zip, "zip", "UTF-8");
		IPASDeployerTask task = new IPASDeployerTask();
		task.setVapZipFile(zip);
		task.setIpasHost(host);
		task.setUsername("admin");
		task.setPassword("secret");
		task.setProfileName(profile);
		task.setCloudGroupName(cloud);
		task.setIpGroupName(ipGroup);
		return task;
	}

	private String run(IPASDeployerTask task) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally block restores System.out even when execute throws, so a failing task does
		// not leave later output going into this buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			task.execute();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void createsThenUpdatesPatternAndReportsConsoleURL() throws Exception {
		String printed = run(task("MyApp_VAP.zip", "Development", "CloudGroupA", "IPGroup1"));
		assertTrue(printed, printed.contains("pattern -MyApp_ successfully"));
		assertTrue(printed, printed.contains("Ralsalor Console URL is: " + host + "/console/d-1"));

		run(task("MyApp_VAP.zip", "Development", "CloudGroupA", "IPGroup2"));
		JSONObject updated = BuilderUtils.createOrUpdateVAP("MyApp_", new File(tmp.getRoot(), "MyApp_VAP.zip"), host, "admin", "secret");
		assertEquals("a-1", updated.get("app_id"));
	}

	@Test
	public void patternNameFromZipName() throws Exception {
		assertTrue(run(task("TestWL.zip", "Production", "CloudGroupB", "IPGroup3")).contains("pattern -TestWL successfully"));
		// The expected names show .zip being dropped, and in MyApp_VAP.zip VAP is dropped too, but
		// a lower-case _vap is kept.
		assertTrue(run(task("TestWL_vap.zip", "Production", "CloudGroupB", "IPGroup3")).contains("pattern -TestWL_vap successfully"));
	}

	@Test
	public void errorAnswers() throws Exception {
		IPASDeployerTask task = task("MyApp_VAP.zip", "Development", "CloudGroupA", "IPGroup1");
		task.setPassword("wrong");
		try {
			task.execute();
			fail();
		} catch (BuildException e) {
			assertEquals(401, ((IPASException) e.getCause()).getStatusCode());
		}
		assertNull(BuilderUtils.getRalsalorConsoleURL("d-9", host, "admin", "secret"));
		JSONObject pattern = BuilderUtils.createOrUpdateVAP("P", new File(tmp.getRoot(), "MyApp_VAP.zip"), host, "admin", "secret");
		JSONObject refused = BuilderUtils.deployVAP(pattern, host, "admin", "secret", "1", "11", "211", "high", null);
		assertEquals("Unknown ip group 211", refused.get("errorMessage"));

		// An IPAS that refuses the deployment with an errorMessage fails the task.
		String profiles = FileUtils.readFileToString(new File("stubs/com/ralsalor/stubs/profiles.json"), "UTF-8");
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// This server has no authenticator. Paths ending in Profiles get the profiles file, other
		// GETs get an empty list, and every other request gets a body holding both app_id a-1 and
		// errorMessage No capacity.
		server.createContext("/", exchange -> DeployServer.answer(exchange, 200, exchange.getRequestURI().getPath().endsWith("Profiles") ? profiles
				: exchange.getRequestMethod().equals("GET") ? "[]" : "{\"app_id\":\"a-1\",\"errorMessage\":\"No capacity\"}"));
		server.start();
		host = "http://localhost:" + server.getAddress().getPort();
		assertFails(task("MyApp_VAP.zip", "Development", "CloudGroupA", "IPGroup1"), "Deploy VAP: MyApp_ failed: No capacity");
	}

	@Test
	public void lookupAndAttributeErrors() throws Exception {
		assertFails(task("A.zip", "Nope", "CloudGroupA", "IPGroup1"), "Nope does not exit");
		assertFails(task("A.zip", "Development", "CloudGroupB", "IPGroup1"), "ip group not exist");
		assertFails(task("A.zip", "Development", "CloudGroupA", "IPGroup3"), "cloud group ID or ip group ID not exist");
		// With the server stopped, the last two tasks are expected to fail on their attribute
		// checks without sending any request.
		server.stop(0);
		assertFails(task("A.zip", null, "CloudGroupA", "IPGroup1"), "profileName attribute is required.");
		assertFails(task("A.txt", "Development", "CloudGroupA", "IPGroup1"), "vapZipFile must end with .zip");
	}

	private void assertFails(IPASDeployerTask task, String message) {
		try {
			task.execute();
			// fail throws AssertionError, which the catch below does not take, so a task that
			// completes fails the test.
			fail();
		} catch (BuildException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
