package com.ralsalor.builder.util;

/**
 * IPAS answered a request with a status other than 2xx.
 */
public class IPASException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public IPASException(int statusCode, String answer) {
		super("IPAS answered HTTP " + statusCode + ": " + answer);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
