package com.ralsalor.builder;

import com.ralsalor.builder.config.UserBuildConfiguration;
import com.ralsalor.common.type.Environment;

import java.util.Set;

/**
 * What an application build made: the environments built, and the configuration it ran with.
 */
public class BuildResults {

	private final Set<Environment> environmentsBuilt;
	private final UserBuildConfiguration buildConfiguration;

	public BuildResults(Set<Environment> environmentsBuilt, UserBuildConfiguration buildConfiguration) {
		this.environmentsBuilt = environmentsBuilt;
		this.buildConfiguration = buildConfiguration;
	}

	public Set<Environment> getEnvironmentsBuilt() {
		return environmentsBuilt;
	}

	public UserBuildConfiguration getBuildConfiguration() {
		return buildConfiguration;
	}
}
