package com.ralsalor.server.bundle.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsalor.ant.builders.CustomizationBuildUtils;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.stubs.DataAccessServiceStub;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * Starts Felix with the configuration and stand-in bundles of stubs/osgi beside a project bundle.
 */
public class ProjectBundleManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Felix felix;

	/** Returns the bundles: core, 3rd parties, platform customization, add-on, project. */
	private List<Bundle> start(String projectProperties) throws Exception {
		File project = new File(tmp.getRoot(), "MyProject");
		FileUtils.writeStringToFile(new File(project, "server/conf/ralsalor.properties"), projectProperties, "UTF-8");
		CustomizationBuildUtils.buildProjectCustomization(project, tmp.newFolder("classes"), tmp.getRoot());
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/osgi/config.properties")) {
			config.load(in);
		}
		// A fresh storage folder for each test keeps Felix from reusing bundles cached by an
		// earlier run.
		config.put("org.osgi.framework.storage", tmp.newFolder("cache").getPath());
		felix = new Felix(config);
		felix.start();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String location : new String[] { "stubs/server-core", "stubs/osgi/third-parties", "stubs/osgi/platform-customization",
				"stubs/osgi/add-on", tmp.getRoot() + "/MyProject.jar" }) {
			// With the reference: prefix, Felix reads each bundle in place from its folder or jar
			// instead of copying it into the cache.
			bundles.add(felix.getBundleContext().installBundle("reference:" + new File(location).toURI()));
		}
		// Every bundle is installed before any is started, so each one can resolve against all the
		// others whatever their order.
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return bundles;
	}

	@After
	public void stopFelix() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds in all. It then asserts once more, so a
	 * condition that never turns true fails the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startsServerForProjectWithAddOns() throws Exception {
		List<Bundle> bundles = start("ralsalor.db.url=project\n");
		RalsalorBundles running = RalsalorBundles.getInstance();
		assertTrue(running.awaitServerStart(10000));
		assertEquals("project", ((DataAccessServiceStub) running.getDataAccessService()).getDatabaseUrl());
		assertEquals("Example platform", ProjectConfigurationFactory.getInstance().getStringProperty("ralsalor.server.name"));
		// Map is the service type that the add-on bundle, at index 3, is expected to publish.
		ProjectServiceManager.ServiceConsumer<Map> addOnService = new ProjectServiceManager().getServiceConsumer(Map.class);
		assertNotNull(addOnService.getService());

		// Stopping only the add-on takes its service away but must leave the server running.
		bundles.get(3).stop();
		waitFor(() -> addOnService.getService() == null);
		assertTrue(running.isServerStarted());
		bundles.get(3).start();
		waitFor(() -> addOnService.getService() != null);

		felix.stop();
		felix.waitForStop(10000);
		// Stopping the framework is expected to stop the server and clear the instance, while the
		// local reference running still answers.
		assertFalse(running.isServerStarted());
		assertNull(RalsalorBundles.getInstance());
	}

	@Test
	public void serverRunsOnlyWhileCoreLibsAndPlatformCustomizationAreActive() throws Exception {
		List<Bundle> bundles = start("");
		RalsalorBundles running = RalsalorBundles.getInstance();
		// An add-on whose Spring configuration file is missing does not keep the server from stopping.
		File addOn = tmp.newFolder("missing-spring-add-on");
		// Every manifest line ends in a newline, the last one included, as the JAR manifest format
		// needs for a header to be read.
		FileUtils.writeStringToFile(new File(addOn, "META-INF/MANIFEST.MF"), "Bundle-ManifestVersion: 2\nBundle-SymbolicName: missing-spring\n"
				+ "X-WL-SpringConfigurationPath: conf/missing.xml\nX-WL-ServiceManagerClass: " + ProjectServiceManager.class.getName() + "\n", "UTF-8");
		felix.getBundleContext().installBundle("reference:" + addOn.toURI()).start();
		// Bundles 0 to 2 are the core, the third parties and the platform customization. Stopping
		// any one of them must stop the server, and restarting it must let the next await, or the
		// one after the loop, see the server start again.
		for (Bundle needed : bundles.subList(0, 3)) {
			assertTrue(running.awaitServerStart(10000));
			needed.stop();
			waitFor(() -> !running.isServerStarted());
			needed.start();
		}
		assertTrue(running.awaitServerStart(10000));
	}

	@Test
	public void rawDataReportsWithoutSettingsFailsStart() throws Exception {
		// A copy-on-write list is used because records may be published from framework threads
		// while waitFor reads the list.
		List<String> messages = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(ProjectBundleManager.class.getName());
		// The handler is removed in finally because the logger is shared across the JVM and would
		// otherwise keep collecting messages in later tests.
		logger.addHandler(handler);
		try {
			start("reports.exportRawData=true\nwl.reports.db.type=DERBY\n");
			waitFor(() -> messages.stream().anyMatch(m -> m.contains("must be defined if 'reports.exportRawData' is set to 'true'.")));
			assertFalse(RalsalorBundles.getInstance().isServerStarted());
		} finally {
			logger.removeHandler(handler);
		}
	}
}
