package com.ralsalor.builder.config.integration;

import com.ralsalor.widget.descriptor.schema.IOSEnvironmentDescriptor;

import org.apache.tools.ant.DynamicAttribute;

/**
 * The nested ipad element of the application builder task; it takes any attribute.
 */
public class IpadElement extends IOSEnvironmentDescriptor implements DynamicAttribute {

	public void setDynamicAttribute(String name, String value) {
		setAttribute(name, value);
	}
}
