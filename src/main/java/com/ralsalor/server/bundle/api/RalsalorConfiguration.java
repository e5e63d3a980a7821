package com.ralsalor.server.bundle.api;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * The project's merged configuration properties. As a bean factory post-processor it resolves the
 * ${...} placeholders of the server's Spring files from them.
 */
@SuppressWarnings("deprecation")
public class RalsalorConfiguration extends PropertyPlaceholderConfigurer {

	private final Properties properties;

	public RalsalorConfiguration(Properties properties) {
		this.properties = properties;
		setProperties(properties);
	}

	public String getStringProperty(String key) {
		return properties.getProperty(key);
	}

	/** False when the property is not set. */
	public boolean getBooleanProperty(String key) {
		return Boolean.parseBoolean(properties.getProperty(key));
	}
}
