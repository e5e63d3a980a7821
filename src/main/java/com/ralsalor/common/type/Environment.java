package com.ralsalor.common.type;

/**
 * The environments an application is built for. The id is also the name of the environment's
 * folder in the application.
 */
public enum Environment {
	IPHONE("iphone"), IPAD("ipad"), ANDROID("android");

	private final String id;

	private Environment(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the environment with the given id, or null for any other id.
	 */
	public static Environment get(String id) {
		for (Environment environment : values()) {
			if (environment.id.equals(id)) {
				return environment;
			}
		}
		return null;
	}
}
