/*
 * Static helpers for customization packaging. They run the jar and war customization builder tasks
 * under a new Ant project, copy classpath resources, folders and class files to disk, and build
 * filesets that select a whole folder. copyClasspathFolder copies either from a plain directory or
 * from inside a jar, depending on where the classpath resource lives, and
 * copyJarResourcesRecursively handles the jar case.
 */
package com.ralsalor.ant.builders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.types.selectors.FilenameSelector;
import org.apache.tools.ant.types.selectors.SelectSelector;

import sun.net.www.protocol.file.FileURLConnection;

public class CustomizationBuildUtils {
	public static void buildProjectCustomization(File srcFolder, File classesFolder, File destFolder) {
		// A new Project, not tied to any calling build, that both tasks share.
		Project project = new Project();
		project.setName("Packaging");

		// The jar task runs before the war task, and both get the same source, classes and
		// destination folders.
		ProjectCustomizationBuilderTask jarBuilder = new ProjectCustomizationBuilderTask();
		jarBuilder.setProject(project);
		jarBuilder.setProjectFolder(srcFolder.getAbsolutePath());
		jarBuilder.setClassesFolder(classesFolder);
		jarBuilder.setDestinationFolder(destFolder);
		jarBuilder.execute();

		ProjectCustomizationWarBuilderTask warBuilder = new ProjectCustomizationWarBuilderTask();
		warBuilder.setProject(project);
		warBuilder.setProjectFolder(srcFolder.getAbsolutePath());
		warBuilder.setClassesFolder(classesFolder);
		warBuilder.setDestinationFolder(destFolder);
		warBuilder.execute();
	}

	public static void copyClasspathResource(Class cls, String resourcePath, File destination) {
		// Class.getResource resolves a leading-slash path from the classpath root, otherwise
		// relative to the package of cls.
		URL url = cls.getResource(resourcePath);
		if (url == null) {
			throw new RuntimeException("Resource not found on the classpath: " + resourcePath);
		}

		try {
			FileUtils.copyURLToFile(url, destination);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void copyClasspathFolder(Class cls, String path, File destination) throws IOException {
		URL url = cls.getResource(path);
		if (url == null) {
			throw new RuntimeException("Folder not found on the classpath: " + path);
		}
		// The connection type of the resource URL decides how the folder tree is copied.
		URLConnection urlConnection = url.openConnection();
		if (urlConnection instanceof JarURLConnection) {
			copyJarResourcesRecursively((JarURLConnection) urlConnection, destination);
		} else if (urlConnection instanceof FileURLConnection) {
			// FileURLConnection is the JDK-internal type for file: URLs; such a folder is a real
			// directory and is copied directly.
			FileUtils.copyDirectory(FileUtils.toFile(url), destination);
		} else {
			// Any other connection type falls back to the jar holding cls, reopened as a jar: URL
			// with path as the entry, e.g. jar:file:/x/app.jar!/templates.
			String file = cls.getProtectionDomain().getCodeSource().getLocation().getFile();
			if (!file.endsWith(".jar")) {
				throw new IOException("A jar file expected instead of " + file);
			}
			JarURLConnection jarURLConnection = (JarURLConnection) new URL("jar:file:" + file + "!" + path).openConnection();
			copyJarResourcesRecursively(jarURLConnection, destination);
		}
	}

	/**
	 * Copies all passed classes and their inner classes to the destination folder.
	 * The destination folder is a classpath root.
	 * 
	 * @param classesFolder - classpath root destination folder
	 * @param classes - classes to be copied
	 */
	public static void copyClasses(File classesFolder, Class... classes) {
		// Example: com.a.Foo with nested Bar copies /com/a/Foo.class and /com/a/Foo$Bar.class.
		// Only directly declared member classes are covered; anonymous, local and deeper nested
		// classes are not.
		for (Class aClass : classes) {
			String packagePath = "/" + aClass.getPackage().getName().replaceAll("\\.", "/") + "/";
			String filePath = packagePath + aClass.getSimpleName() + ".class";
			copyClasspathResource(aClass, filePath, new File(classesFolder, filePath));
			Class[] declaredClasses = aClass.getDeclaredClasses(); 
			for (Class declaredClass : declaredClasses) {
				String name = declaredClass.getName();
				name = name.substring(name.lastIndexOf('.') + 1);
				filePath = packagePath + name + ".class";
				copyClasspathResource(aClass, filePath, new File(classesFolder, filePath));
			}
		}
	}

	/**
	 * Selects every file under folder, with paths relative to it.
	 */
	public static FileSet createFolderFileset(File folder) {
		FileSet resources = new FileSet();
		resources.setDir(folder);
		SelectSelector selector = new SelectSelector();

		FilenameSelector filenameSelector = new FilenameSelector();
		filenameSelector.setName("**");
		
		selector.add(filenameSelector);
		resources.addSelector(selector);

		return resources;
	}

	/**
	 * Same selection as createFolderFileset, but as a ZipFileSet for zip-based tasks.
	 */
	public static ZipFileSet createFolderZipFileset(File folder) {
		ZipFileSet resources = new ZipFileSet();
		resources.setDir(folder);
		SelectSelector selector = new SelectSelector();

		FilenameSelector filenameSelector = new FilenameSelector();
		filenameSelector.setName("**");
		
		selector.add(filenameSelector);
		resources.addSelector(selector);

		return resources;
	}

	private static void copyJarResourcesRecursively(JarURLConnection jarConnection, File destination) throws IOException {
		// Every jar entry whose name starts with this entry name, by plain string prefix, is
		// copied with that prefix removed from its path.
		String startEntryName = jarConnection.getEntryName();
		JarFile jarFile = jarConnection.getJarFile();
		// JarFile offers no folder listing, so every entry in the jar is checked.
		for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			String entryName = entry.getName();
			if (entryName.startsWith(startEntryName)) {
				File out = new File(destination, StringUtils.removeStart(entryName, startEntryName));
				if(!entry.isDirectory()) {
					InputStream in = jarFile.getInputStream(entry);
					FileUtils.copyInputStreamToFile(in, out);
					in.close();
				} else {
					out.mkdirs();
				}
			}
		}
	}

}
