package com.ralsalor.builder.config.integration;

import com.ralsalor.widget.descriptor.schema.AppDescriptor;

import org.apache.tools.ant.DynamicAttribute;

/**
 * The nested android element of the application builder task; it takes any attribute.
 */
public class AndroidElement extends AppDescriptor.Android implements DynamicAttribute {

	public void setDynamicAttribute(String name, String value) {
		setAttribute(name, value);
	}
}
