package com.ralsalor.common.lang;

/**
 * A version made of dot-separated numbers, such as 1.0 or 2.3.1.
 */
public class Version {

	private final String version;

	/**
	 * @throws IllegalArgumentException when the string is not dot-separated numbers
	 */
	public Version(String version) {
		if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		this.version = version;
	}

	@Override
	public String toString() {
		return version;
	}
}
