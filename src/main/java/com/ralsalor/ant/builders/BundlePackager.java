/*
 * Abstract Ant Jar task that packages a folder as an OSGi bundle. A subclass supplies the source
 * folder, symbolic name, name and version. In prepareExecute it may fill the temp classes folder,
 * add folders and add custom headers. execute adds those classes, checks the required properties,
 * builds a manifest whose Bundle-ClassPath lists the jars found by addFolder, and lets Jar write
 * the archive; cleanUp then removes the temp-bundle folder.
 */
package com.ralsalor.ant.builders;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.ManifestException;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.FilenameSelector;
import org.apache.tools.ant.types.selectors.SelectSelector;

public abstract class BundlePackager extends Jar {

	private File sourceFolder;
	private File tempClassesFolder;
	private String bundleSymbolicName;
	private String bundleName;
	private String version;
	/**
	 * Starts with "." so the bundle root is on the class path; addToClassPath appends
	 * comma-separated jar paths, e.g. ".,lib/a.jar".
	 */
	private String bundleClasspath = ".";
	
	/**
	 * Implementation version from the manifest of the runtime class's package; when the manifest
	 * declares none it is null and Require-Bundle carries no version.
	 */
	private final String ralsalorPlatformVersion = this.getClass().getPackage().getImplementationVersion();
	/**
	 * Insertion-ordered, so headers appear in the order added; a repeated name keeps its first
	 * position and takes the last value.
	 */
	private final LinkedHashMap<String, String> customHeaders = new LinkedHashMap<String, String>();

	protected BundlePackager() {
		// Update mode off, so the jar is written afresh rather than merged into an existing file.
		setUpdate(false);
	}

	protected void setSourceFolderPath(String folder) {
		sourceFolder = new File(folder);
		setBasedir(sourceFolder);
	}

	public File getSourceFolder() {
		return sourceFolder;
	}

	protected String getProjectName() {
		return sourceFolder.getName();
	}

	protected void setBundleSymbolicName(String bundleSymbolicName) {
		this.bundleSymbolicName = bundleSymbolicName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;		
	}

	public void setVersion(String version) {
		try {
			this.version = version;
		} catch (IllegalArgumentException e) {
			throw new BuildException("Invalid bundle version: " + version, e, getLocation());
		}
	}

	public void addFolder(String relativePath) {
		File folder = new File(sourceFolder, relativePath);
		if(folder.exists()){
			//Resources
			FileSet resources = new FileSet();
			resources.setDir(folder.getParentFile());
			SelectSelector selector = new SelectSelector();

			FilenameSelector filenameSelector = new FilenameSelector();
			filenameSelector.setName(folder.getName()+"/**");

			selector.add(filenameSelector);
			resources.addSelector(selector);

			addFileset(resources);

			//Libs
			String folderName = folder.getName();
			// listFiles gives null if the path is not a directory, hence the check.
			File[] files = folder.listFiles();
			if(files != null){
				for (File file : files){
					String name = file.getName();
					if(name.endsWith(".jar")){
						addToClassPath(folderName + "/"+name);
					}
				}
			}
		}
	}

	private void addToClassPath(String path){
		bundleClasspath += "," + path;
	}
	
	protected void addCustomHeader(String name, String value) {
		customHeaders.put(name, value);
	}

	@Override
	public void execute() throws BuildException {
		// The subclass hook runs first so it can set properties and fill the temp classes folder
		// before validation.
		prepareExecute();
		// The temp folder exists only if the subclass called getTempClassesFolder, and only then
		// is it packaged.
		if(tempClassesFolder != null)
			addClasses(tempClassesFolder);
		try {
			validate();
		} catch (BuildException e) {
			// super.execute, which cleans up, does not run, so the temp-bundle folder is removed here.
			cleanUp();
			throw e;
		}
		// Excludes everything taken from the base directory itself, so only the filesets added by
		// addFolder and addClasses go into the jar.
		setExcludes("**");
		try {
			// Built after validation, so symbolic name, name and version are non-null here.
			addConfiguredManifest(createOSGiManifest());
		} catch (Exception e) {
			throw new BuildException("Failed to create bundle manifest", e, getLocation());
		}
		super.execute();
	}

	private Manifest createOSGiManifest() throws ManifestException {
		Manifest manifest = new Manifest();
		manifest.addConfiguredAttribute(new Manifest.Attribute("Built-By", System.getProperty("user.name")));
		manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-ManifestVersion", "2"));
		manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-SymbolicName", bundleSymbolicName));
		manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-Version", version));
		if (bundleName != null) {
			manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-Name", bundleName));
		}
		// With platform version 1.2, for example, the header becomes
		// com.ralsalor.ralsalor-server-core;bundle-version=1.2.
		String serverBundleVersion = (ralsalorPlatformVersion == null) ? "" : (";bundle-version=" + ralsalorPlatformVersion);
		manifest.addConfiguredAttribute(new Manifest.Attribute("Require-Bundle", "com.ralsalor.ralsalor-server-core" + serverBundleVersion));
		// Custom headers come after Require-Bundle and before Bundle-ClassPath.
		if(!customHeaders.isEmpty()) {
			for(Map.Entry<String, String> entry : customHeaders.entrySet()) {
				manifest.addConfiguredAttribute(new Manifest.Attribute(entry.getKey(), entry.getValue()));
			}
		}
		
		manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-ClassPath", bundleClasspath));
		manifest.addConfiguredAttribute(new Manifest.Attribute("DynamicImport-Package", "com.*,org.*,javax.*"));
		
		return manifest;
	}

	private void validate() {
		assertNotNull("bundleSymbolicName", bundleSymbolicName);
		assertNotNull("bundleName", bundleName);
		assertNotNull("version", version);
	}

	private void assertNotNull(String propertyName, Object value) {
		if (value == null) {
			throw new BuildException("The property " + propertyName
					+ " must be set.", getLocation());
		}
	}

	protected void addClasses(File classesFolder) {
		FileSet classesFileset = CustomizationBuildUtils.createFolderFileset(classesFolder);
		addFileset(classesFileset);
	}

	/**
	 * Created on first call under sourceFolder/temp-bundle/classes, so setSourceFolderPath must
	 * run first. Calling it is what makes execute package the folder and cleanUp delete it.
	 */
	protected File getTempClassesFolder() {
		if (tempClassesFolder == null) {
			tempClassesFolder = new File(sourceFolder, "temp-bundle/classes");
			tempClassesFolder.mkdirs();
		}

		return tempClassesFolder;
	}
	
	/**
	 * Prepares the bundle to be packaged.
	 * Executed before {@link #validate()} and {@link #addConfiguredManifest(Manifest)}.
	 */
	protected abstract void prepareExecute();

	
	@Override
	protected void cleanUp() {
		super.cleanUp();
		//Delete the folder containing tempClassesFolder
		if (tempClassesFolder != null && tempClassesFolder.exists()) {
			try {
				// Removes the whole temp-bundle folder, not only classes.
				FileUtils.deleteDirectory(tempClassesFolder.getParentFile());
			} catch (IOException e) {
				throw new BuildException("Failed to cleanup temp classes folder", e);
			}
		}
	}
}
