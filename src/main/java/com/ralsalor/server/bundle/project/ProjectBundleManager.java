/*
 * Tracks OSGi bundles and starts the server once the project bundle is ACTIVE and the server-core,
 * third-party-libs and platform-customization bundles have been seen as active, and stops it when
 * any of these goes away. init scans the bundles already installed, and bundleChanged feeds later
 * events into processBundle, which sorts each bundle by symbolic name or manifest header, updates
 * the matching field and calls startOrStop. doStart loads the merged configuration and SMS
 * configuration, checks the reports settings and builds one Spring context for the core bundle and
 * one per add-on. doStop closes those contexts and destroys the configuration singletons. Callers
 * can block in awaitServerStart until doStart signals the serverStarted condition.
 */
package com.ralsalor.server.bundle.project;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.common.i18n.MessageFormatter;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.server.bundle.api.SMSConfiguration;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.DataAccessService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * {@link ProjectBundleManager} is responsible to monitor bundles presence in the container and start/stop the Ralsalor
 * application.
 * */
@SuppressWarnings({ "rawtypes", "unused" })
public class ProjectBundleManager extends RalsalorBundles implements BundleListener {

	// Message-related constants
	private static final String LOGGER_CLASS_LOADER_FAILED = "logger.classLoaderFailed";
	private static final String LOGGER_SPRING_CONFIG_FILE_NOT_FOUND = "logger.springConfigFileNotFound";
	private static final String LOGGER_PROPERTIES_FILE_READ_FAILED = "logger.propertiesFileReadFailed";
	private static final String LOGGER_ADD_ON_BUNDLE_STOP_FAILED = "logger.addOnBundleStopFailed";
	private static final String LOGGER_ADD_ON_BUNDLE_START_FAILED = "logger.addOnBundleStartFailed";
	private static final String LOGGER_ADD_OR_REMOVE_ADD_ON_FAILED = "logger.addOrRemoveAddOn";
	private static final String LOGGER_SERVER_STOP_FAILED = "logger.serverStopFailed";
	private static final String LOGGER_SERVER_STOPPED = "logger.serverStopped";
	private static final String LOGGER_SERVER_START_FAILED = "logger.serverStartFailed";
	private static final String LOGGER_SERVER_STARTED = "logger.serverStarted";
	private static final String LOGGER_RESOURCE_READ_FAILED_FROM_BUNDLE = "logger.resourceReadFailedFromBundle";
	private static final String LOGGER_INTERRUPTED_EXCEPTION = "logger.interruptedException";
	private static final String LOGGER_SHUTDOWN_FAILED = "logger.shutdownFailed";
	
	// DB constants
	private static final String WL_REPORTS_JNDI_NAME = "wl.reports.db.jndi.name";
	private static final String WL_REPORTS_DB_PASSWORD = "wl.reports.db.password";
	private static final String WL_REPORTS_DB_USERNAME = "wl.reports.db.username";
	private static final String WL_REPORTS_DB_URL = "wl.reports.db.url";
	private static final String WL_REPORTS_DB_TYPE = "wl.reports.db.type";
	private static final String REPORTS_EXPORT_RAW_DATA = "reports.exportRawData";
	
	// Symbolic names are compared exactly in getBundleType to recognise the core and
	// third-party-libs bundles.
	private static final String SERVER_RUNTIME_BUNDLE = "com.ralsalor.ralsalor-server-core";
	private static final String SERVER_LIBS_BUNDLE = "com.ralsalor.ralsalor-3rd-parties";

	// headers
	private static final String X_WL_PLATFORM_CUSTOMIZATION_HEADER = "X-WL-PlatformCustomization";
	// For the platform and project customization headers only their presence counts; the service
	// manager class and Spring path headers are also read for their values.
	private static final String X_WL_PROJECT_CUSTOMIZATION_HEADER = "X-WL-ProjectCustomization";
	private static final String X_WL_SERVICE_MANAGER_CLASS_HEADER = "X-WL-ServiceManagerClass";
	private static final String X_WL_SPRING_CONFIGURATION_PATH_HEADER = "X-WL-SpringConfigurationPath";

