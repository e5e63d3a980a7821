package com.ralsalor.widget.descriptor.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Types of the elements of the application descriptor. Each keeps the attributes set on it, which
 * are written onto the same-named element of the descriptor.
 */
public class AppDescriptor {

	public static class Element {

		private final Map<String, String> attributes = new LinkedHashMap<String, String>();

		public Map<String, String> getAttributes() {
			return attributes;
		}

		public void setAttribute(String name, String value) {
			attributes.put(name, value);
		}
	}

	public static class Author extends Element {
	}

	public static class MobileDeviceSSO extends Element {
	}

	public static class Iphone extends IOSEnvironmentDescriptor {
	}

	public static class Android extends Element {
	}

	public static class Common extends Element {
	}
}
