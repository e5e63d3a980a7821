package com.ralsalor.server.bundle.project;

import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.Properties;

/**
 * Holds the configuration of the running project. Public: in a war, JeeProjectActivator sits in
 * another class loader than the rest of this package.
 */
public class ProjectConfigurationFactory {

	private static RalsalorConfiguration instance;

	public static synchronized void createInstance(Properties properties) {
		instance = new RalsalorConfiguration(properties);
	}

	public static synchronized RalsalorConfiguration getInstance() {
		return instance;
	}

	public static synchronized void destroyInstance() {
		instance = null;
	}
}
