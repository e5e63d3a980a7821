package com.ralsalor.builder.config.integration;

import com.ralsalor.widget.descriptor.schema.AppDescriptor;

import org.apache.tools.ant.DynamicAttribute;

/**
 * The nested common element of the application builder task; it takes any attribute.
 */
public class CommonElement extends AppDescriptor.Common implements DynamicAttribute {

	public void setDynamicAttribute(String name, String value) {
		setAttribute(name, value);
	}
}
