package com.ralsalor.common.constants;

public class Constants {

	/** Folder of the server core and platform customization bundles that holds their resources. */
	public static final String SOURCES_PREFIX = "sources/";
}
