/*
 * Builds the war in a temporary directory. execute copies web.xml and the activator classes there
 * and points the War base class at them. It maps the project's folders into WEB-INF through
 * prefixed zip filesets, runs the War packaging and deletes the directory afterwards.
 */
package com.ralsalor.ant.builders;

import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.server.bundle.project.JeeProjectActivator;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.War;
import org.apache.tools.ant.types.ZipFileSet;

/**
 * Ant task that packages a project's customization as a war, &lt;destinationFolder&gt;/&lt;project&gt;.war,
 * whose listener, JeeProjectActivator, starts the project in a Java EE container.
 */
public class ProjectCustomizationWarBuilderTask extends War {

	private File projectFolder;
	private File classesFolder;
	private File destinationFolder;

	public void setProjectFolder(String projectFolder) {
		this.projectFolder = new File(projectFolder);
	}

	public void setClassesFolder(File classesFolder) {
		this.classesFolder = classesFolder;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	@Override
	public void execute() throws BuildException {
		File tempDir = null;
		try {
			tempDir = FileUtilities.createTemporaryDirectory("ProjectCustomizationWarBuilderTask");
			// projectFolder must be set, because the last part of its name names the war: a
			// project folder "shop" gives shop.war.
			setDestFile(new File(destinationFolder, projectFolder.getName() + ".war"));
			File webXml = new File(tempDir, "web.xml");
			CustomizationBuildUtils.copyClasspathResource(getClass(), "web.xml", webXml);
			setWebxml(webXml);
			// Copied into the war, so the activator loads in the web application's class loader.
			File activatorClasses = new File(tempDir, "classes");
			CustomizationBuildUtils.copyClasses(activatorClasses, JeeProjectActivator.class);
			addFolder(activatorClasses, "WEB-INF/classes");
			addFolder(classesFolder, "WEB-INF/classes");
			addFolder(new File(projectFolder, "server/conf"), "WEB-INF/classes/conf");
			addFolder(new File(projectFolder, "server/lib"), "WEB-INF/lib");
			// This runs before the finally block, because the war reads web.xml and the activator
			// classes from the temporary directory that block deletes.
			super.execute();
		} catch (IOException e) {
			throw new BuildException("Failed creating temporary directory to build the war", e, getLocation());
		} finally {
			FileUtils.deleteQuietly(tempDir);
		}
	}

	/**
	 * A folder that is unset or not a directory is left out without an error, so a project without
	 * server/lib adds no WEB-INF/lib entries.
	 */
	private void addFolder(File folder, String prefix) {
		if (folder != null && folder.isDirectory()) {
			ZipFileSet fileSet = CustomizationBuildUtils.createFolderZipFileset(folder);
			fileSet.setPrefix(prefix);
			addZipfileset(fileSet);
		}
	}
}
