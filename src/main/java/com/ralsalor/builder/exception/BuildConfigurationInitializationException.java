package com.ralsalor.builder.exception;

/**
 * The application descriptor could not be read.
 */
public class BuildConfigurationInitializationException extends RalsalorBuildException {

	private static final long serialVersionUID = 1L;

	public BuildConfigurationInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
