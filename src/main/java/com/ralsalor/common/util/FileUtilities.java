package com.ralsalor.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File system helpers.
 */
public class FileUtilities {

	/**
	 * Creates a new empty directory in the default temporary folder, its name starting with prefix.
	 */
	public static File createTemporaryDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}
}
