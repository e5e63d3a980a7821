package com.ralsalor.builder.config.integration;

import com.ralsalor.widget.descriptor.schema.AppDescriptor;

import org.apache.tools.ant.DynamicAttribute;

/**
 * The nested iphone element of the application builder task; it takes any attribute.
 */
public class IphoneElement extends AppDescriptor.Iphone implements DynamicAttribute {

	public void setDynamicAttribute(String name, String value) {
		setAttribute(name, value);
	}
}
