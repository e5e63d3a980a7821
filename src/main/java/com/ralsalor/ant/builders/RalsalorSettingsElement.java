package com.ralsalor.ant.builders;

/**
 * The nested RalsalorSettings element of the application builder task: whether the Ralsalor
 * settings are included in one environment's build.
 */
public class RalsalorSettingsElement {

	private String environment;
	private boolean includeSettings;

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public boolean isIncludeSettings() {
		return includeSettings;
	}

	public void setIncludeSettings(boolean includeSettings) {
		this.includeSettings = includeSettings;
	}
}
