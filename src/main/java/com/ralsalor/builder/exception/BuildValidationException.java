package com.ralsalor.builder.exception;

/**
 * The build configuration names no application folder, or one without a descriptor.
 */
public class BuildValidationException extends RalsalorBuildException {

	private static final long serialVersionUID = 1L;

	public BuildValidationException(String message) {
		super(message);
	}
}
