package com.ralsalor.server.bundle.project;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Activator of a project's bundle: its {@link ProjectBundleManager} starts and stops the server as
 * the bundles it needs come and go.
 */
public class ProjectActivator implements BundleActivator {

	private ProjectBundleManager manager;

	public void start(BundleContext context) {
		Bundle project = context.getBundle();
		manager = new ProjectBundleManager(project, project.adapt(BundleWiring.class).getClassLoader());
		context.addBundleListener(manager);
		manager.init();
	}

	public void stop(BundleContext context) {
		context.removeBundleListener(manager);
		manager.destroy();
		manager = null;
	}
}
