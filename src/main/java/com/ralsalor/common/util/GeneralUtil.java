package com.ralsalor.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * General purpose helpers.
 */
public class GeneralUtil {

	public static String getCanonicalHostname() throws UnknownHostException {
		return InetAddress.getLocalHost().getCanonicalHostName();
	}

	/**
	 * Returns the innermost cause of t, or t itself when it has no cause.
	 */
	public static Throwable getRealCause(Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}
}