	// Categories returned by getBundleType; a bundle matching none gets null and is ignored by
	// processBundle.
	private enum BundleType {
		SERVER_CORE,
		SERVER_LIB,
		PLATFORM_CUSTOMIZATION,
		PROJECT_CUSTOMIZATION,
		ADD_ON
	}

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ProjectBundleManager.class,
			RalsalorLogger.MessagesBundles.BUILD_TOOLS_SERVER_BUNDLE);


	// Only this bundle's ACTIVE state is read live in startOrStop; lookups in it use the resource
	// name without SOURCES_PREFIX.
	private Bundle project;
	private ClassLoader projectClassLoader;

	// Each of these three holds the bundle only while its last reported state was active; null
	// blocks startOrStop from starting.
	private Bundle serverCore;
	private Bundle serverLib;
	private Bundle platformCustomization;
	// Keyed by symbolic name, so a second add-on with the same name replaces the first entry.
	private Map<String, Bundle> addOns = new HashMap<String, Bundle>();

	private ProjectServiceManager serviceManager;
	// Null while stopped; doStart creates it and doStop clears it. A value may be null when a
	// bundle's Spring file was not found.
	private Map<String, AbstractXmlApplicationContext> appContexts;
	// Volatile so isServerStarted can read it without taking serverLock or the object monitor.
	private volatile boolean started;

	// doStart holds this lock and signals serverStarted inside it, which is what awaitServerStart
	// waits on.
	private final Lock serverLock = new ReentrantLock();
	private final Condition serverStarted = serverLock.newCondition();
	
	private boolean isEclipseRunning = false;
	@SuppressWarnings("unused")
	private Handler ralsalorConsoleHandler = null;
	@SuppressWarnings("unused")
	private Level logLevel = Level.INFO;
		
	public ProjectBundleManager(Bundle project, ClassLoader projectClassLoader) {
		
		this.project = project;
		this.projectClassLoader = projectClassLoader;
	}

	// Sets the shared instance first, then builds the service manager, wrapping any failure in a
	// RuntimeException. Each existing bundle counts as active only in state ACTIVE, and the server
	// may start partway through this loop once the last required bundle is processed.
	void init() {

		instance = this;

		try {
			serviceManager = new ProjectServiceManager();
			serviceManager.afterPropertiesSet();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		for (Bundle bundle : project.getBundleContext().getBundles()) {
			processBundle(bundle, bundle.getState() == Bundle.ACTIVE);
		}
	}
	
	void destroy() {

		// Stops the server only if a required bundle, the project included, is no longer ACTIVE;
		// if all are still active and the server is started, this call does nothing.
		startOrStop();

		try {
			serviceManager.destroy();
		} catch (Exception e) {
			logger.error(e, "destroy", LOGGER_SHUTDOWN_FAILED, new Object[0]);
		}

		instance = null;
		this.project = null;
		this.projectClassLoader = null;
		this.serverCore = null;
		this.serverLib = null;
		this.platformCustomization = null;
		this.addOns = null;
	}
	
	@Override
	public boolean isServerStarted() {

		return started;
	}

	// Returns the state read after waiting, so false means a timeout or a failed start. The check
	// and the wait both run under serverLock and doStart signals while holding it, so a start that
	// finishes between them is not missed.
	@Override
	public boolean awaitServerStart(long timeoutMillis) {

		serverLock.lock();
		try {
			if (!isServerStarted()) {
				serverStarted.await(timeoutMillis, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error(e, "awaitServerStart", LOGGER_INTERRUPTED_EXCEPTION, new Object[] { e.getLocalizedMessage() });
		} finally {
			serverLock.unlock();
		}
		return isServerStarted();
	}

	/**
	 * Lookup the requested resources in the bundles.
	 *
	 * @param resourceNames
	 *            the requested resources
	 * @return a collection of input streams to the requested resources. For {@link InputStream} streams that failed to
	 *         be retrieved, a warning is logged
	 */
	@Override
	public Collection<InputStream> lookupInBundles(String... resourceNames) {

		// Search order is core, then platform customization, then project; the third-party-libs
		// bundle is never searched and null slots are skipped.
		final Bundle[] lookupPath = { serverCore, platformCustomization, project };

		final List<InputStream> res = new ArrayList<InputStream>();
		for (Bundle bundle : lookupPath) {
			if (bundle != null) {
				for (String resourceName : resourceNames) {
					// Bundles other than the project are searched under SOURCES_PREFIX; for
					// example the project is asked for "conf/x" while core is asked for the prefix
					// plus "conf/x".
					URL resourceUrl = bundle.getResource((project.equals(bundle) ? "" : Constants.SOURCES_PREFIX)
							+ resourceName);
					if (resourceUrl != null) {
						try {
							// Streams are opened here and handed to the caller, who must close
							// them.
							res.add(resourceUrl.openStream());
						} catch (IOException e) {
							logger.warn(e, "lookupInBundles", LOGGER_RESOURCE_READ_FAILED_FROM_BUNDLE,
									new Object[] { resourceName, bundle.getSymbolicName() });
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Lookup a class in the bundles.
	 *
	 * @param className
	 *            the class to load
	 * @return the requested {@link Class} instance
	 * @throws ClassNotFoundException
	 *             in case the class is not found
	 */
	@Override
	public Class lookupClassInBundles(String className) throws ClassNotFoundException {

		// The first bundle that loads the class wins; a ClassNotFoundException is thrown only
		// after every non-null bundle has failed.
		final Bundle[] lookupPath = { serverCore, platformCustomization, project };

		for (Bundle bundle : lookupPath) {
			if (bundle != null) {
				try {
					return bundle.loadClass(className);
				} catch (ClassNotFoundException e) {
					// continue to next bundle
				}
			}
		}
		throw new ClassNotFoundException("Class " + className + " not found in Ralsalor bundles.");
	}

	@Override
	public void bundleChanged(BundleEvent bundleEvent) {

		// Only STARTED counts as active; every other event type, STARTING and UPDATED included, is
		// treated as the bundle going inactive.
		processBundle(bundleEvent.getBundle(), bundleEvent.getType() == BundleEvent.STARTED);
	}

	@Override
	public DataAccessService getDataAccessService() {

		return serviceManager.getServiceConsumer(DataAccessService.class).getService();
	}

	@Override
	public ClassLoader getProjectClassLoader() {

		return this.projectClassLoader;
	}

	private void processBundle(Bundle bundle, boolean isActive) {

		final BundleType bundleType = getBundleType(bundle);
		if (bundleType == null) {
			return;
		}

		switch (bundleType) {

		case SERVER_CORE:
			// An inactive report clears the slot whatever bundle it held, then startOrStop decides
			// whether to start or stop.
			this.serverCore = (isActive ? bundle : null);
			startOrStop();
			break;

		case SERVER_LIB:
			this.serverLib = (isActive ? bundle : null);
			startOrStop();
			break;

		case PLATFORM_CUSTOMIZATION:
			this.platformCustomization = (isActive ? bundle : null);
			startOrStop();
			break;

		// No field is kept for the project; startOrStop reads its state directly.
		case PROJECT_CUSTOMIZATION:
			startOrStop();
			break;

		case ADD_ON:
			addOrRemoveAddOn(bundle, isActive);
			break;

		default:
			break;
		}
	}

	// The order of checks decides ties: a bundle carrying both the platform customization and
	// service manager headers is PLATFORM_CUSTOMIZATION, and one with the project header but not
	// identical to project falls through to ADD_ON if it has a service manager header.
	private BundleType getBundleType(Bundle bundle) {

		BundleType type = null;

		final String symbolicName = bundle.getSymbolicName();
		final Dictionary headers = bundle.getHeaders();
		// Read up front but only tested in the last branch, for ADD_ON.
		final String serviceFactoryClass = (String) headers.get(X_WL_SERVICE_MANAGER_CLASS_HEADER);

		if (symbolicName.equals(SERVER_RUNTIME_BUNDLE)) {

			type = BundleType.SERVER_CORE;

		} else if (symbolicName.equals(SERVER_LIBS_BUNDLE)) {

			type = BundleType.SERVER_LIB;

		} else if (headers.get(X_WL_PLATFORM_CUSTOMIZATION_HEADER) != null) {

			type = BundleType.PLATFORM_CUSTOMIZATION;

		} else if ((headers.get(X_WL_PROJECT_CUSTOMIZATION_HEADER) != null) && (bundle == this.project)) {

			type = BundleType.PROJECT_CUSTOMIZATION;

		} else if (serviceFactoryClass != null) {

			type = BundleType.ADD_ON;
		}

		return type;
	}

	// Synchronized together with addOrRemoveAddOn so add-on changes and start/stop never
	// interleave. A failed start is followed by doStop to close any contexts already created.
	private synchronized void startOrStop() {

		boolean bundlesActive = (project.getState() == Bundle.ACTIVE)
				&& (serverCore != null) && (serverLib != null) && (platformCustomization != null);

		if (bundlesActive && !this.started) {
			// Let's start
			if (!doStart()) // If start was not successful
				doStop();   // make sure all has been stopped		
		} else if (!bundlesActive && this.started) {
			// Let's stop
			doStop();
		}
	}

	// An active add-on is always recorded, so a later doStart loads it even if the server is
	// stopped now. While running it is loaded at once; a failure is logged and the entry stays in
	// the map.
	private synchronized void addOrRemoveAddOn(Bundle bundle, boolean bundleActive) {

		String symbolicName = bundle.getSymbolicName();

		if (bundleActive) {
			addOns.put(symbolicName, bundle);

			if (this.started) {
				try {
					startAddOn(symbolicName);
				} catch (Throwable e) {
					logger.error(e, "addOrRemoveAddOn", LOGGER_ADD_OR_REMOVE_ADD_ON_FAILED,
							new Object[] { symbolicName });
				}
			}
		} else {
			// Its context is closed only while running, since appContexts is null otherwise.
			if (this.started) {
				stopAddOn(symbolicName);
			}

			addOns.remove(symbolicName);
		}
	}

	// Runs under serverLock with the project class loader as context loader. Any Throwable is
	// caught and logged, started is left false and false is returned; serverStarted is signalled
	// in every case so waiters wake.
	private boolean doStart() {
		
		boolean result = false;
		
		this.serverLock.lock();
		try {
			Thread.currentThread().setContextClassLoader(projectClassLoader);

			MessageFormatter.projectClassLoader = projectClassLoader;

			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
									
			// Later files and later bundles override earlier keys; see getMergedProperties. The
			// configuration must exist before Spring contexts are loaded, since
			// loadSpringConfiguration registers it as a bean factory post-processor.
			ProjectConfigurationFactory.createInstance(getMergedProperties("conf/ralsalor.properties", "conf/db.default.properties"));
			SMSConfiguration.getInstance(getSMSConfiguration("conf/SMSConfig.xml"));
			
			RalsalorConfiguration wlConfig = ProjectConfigurationFactory.getInstance();
			boolean reports = wlConfig.getBooleanProperty(REPORTS_EXPORT_RAW_DATA);
			// With raw data export on, a non-empty JNDI name is enough; otherwise type, URL,
			// username and password must all be non-empty, or the start aborts through the
			// IllegalArgumentException caught below.
			if (reports) {
				
				// Report with jndi name set to something - no problem
				// else, check if all other fields are set
				if (StringUtils.isEmpty(wlConfig.getStringProperty(WL_REPORTS_JNDI_NAME))) {
					
					if (StringUtils.isEmpty(wlConfig.getStringProperty(WL_REPORTS_DB_TYPE))
							|| StringUtils.isEmpty(wlConfig.getStringProperty(WL_REPORTS_DB_URL))
							|| StringUtils.isEmpty(wlConfig.getStringProperty(WL_REPORTS_DB_USERNAME))
							|| StringUtils.isEmpty(wlConfig.getStringProperty(WL_REPORTS_DB_PASSWORD))) {
						
						StringBuilder errMsg = new StringBuilder();
						
						errMsg.append("Either the configuration property ");
						errMsg.append("[").append("'").append(WL_REPORTS_JNDI_NAME).append("'").append("]");
						errMsg.append(" must be defined or all of the configuration properties ");
						errMsg.append("[").append("'").append(WL_REPORTS_DB_TYPE).append("'").append(",");
						errMsg.append("'").append(WL_REPORTS_DB_URL).append("'").append(",");
						errMsg.append("'").append(WL_REPORTS_DB_USERNAME).append("'").append(",");
						errMsg.append("'").append(WL_REPORTS_DB_PASSWORD).append("'").append("]");
						errMsg.append(" must be defined if ");
						errMsg.append("'").append(REPORTS_EXPORT_RAW_DATA).append("'");
						errMsg.append(" is set to ").append("'").append("true").append("'").append(".");
						
						throw new IllegalArgumentException(errMsg.toString());
					}										
				}
			}
						
			// A fresh map on each start; the core context is created before any add-on's.
			this.appContexts = new HashMap<String, AbstractXmlApplicationContext>();
		
			// Load Spring configuration of core bundle
			this.appContexts.put(serverCore.getSymbolicName(), loadSpringConfiguration(serverCore));
				
			// startAddOn rethrows, so one failing add-on aborts the whole start and doStop then
			// closes what was loaded.
			for (String addOnName : addOns.keySet()) {
				startAddOn(addOnName);
			}
				
			logger.info("doStart", LOGGER_SERVER_STARTED, new Object[] { project.getSymbolicName(), serverCore.getVersion() });
			// Set only after the core and every add-on context loaded.
			this.started = true;
			
			result = true;

		} catch (Throwable e) {
			// Logs the message of the root cause found by GeneralUtil; the full trace goes to
			// debug level.
			logger.error("doStart", LOGGER_SERVER_START_FAILED, new Object[] {project.getSymbolicName(), GeneralUtil.getRealCause(e).getMessage()});
			logger.debug(e, "doStart", e.getLocalizedMessage());
			this.started = false;
			
		} finally {
			serverStarted.signalAll();
			this.serverLock.unlock();
		}
		
		return result;
	}

	// Closes every non-null context and destroys both configuration singletons. Any Throwable is
	// logged and swallowed, and if it happens before the last step, started keeps its old value.
	private void doStop() {

		try {
			if (appContexts != null) {
				for (AbstractXmlApplicationContext applicationContext : appContexts.values()) {
					// A bundle whose Spring configuration file was not found has a null context.
					if (applicationContext != null)
						applicationContext.close();
				}
				appContexts = null;
			}
			ProjectConfigurationFactory.destroyInstance();
			SMSConfiguration.destroyInstance();
			logger.info("doStop", LOGGER_SERVER_STOPPED, new Object[] { project.getSymbolicName() });
			started = false;
		} catch (Throwable e) {
			logger.error(e, "doStop", LOGGER_SERVER_STOP_FAILED, new Object[] {project.getSymbolicName() });

		}
	}

	// The context stored may be null when the add-on's Spring file is missing; the error is logged
	// and rethrown so doStart can abort.
	private void startAddOn(String symbolicName) throws Throwable {

		Bundle bundle = addOns.get(symbolicName);

		try {
			appContexts.put(symbolicName, loadSpringConfiguration(bundle));
		} catch (Throwable e) {
			logger.error(e, "startAddOn", LOGGER_ADD_ON_BUNDLE_START_FAILED, new Object[]{symbolicName});
			throw e;
		}
	}

	private void stopAddOn(String symbolicName) {

		// Removing before closing means a later doStop will not close this context a second time.
		AbstractXmlApplicationContext context = appContexts.remove(symbolicName);
		if (context != null) {

			try {
				context.close();
			} catch (Throwable e) {
				logger.error(e, "stopAddOn", LOGGER_ADD_ON_BUNDLE_STOP_FAILED,
						new Object[] { symbolicName });
			}
		}
	}

	private Properties getMergedProperties(String... files) {
		Properties res = null;
		// Later streams overwrite earlier ones through putAll. The project therefore overrides
		// platform customization, which overrides core. Within one bundle, db.default.properties
		// overrides ralsalor.properties. Example: if core sets a=1 and the project sets a=2, the
		// result is a=2.
		for (InputStream in : lookupInBundles(files)) {
			Properties tmp = new Properties();
			try {
				tmp.load(in);
				if (res != null) {
					res.putAll(tmp);
				} else {
					res = tmp;
				}
			} catch (IOException e) {
				// An unreadable file is skipped with a warning and the stream is still closed.
				logger.warn("getMergedProperties", LOGGER_PROPERTIES_FILE_READ_FAILED, new Object[0]);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// When no bundle has either file, an empty Properties is returned rather than null.
		if (res == null) {
			res = new Properties();
		}

		return res;
	}
	
	private InputStream getSMSConfiguration(String file) {

		// The first stream found wins, so a core copy of the file takes precedence over platform
		// or project copies; the others are closed. Returns null when no bundle has the file.
		InputStream first = null;
		for (InputStream in : lookupInBundles(file)) 
			if (first == null)
				first = in;
			else
				IOUtils.closeQuietly(in);
		
		return first;
	}


	// Throws when the Spring path header is absent, but only logs and returns null when the file
	// at that path is missing. Refresh is deferred so the class loader and the configuration
	// post-processor can be set first. The context must define exactly one bean of the service
	// manager class: zero or two such beans close it and throw.
	private AbstractXmlApplicationContext loadSpringConfiguration(Bundle bundle) throws Exception {

		String configurationPath = (String) bundle.getHeaders().get(X_WL_SPRING_CONFIGURATION_PATH_HEADER);
		if (configurationPath == null) {
			throw new RuntimeException("Header " + X_WL_SPRING_CONFIGURATION_PATH_HEADER
					+ " not defined in bundle " + bundle.getSymbolicName());
		}

		URL url = bundle.getResource(configurationPath);
		if (url == null) {
			logger.error("loadSpringConfiguration", LOGGER_SPRING_CONFIG_FILE_NOT_FOUND, new Object[] { configurationPath,
					bundle.getSymbolicName() });
			return null;
		}

		// Use the bundle's class loader to load Spring
		Class managerClass = loadServiceManagerClass(bundle);
		// The bundle's loader is taken from its service manager class, so Spring resolves bean
		// classes the way that bundle sees them.
		ClassLoader bundleClassLoader = managerClass.getClassLoader();
		Thread.currentThread().setContextClassLoader(bundleClassLoader);
		FileSystemXmlApplicationContext applicationContext = new FileSystemXmlApplicationContext(
				new String[] { url.toString() }, false);
		applicationContext.setClassLoader(bundleClassLoader);
		applicationContext.addBeanFactoryPostProcessor(ProjectConfigurationFactory.getInstance());
		try {
			applicationContext.refresh();
		} finally {
			// Restore project class loader
			Thread.currentThread().setContextClassLoader(projectClassLoader);
		}
		Map serviceFactoryMap = applicationContext.getBeansOfType(managerClass);
		String error = null;
		if (serviceFactoryMap.isEmpty()) {
			error = "Spring configuration of bundle " + bundle.getSymbolicName()
					+ " has no definition of service factory bean of type " + managerClass.getName();
		} else if (serviceFactoryMap.size() > 1) {
			error = "Spring configuration of bundle " + bundle.getSymbolicName() + " contains "
					+ serviceFactoryMap.size() + " definitions of service factory bean of type "
					+ managerClass.getName();
		}
		if (error != null) {
			applicationContext.close();
			throw new RuntimeException(error);
		}

		return applicationContext;
	}

	// A missing service manager header is reported as a ClassNotFoundException; every failure is
	// logged and rethrown.
	private Class loadServiceManagerClass(Bundle bundle) throws ClassNotFoundException {

		try {
			String serviceFactoryClass = (String) bundle.getHeaders().get(X_WL_SERVICE_MANAGER_CLASS_HEADER);
			if (serviceFactoryClass == null) {
				throw new ClassNotFoundException("Header " + X_WL_SERVICE_MANAGER_CLASS_HEADER
						+ " not defined in bundle " + bundle.getSymbolicName());
			}
			return bundle.loadClass(serviceFactoryClass);
		} catch (ClassNotFoundException e) {
			logger.error(e, "loadServiceManagerClass", LOGGER_CLASS_LOADER_FAILED,
					new Object[] { bundle.getSymbolicName() });
			throw e;
		}
	}
	
	// The flag can only be set by markEclipseIsRunning and is never cleared.
	public boolean isRunningFromEclipse() {
		return isEclipseRunning;
	}

	public void markEclipseIsRunning() {
		isEclipseRunning = true;
	}
	

}
