/*
 * Tests the utilities that package a project customization. The tests cover building the bundle
 * jar and the war from a project folder and a classes folder, and the bundle packager's required
 * symbolic name. They also cover copying a classpath folder out of a jar or a directory, and
 * copying a class together with its nested class. project writes a properties file, a top-level
 * jar, a nested jar and a text file under server, and a class file in a sibling classes folder.
 */
package com.ralsalor.ant.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.common.log.RalsalorLogger;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomizationBuildUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A project folder with conf, lib (a jar, a nested jar, a text file) and a classes folder. */
	static File project(File root) throws Exception {
		File project = new File(root, "MyProject");
		FileUtils.writeStringToFile(new File(project, "server/conf/ralsalor.properties"), "ralsalor.db.url=project\n", "UTF-8");
		FileUtils.writeStringToFile(new File(project, "server/lib/a.jar"), "jar", "UTF-8");
		FileUtils.writeStringToFile(new File(project, "server/lib/sub/b.jar"), "jar", "UTF-8");
		FileUtils.writeStringToFile(new File(project, "server/lib/readme.txt"), "text", "UTF-8");
		FileUtils.writeStringToFile(new File(root, "classes/com/example/Foo.class"), "class", "UTF-8");
		return project;
	}

	@Test
	public void buildsProjectBundleAndWar() throws Exception {
		File project = project(tmp.getRoot());
		File dest = new File(tmp.getRoot(), "dest");
		// Writes MyProject.jar and MyProject.war into dest, both named after the project folder.
		CustomizationBuildUtils.buildProjectCustomization(project, new File(tmp.getRoot(), "classes"), dest);

		try (JarFile jar = new JarFile(new File(dest, "MyProject.jar"))) {
			Attributes manifest = jar.getManifest().getMainAttributes();
			assertEquals("MyProject", manifest.getValue("Bundle-SymbolicName"));
			// No version is given, so the bundle is expected to carry 1.0.0.
			assertEquals("1.0.0", manifest.getValue("Bundle-Version"));
			assertEquals("com.ralsalor.server.bundle.project.ProjectActivator", manifest.getValue("Bundle-Activator"));
			assertNotNull(manifest.getValue("X-WL-ProjectCustomization"));
			assertTrue(manifest.getValue("Require-Bundle").startsWith("com.ralsalor.ralsalor-server-core"));
			// Only the top-level jar is on Bundle-ClassPath; the nested b.jar is packed but not
			// listed.
			assertEquals(".,lib/a.jar", manifest.getValue("Bundle-ClassPath"));
			for (String entry : new String[] { "conf/ralsalor.properties", "lib/a.jar", "lib/sub/b.jar", "com/example/Foo.class" }) {
				assertNotNull(entry, jar.getEntry(entry));
			}
		}
		// The temp-bundle working folder inside the project must be gone after the build.
		assertFalse(new File(project, "temp-bundle").exists());

		try (JarFile war = new JarFile(new File(dest, "MyProject.war"))) {
			// In the war, conf and classes sit under WEB-INF/classes and jars under WEB-INF/lib.
			// JeeProjectActivator is added and registered as a listener in web.xml.
			for (String entry : new String[] { "WEB-INF/classes/conf/ralsalor.properties", "WEB-INF/lib/a.jar",
					"WEB-INF/classes/com/example/Foo.class", "WEB-INF/classes/com/ralsalor/server/bundle/project/JeeProjectActivator.class" }) {
				assertNotNull(entry, war.getEntry(entry));
			}
			String webXml = new String(war.getInputStream(war.getEntry("WEB-INF/web.xml")).readAllBytes(), "UTF-8");
			assertTrue(webXml.contains("<listener-class>com.ralsalor.server.bundle.project.JeeProjectActivator</listener-class>"));
		}
	}

	@Test
	public void bundleWithoutSymbolicNameFails() throws Exception {
		BundlePackager packager = new BundlePackager() {
			// Supplies only a destination file, so execute reaches the check for the missing
			// symbolic name.
			protected void prepareExecute() {
				setDestFile(new File(getSourceFolder(), "x.jar"));
			}
		};
		packager.setProject(new Project());
		packager.setSourceFolderPath(tmp.getRoot().getPath());
		try {
			packager.execute();
			fail();
		} catch (BuildException e) {
			assertEquals("The property bundleSymbolicName must be set.", e.getMessage());
		}
	}

	@Test
	public void copiesClasspathFolderFromJarAndFromDirectory() throws Exception {
		// Test.class comes from the JUnit jar, so this copies out of a jar; the second call copies
		// the log package from a class directory.
		CustomizationBuildUtils.copyClasspathFolder(Test.class, "/org/junit/rules", tmp.getRoot());
		assertTrue(new File(tmp.getRoot(), "TemporaryFolder.class").isFile());
		File fromDir = tmp.newFolder("fromDir");
		CustomizationBuildUtils.copyClasspathFolder(RalsalorLogger.class, "/com/ralsalor/common/log", fromDir);
		assertTrue(new File(fromDir, "BuildToolsAntMessages.properties").isFile());
		try {
			// A path absent from the classpath raises a RuntimeException that names it.
			CustomizationBuildUtils.copyClasspathFolder(RalsalorLogger.class, "/no/such/folder", fromDir);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Folder not found on the classpath: /no/such/folder", e.getMessage());
		}
	}

	@Test
	public void copiesClassWithNestedClass() throws Exception {
		CustomizationBuildUtils.copyClasses(tmp.getRoot(), RalsalorLogger.class);
		assertTrue(new File(tmp.getRoot(), "com/ralsalor/common/log/RalsalorLogger.class").isFile());
		// Copying RalsalorLogger also writes its nested MessagesBundles class file.
		assertTrue(new File(tmp.getRoot(), "com/ralsalor/common/log/RalsalorLogger$MessagesBundles.class").isFile());
	}
}
