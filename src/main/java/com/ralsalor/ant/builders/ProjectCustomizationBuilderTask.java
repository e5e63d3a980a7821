/*
 * Turns the folders recorded by the setters into settings of the BundlePackager base class.
 * prepareExecute derives the jar path, the bundle names and two manifest headers from the project
 * name. It then copies the compiled classes into the base class's temporary classes folder and
 * adds the two server folders.
 */
package com.ralsalor.ant.builders;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;

/**
 * Ant task that packages a project's customization as its OSGi bundle,
 * &lt;destinationFolder&gt;/&lt;project&gt;.jar: the compiled classes, server/conf and server/lib.
 * Its activator starts the project in the OSGi framework.
 */
public class ProjectCustomizationBuilderTask extends BundlePackager {

	/**
	 * Written as the Bundle-Activator manifest header by prepareExecute.
	 */
	public static final String PROJECT_ACTIVATOR = "com.ralsalor.server.bundle.project.ProjectActivator";

	private File classesFolder;
	private File destinationFolder;

	public ProjectCustomizationBuilderTask() {
		setVersion("1.0.0");
	}

	public void setProjectFolder(String projectFolder) {
		setSourceFolderPath(projectFolder);
	}

	public void setClassesFolder(File classesFolder) {
		this.classesFolder = classesFolder;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	@Override
	protected void prepareExecute() {
		// With a null destination folder only the file name remains, resolved against the working
		// directory, as java.io.File does with a null parent.
		setDestFile(new File(destinationFolder, getProjectName() + ".jar"));
		setBundleSymbolicName(getProjectName());
		setBundleName(getProjectName());
		addCustomHeader("X-WL-ProjectCustomization", "true");
		addCustomHeader("Bundle-Activator", PROJECT_ACTIVATOR);
		// When classesFolder is unset nothing is copied, and only the two server folders go into
		// the bundle.
		if (classesFolder != null) {
			try {
				FileUtils.copyDirectory(classesFolder, getTempClassesFolder());
			} catch (IOException e) {
				throw new BuildException("Failed copying the classes of " + classesFolder, e, getLocation());
			}
		}
		addFolder("server/conf");
		addFolder("server/lib");
	}
}
