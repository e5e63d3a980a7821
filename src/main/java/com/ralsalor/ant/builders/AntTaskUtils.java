package com.ralsalor.ant.builders;

import java.io.File;

/**
 * Helpers shared by the Ant tasks.
 */
public class AntTaskUtils {

	/**
	 * Returns the nearest existing folder named "bin" among baseDir and its ancestors, or null.
	 */
	public static File findDestDir(File baseDir) {
		for (File dir = baseDir; dir != null; dir = dir.getParentFile()) {
			if (dir.getName().equals("bin") && dir.isDirectory()) {
				return dir;
			}
		}
		return null;
	}
}
