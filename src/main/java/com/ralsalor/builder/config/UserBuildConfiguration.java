/*
 * A Builder fills one private instance through chained setters. build() then checks that the
 * application folder holds the descriptor file, parses it into a DOM Document and returns that
 * same instance for the application builder to read. Because the Builder keeps the reference,
 * setters called after build() still change the returned configuration, and each build() parses
 * the descriptor into it again.
 */
package com.ralsalor.builder.config;

import com.ralsalor.builder.config.integration.IntegrationProperties;
import com.ralsalor.builder.exception.BuildConfigurationInitializationException;
import com.ralsalor.builder.exception.BuildValidationException;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.type.Environment;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * What the user asked the application builder to build. Made by its {@link Builder}, which
 * validates the application folder and reads its descriptor.
 */
public class UserBuildConfiguration {

	/**
	 * The descriptor is read from the application folder under this name, and ApplicationBuilder
	 * writes it into the deployable under the same name.
	 */
	public static final String DESCRIPTOR_FILE = "application-descriptor.xml";

	private File applicationFolder;
	private Document descriptor;
	private File outputFolder;
	private File appsBackupsFolder;
	private String ralsalorServerHost;
	private Version forcedVersion;
	/**
	 * This defaults to an empty holder, so the descriptor writer finds empty values rather than
	 * null unless integrationProperties(null) is passed.
	 */
	private IntegrationProperties integrationProperties = new IntegrationProperties();
	private boolean ralsalorDev;
	private boolean concatenate;
	private boolean minifyResources;
	/**
	 * On by default: a requested environment without its folder fails the build unless
	 * failOnError(false) is called.
	 */
	private boolean failOnError = true;
	private Set<Environment> buildEnvironments;
	private List<String> skinBuildExtensions;
	/**
	 * An environment never set here reads as false in isIncludeRalsalorSettings.
	 */
	private final Map<Environment, Boolean> includeRalsalorSettings = new EnumMap<Environment, Boolean>(Environment.class);
	// Kept for the native project steps, which this builder does not run.
	private int androidAPILevel = -1;
	private String nativeProjectPrefix;
	private String ralsalorIosProjectLocation;

	/**
	 * The constructor is private, so instances only come from the Builder.
	 */
	private UserBuildConfiguration() {
	}

	public static class Builder {

		/**
		 * This is the one instance that every setter writes and build returns.
		 */
		private final UserBuildConfiguration config = new UserBuildConfiguration();

		public Builder(File applicationFolder) {
			config.applicationFolder = applicationFolder;
		}

		public Builder androidAPILevel(int androidAPILevel) {
			config.androidAPILevel = androidAPILevel;
			return this;
		}

		public Builder appsBackupsFolder(File appsBackupsFolder) {
			config.appsBackupsFolder = appsBackupsFolder;
			return this;
		}

		public Builder nativeProjectPrefix(String nativeProjectPrefix) {
			config.nativeProjectPrefix = nativeProjectPrefix;
			return this;
		}

		public Builder outputFolder(File outputFolder) {
			config.outputFolder = outputFolder;
			return this;
		}

		public Builder ralsalorServerHost(String ralsalorServerHost) {
			config.ralsalorServerHost = ralsalorServerHost;
			return this;
		}

		public Builder forceSourceVersion(Version version) {
			config.forcedVersion = version;
			return this;
		}

		public Builder integrationProperties(IntegrationProperties integrationProperties) {
			config.integrationProperties = integrationProperties;
			return this;
		}

		public Builder ralsalorDev(boolean ralsalorDev) {
			config.ralsalorDev = ralsalorDev;
			return this;
		}

		public Builder ralsalorIosProjectLocation(String location) {
			config.ralsalorIosProjectLocation = location;
			return this;
		}

		public Builder concatenate(boolean concatenate) {
			config.concatenate = concatenate;
			return this;
		}

		public Builder minifyResources(boolean minifyResources) {
			config.minifyResources = minifyResources;
			return this;
		}

		public Builder failOnError(boolean failOnError) {
			config.failOnError = failOnError;
			return this;
		}

		/** Null builds every environment whose folder exists. */
		public Builder buildEnvironments(Set<Environment> environments) {
			config.buildEnvironments = environments;
			return this;
		}

		public Builder skinBuildExtensions(List<String> skinBuildExtensions) {
			config.skinBuildExtensions = skinBuildExtensions;
			return this;
		}

		/**
		 * A later call for the same environment replaces the earlier value.
		 */
		public Builder includeRalsalorSettings(Environment environment, boolean include) {
			config.includeRalsalorSettings.put(environment, include);
			return this;
		}

		/**
		 * Checks the application folder and reads its descriptor.
		 */
		public UserBuildConfiguration build() throws BuildValidationException, BuildConfigurationInitializationException {
			// A null folder fails here as well, so the later checks can rely on an existing
			// directory.
			if (config.applicationFolder == null || !config.applicationFolder.isDirectory()) {
				throw new BuildValidationException("Application folder not found: " + config.applicationFolder);
			}
			File descriptorFile = new File(config.applicationFolder, DESCRIPTOR_FILE);
			if (!descriptorFile.isFile()) {
				throw new BuildValidationException(DESCRIPTOR_FILE + " not found in " + config.applicationFolder);
			}
			try {
				// This uses the default factory, which is not namespace aware. Any parse or I/O
				// failure is reported as BuildConfigurationInitializationException with its cause.
				config.descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptorFile);
			} catch (Exception e) {
				throw new BuildConfigurationInitializationException("Failed reading " + descriptorFile, e);
			}
			return config;
		}
	}

	public File getApplicationFolder() {
		return applicationFolder;
	}

	public Document getDescriptor() {
		return descriptor;
	}

	public File getOutputFolder() {
		return outputFolder;
	}

	public File getAppsBackupsFolder() {
		return appsBackupsFolder;
	}

	public String getRalsalorServerHost() {
		return ralsalorServerHost;
	}

	public Version getForcedVersion() {
		return forcedVersion;
	}

	public IntegrationProperties getIntegrationProperties() {
		return integrationProperties;
	}

	public boolean isRalsalorDev() {
		return ralsalorDev;
	}

	public boolean isConcatenate() {
		return concatenate;
	}

	public boolean isMinifyResources() {
		return minifyResources;
	}

	public boolean isFailOnError() {
		return failOnError;
	}

	public Set<Environment> getBuildEnvironments() {
		return buildEnvironments;
	}

	public List<String> getSkinBuildExtensions() {
		return skinBuildExtensions;
	}

	public boolean isIncludeRalsalorSettings(Environment environment) {
		// Boolean.TRUE.equals turns a missing entry (null) into false instead of failing on
		// unboxing.
		return Boolean.TRUE.equals(includeRalsalorSettings.get(environment));
	}
}
