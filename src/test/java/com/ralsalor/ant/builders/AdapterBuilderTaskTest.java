/*
 * Tests the Ant task that packs an adapter folder into a .adapter archive. adapter writes a folder
 * holding name.xml and name-impl.js, and task configures the task directly on a fresh Ant Project.
 * The tests check the packed entries, the build stamp added to the XML and where the archive lands
 * when no destination is given. They also check the messages for invalid folder and destination
 * settings.
 */
package com.ralsalor.ant.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdapterBuilderTaskTest {

	/**
	 * Start of the comment the build writes after the adapter XML; the tests count how often it
	 * occurs.
	 */
	private static final String STAMP = "<!-- Built by Ralsalor on machine ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File adapter(File parent, String name, String xml) throws Exception {
		File folder = new File(parent, name);
		FileUtils.writeStringToFile(new File(folder, name + ".xml"), xml, "UTF-8");
		FileUtils.writeStringToFile(new File(folder, name + "-impl.js"), "function f() {}", "UTF-8");
		return folder;
	}

	private AdapterBuilderTask task(File baseDir, File folder) {
		Project project = new Project();
		project.setBaseDir(baseDir);
		AdapterBuilderTask task = new AdapterBuilderTask();
		task.setProject(project);
		task.setFolder(folder);
		return task;
	}

	@Test
	public void buildsAdapterFromAntBuildFileWithOneStamp() throws Exception {
		// The source XML already ends in a stamp, so the packed copy must carry a new one instead
		// of a second one.
		String oldXml = "<adapter/>\n" + STAMP + "old on 2000-01-01 at 00:00:00 -->";
		File folder = adapter(tmp.getRoot(), "Foo", oldXml);
		FileUtils.writeStringToFile(new File(folder, "scripts/helper.js"), "function g() {}", "UTF-8");
		// Two runs show that rebuilding does not stack stamps in the output and leaves the source
		// file unchanged, which is checked last.
		for (int i = 0; i < 2; i++) {
			ApplicationBuilderTaskTest.runBuild(tmp.getRoot(), "<taskdef name='adapter' classname='" + AdapterBuilderTask.class.getName()
					+ "'/><adapter folder='Foo' destinationFolder='bin'/>");
		}

		File built = new File(tmp.getRoot(), "bin/Foo.adapter");
		String xml = ApplicationBuilderTaskTest.entry(built, "Foo.xml");
		assertTrue(xml.startsWith("<adapter/>\n" + STAMP));
		// Equal first and last positions mean the stamp occurs exactly once.
		assertEquals(xml.indexOf(STAMP), xml.lastIndexOf(STAMP));
		assertTrue(xml.endsWith(" -->"));
		assertEquals("function f() {}", ApplicationBuilderTaskTest.entry(built, "Foo-impl.js"));
		assertEquals("function g() {}", ApplicationBuilderTaskTest.entry(built, "scripts/helper.js"));
		assertEquals(oldXml, FileUtils.readFileToString(new File(folder, "Foo.xml"), "UTF-8"));
	}

	@Test
	public void destinationFallsBackToNearestBinOrTwoLevelsUp() throws Exception {
		// The base dir proj/adapters/Foo has no bin ancestor, so the archive is expected in bin
		// two levels above it, proj/bin.
		File adapterDir = adapter(new File(tmp.getRoot(), "proj/adapters"), "Foo", "<adapter/>");
		task(adapterDir, adapterDir).execute();
		assertTrue(new File(tmp.getRoot(), "proj/bin/Foo.adapter").isFile());

		File inBin = new File(tmp.getRoot(), "other/bin/build");
		inBin.mkdirs();
		// Here the base dir other/bin/build lies inside a bin folder, so that nearest bin,
		// other/bin, is used.
		task(inBin, adapterDir).execute();
		assertTrue(new File(tmp.getRoot(), "other/bin/Foo.adapter").isFile());
	}

	@Test
	public void validationErrors() throws Exception {
		File adapterDir = adapter(tmp.getRoot(), "Foo", "<adapter/>");
		// A file given as the folder and a null folder both fail on the folder check. A valid
		// folder with the temporary root as base dir is expected to fail on destDir.
		assertFails(task(tmp.getRoot(), new File(adapterDir, "Foo.xml")), "The folder attribute");
		assertFails(task(tmp.getRoot(), null), "The folder attribute");
		assertFails(task(tmp.getRoot(), adapterDir), "The destDir attribute");
	}

	private void assertFails(AdapterBuilderTask task, String message) {
		try {
			task.execute();
			fail();
		} catch (BuildException e) {
			// Only the start of the message is compared.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
