package com.ralsalor.builder.config.integration;

import com.ralsalor.widget.descriptor.schema.AppDescriptor;

import org.apache.tools.ant.DynamicAttribute;

/**
 * The nested author element of the application builder task; it takes any attribute.
 */
public class AuthorElement extends AppDescriptor.Author implements DynamicAttribute {

	public void setDynamicAttribute(String name, String value) {
		setAttribute(name, value);
	}
}
