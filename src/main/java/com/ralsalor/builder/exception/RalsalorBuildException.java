/*
 * The checked base of the builder's failures. The validation and initialization exceptions extend
 * it, so catching it covers both.
 */
package com.ralsalor.builder.exception;

/**
 * An application build failed.
 */
public class RalsalorBuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public RalsalorBuildException(String message) {
		super(message);
	}

	public RalsalorBuildException(String message, Throwable cause) {
		super(message, cause);
	}
}
