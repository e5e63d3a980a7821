package com.ralsalor.widget.descriptor.schema;

/**
 * The descriptor element of an iOS environment.
 */
public class IOSEnvironmentDescriptor extends AppDescriptor.Element {
}
