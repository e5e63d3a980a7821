package com.ralsalor.server.bundle.api;

import com.ralsalor.server.integration.api.DataAccessService;

import java.io.InputStream;
import java.util.Collection;

/**
 * The running project, as the Java EE or the OSGi runtime started it. The runtime registers itself
 * in {@link #instance} while the project runs.
 */
public abstract class RalsalorBundles {

	protected static RalsalorBundles instance;

	/** The running project, or null. */
	public static RalsalorBundles getInstance() {
		return instance;
	}

	public abstract boolean awaitServerStart(long timeoutMillis);

	public abstract boolean isServerStarted();

	/** Opens the resources found; the caller closes the streams. */
	public abstract Collection<InputStream> lookupInBundles(String... resourcePaths);

	public abstract Class lookupClassInBundles(String className) throws ClassNotFoundException;

	public abstract DataAccessService getDataAccessService();

	public abstract ClassLoader getProjectClassLoader();
}
