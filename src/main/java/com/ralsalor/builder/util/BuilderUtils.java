package com.ralsalor.builder.util;

import com.ralsalor.builder.BuildResults;

import java.io.File;

/**
 * Helpers for the application build and its deployment.
 */
public class BuilderUtils {

	/**
	 * The deployable built into outputFolder: the application folder's name with .wlapp.
	 */
	public static File getDeployable(BuildResults results, File outputFolder) {
		return new File(outputFolder, results.getBuildConfiguration().getApplicationFolder().getName() + ".wlapp");
	}
}
