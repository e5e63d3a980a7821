/*
 * Tests the Ant task that builds an application folder into a .wlapp archive, running it through
 * real build files so attributes and nested elements are parsed as in a build. application writes
 * a fixture with common and android files and an empty iphone folder. The adapter tests also use
 * entry and runBuild. The tests check that environments fall back to common files, that task
 * settings override the descriptor, and that per-environment client properties are written. They
 * also check that a deploy leaves the same archive in a stub server's folder, and which inputs
 * fail the build.
 */
package com.ralsalor.ant.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.stubs.DeployServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationBuilderTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File application(File root) throws Exception {
		File app = new File(root, "MyApp");
		// The displayName Old lets the test check that the attribute replaces it; iphone stays
		// empty to show it is filled from common.
		FileUtils.writeStringToFile(new File(app, "application-descriptor.xml"),
				"<application id='MyApp' version='1.0'><displayName>Old</displayName></application>", "UTF-8");
		FileUtils.writeStringToFile(new File(app, "common/index.html"), "common", "UTF-8");
		FileUtils.writeStringToFile(new File(app, "common/shared.txt"), "shared", "UTF-8");
		FileUtils.writeStringToFile(new File(app, "android/index.html"), "android", "UTF-8");
		new File(app, "iphone").mkdirs();
		return app;
	}

	static String entry(File zip, String name) throws Exception {
		try (ZipFile zipFile = new ZipFile(zip)) {
			// Reads one zip entry as UTF-8 text; a missing entry makes the call fail rather than
			// return null.
			return IOUtils.toString(zipFile.getInputStream(zipFile.getEntry(name)), StandardCharsets.UTF_8);
		}
	}

	/** Runs target a of a build file in baseDir that holds targetXml. */
	static void runBuild(File baseDir, String targetXml) {
		File buildFile = new File(baseDir, "build.xml");
		try {
			// Wraps targetXml in a project whose default and only target is a. A failed write is
			// rethrown unchecked, so callers need no throws clause.
			FileUtils.writeStringToFile(buildFile, "<project default='a'><target name='a'>" + targetXml + "</target></project>", "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Project project = new Project();
		// init loads Ant's built-in tasks such as taskdef; basedir is set as a user property so
		// relative attributes resolve against baseDir.
		project.init();
		project.setUserProperty("basedir", baseDir.getPath());
		ProjectHelper.configureProject(project, buildFile);
		// A BuildException from the task propagates to the caller, which assertFails relies on.
		project.executeTarget("a");
	}

	private void run(String taskXml) {
		runBuild(tmp.getRoot(), "<taskdef name='app' classname='" + ApplicationBuilderTask.class.getName() + "'/>" + taskXml);
	}

	@Test
	public void buildsAndDeploysApplication() throws Exception {
		application(tmp.getRoot());
		// Port 0 lets the system choose a free port, read back to build the host URL.
		HttpServer server = DeployServer.start(0, tmp.newFolder("server"));
		String host = "http://localhost:" + server.getAddress().getPort();
		try {
			run("<app applicationFolder='MyApp' outputFolder='out' environments='android,iphone' version='2.0'"
					+ " displayName='My App' deploy='true' ralsalorServerHost='" + host + "'>"
					+ "<author name='Jane'/><ralsalorRooURL>http://root/app</ralsalorRooURL><RalsalorSettings environment='android' includeSettings='true'/></app>");
			// A wrong path on the same server must fail with the 404 status in the message while
			// the server still runs.
			assertFails("<app applicationFolder='MyApp' outputFolder='out2' deploy='true' ralsalorServerHost='" + host + "/wrong'/>", "HTTP 404");
		} finally {
			server.stop(0);
		}
		File wlapp = new File(tmp.getRoot(), "out/MyApp.wlapp");
		// android's own index.html is kept, while iphone, having none, gets the common one; common
		// files also reach android.
		assertEquals("android", entry(wlapp, "android/index.html"));
		assertEquals("common", entry(wlapp, "iphone/index.html"));
		assertEquals("shared", entry(wlapp, "android/shared.txt"));
		String descriptor = entry(wlapp, "application-descriptor.xml");
		// The version and displayName attributes replace the descriptor's values, the old display
		// name is gone, and the nested author and URL elements appear.
		assertTrue(descriptor, descriptor.contains("version=\"2.0\"") && descriptor.contains("<displayName>My App</displayName>")
				&& descriptor.contains("<author name=\"Jane\"/>") && !descriptor.contains("Old")
				&& descriptor.contains("<ralsalorRootURL>http://root/app</ralsalorRootURL>"));
		// Only android has includeSettings true; iphone still gets a properties file, with
		// settings disabled.
		assertTrue(entry(wlapp, "android/ralsalor-client.properties").contains("enableSettings=true"));
		assertTrue(entry(wlapp, "iphone/ralsalor-client.properties").contains("enableSettings=false"));
		// The copy in the stub server's folder must match the built archive byte for byte.
		assertTrue(FileUtils.contentEquals(wlapp, new File(tmp.getRoot(), "server/MyApp.wlapp")));
	}

	@Test
	public void environmentSelectionAndFailOnError() throws Exception {
		application(tmp.getRoot());
		// Without an environments attribute, both iphone and android are packed.
		run("<app applicationFolder='MyApp' outputFolder='all'/>");
		File all = new File(tmp.getRoot(), "all/MyApp.wlapp");
		assertEquals("common", entry(all, "iphone/index.html"));
		assertEquals("android", entry(all, "android/index.html"));

		// ipad has no folder: by default the build fails, while with failOnError false it is
		// skipped, and the space after the comma is accepted.
		assertFails("<app applicationFolder='MyApp' environments='android,ipad'/>", "Folder of environment ipad not found");
		run("<app applicationFolder='MyApp' outputFolder='some' environments='android, ipad' failOnError='false'/>");
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "some/MyApp.wlapp"))) {
			assertTrue(zip.getEntry("android/index.html") != null);
			// No entry starts with i, so neither iphone nor ipad was packed.
			assertFalse(zip.stream().anyMatch(e -> e.getName().startsWith("i")));
		}
		// When every requested environment is skipped, the build fails even with failOnError
		// false.
		assertFails("<app applicationFolder='MyApp' environments='ipad' failOnError='false'/>", "No environments");
		assertFails("<app applicationFolder='MyApp' environments='windows'/>", "windows is not a valid environment name.");
	}

	@Test
	public void settingsElementErrors() throws Exception {
		application(tmp.getRoot());
		// Every RalsalorSettings element needs an environment, and its value must be a known
		// environment name.
		assertFails("<app applicationFolder='MyApp'><RalsalorSettings includeSettings='true'/></app>",
				"For every RalsalorSettings element, the environment attribute must be set");
		assertFails("<app applicationFolder='MyApp'><RalsalorSettings environment='bb'/></app>", "bb is not a valid environment name.");
	}

	private void assertFails(String taskXml, String message) {
		try {
			run(taskXml);
			fail();
		} catch (BuildException e) {
			// The expected text may appear anywhere in the message.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
