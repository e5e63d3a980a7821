/*
 * Starts and stops a project inside a servlet container, acting as the shared RalsalorBundles
 * instance while the web application runs. On startup it settles a home folder and builds
 * configuration from property and XML resources. It then creates up to three Spring contexts: core
 * is required, while dev and reports are optional. Resource and class lookups search two class
 * loaders, the platform loader that loaded RalsalorConfiguration and the loader of this class, in
 * different orders. The started flag and a servlet context attribute record whether startup
 * finished, and shutdown closes the contexts and clears the shared instance.
 */
package com.ralsalor.server.bundle.project;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.bundle.api.SMSConfiguration;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.DataAccessService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.IOUtils;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Server-side object representing a Ralsalor Server project running in a Java EE container.
 */
public class JeeProjectActivator extends RalsalorBundles implements ServletContextListener {

	/**
	 * Message keys resolved through the server bundle's message catalogue by the logger.
	 */
	private static final String LOGGER_PROPERTIES_READ_FAILED = "logger.propertiesReadFailed";
	private static final String LOGGER_RESOURCE_READ_FAILED = "logger.resourceReadFailed";
    private static final String LOGGER_PROJECT_STOPPED = "logger.projectStopped";
    private static final String LOGGER_PROJECT_START_FAILED = "logger.projectStartFailed";
    private static final String LOGGER_PROJECT_STARTED = "logger.projectStarted";
    private static final String LOGGER_RALSALOR_HOME_FOLDER = "logger.homeFolder";

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(JeeProjectActivator.class, RalsalorLogger.MessagesBundles.BUILD_TOOLS_SERVER_BUNDLE);

    /**
     * The project loader is the one that loaded this class; the platform loader is the one that
     * loaded RalsalorConfiguration. They may be the same loader, in which case lookups find each
     * resource only once.
     */
    private ClassLoader projectClassLoader = getClass().getClassLoader();
    private ClassLoader platformClassLoader = RalsalorConfiguration.class.getClassLoader();

    private ServletContext servletContext;

    /**
     * Always created on a successful start; the dev and reports contexts stay null when their XML
     * file is absent.
     */
    private AbstractXmlApplicationContext serverCoreSpringContext;

    private AbstractXmlApplicationContext serverDevSpringContext;

    private AbstractXmlApplicationContext serverReportsSpringContext;

    /**
     * True only after every startup step succeeds; contextDestroyed clears it first.
     */
    private boolean started;

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        try {
                // register this object as the RalsalorBundles instance
                instance = this;

                // Stored before anything that can fail, so the failure handler and
                // contextDestroyed can read the context path.
                this.servletContext = servletContextEvent.getServletContext();

                //prepare ralsalor home folder
                String homeFolder = System.getProperty("ralsalor.home");

                // Home folder precedence is the ralsalor.home system property, then the
                // RALSALOR_HOME environment variable, then a folder under user.dir named after
                // the context path. The last two cases set the system property.
                if (homeFolder == null) {
                	homeFolder = System.getenv("RALSALOR_HOME");
                	if (homeFolder == null) {
	                	// For example, a context path of "/shop" gives
	                	// <user.dir>/ralsalor.home/shop. A root context path of "" gives the
	                	// ralsalor.home folder itself.
	                	File wlHome = new File(System.getProperty("user.dir") + "/ralsalor.home/" + servletContext.getContextPath());
	                	wlHome.mkdirs();
	                	homeFolder = wlHome.getAbsolutePath();
                	}
                	// The property is JVM-wide. Another application started later in the same JVM
                	// therefore finds it set and takes the first branch.
                	System.setProperty("ralsalor.home", homeFolder);
                }
                logger.info("contextInitialized", LOGGER_RALSALOR_HOME_FOLDER, System.getProperty("ralsalor.home"));


                //loading properties
                ProjectConfigurationFactory.createInstance(getMergedProperties("conf/db.default.properties", "conf/ralsalor.properties"));
                // getSMSConfiguration returns null when the XML file is in neither loader, and
                // that null is passed on as-is.
                SMSConfiguration.getInstance(getSMSConfiguration("conf/SMSConfig.xml"));

                //load server beans
                serverCoreSpringContext = loadSpringConfiguration("conf/spring-server-core.xml", true);
                serverDevSpringContext = loadSpringConfiguration("conf/spring-server-dev.xml", false);
                serverReportsSpringContext = loadSpringConfiguration("conf/spring-server-reports.xml", false);

                // Set to true only after all steps succeed, and set to false in the failure
                // handler, so other components can tell the two outcomes apart.
                servletContext.setAttribute("com.ralsalor.server.bundle.project.initialized", new Boolean(true));
                started = true;
                logger.info("contextInitialized", LOGGER_PROJECT_STARTED, servletContext.getContextPath());
        } catch (Throwable e) {
                logger.error(e, "contextInitialized", LOGGER_PROJECT_START_FAILED, servletContext.getContextPath());
                servletContext.setAttribute("com.ralsalor.server.bundle.project.initialized", new Boolean(false));
                // The container does not call contextDestroyed after a failed start, so the
                // contexts already loaded are closed here.
                contextDestroyed(servletContextEvent);
                // Rethrowing makes the container see the deployment as failed instead of serving
                // an uninitialized application.
                throw new RuntimeException(e);
        }
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        started=false;

        //closing beans
        if (serverReportsSpringContext!=null) {
            serverReportsSpringContext.close();
            serverReportsSpringContext=null;
        }
        if (serverDevSpringContext!=null) {
            serverDevSpringContext.close();
            serverDevSpringContext=null;
        }
        if (serverCoreSpringContext!=null) {
            serverCoreSpringContext.close();
            serverCoreSpringContext=null;
        }

        // Clears the shared instance that contextInitialized set at its very start.
        instance = null;

        logger.info("contextDestroyed", LOGGER_PROJECT_STOPPED, servletContext.getContextPath());
    }


    public boolean awaitServerStart(long timeoutMillis) {
            throw new UnsupportedOperationException();
    }

    public boolean isServerStarted() {
            return started;
    }

    /**
     * For each path, the platform loader is asked before the project loader. Streams are keyed by
     * URL string, so a file both loaders resolve to the same URL is opened once. The LinkedHashMap
     * keeps that order, for example A-platform, A-project, B-platform. A stream that fails to open
     * is logged and skipped, and the caller must close the streams returned.
     */
    @Override
    public Collection<InputStream> lookupInBundles(String... resourcePaths) {
        //search the resources in both classloader
        ClassLoader[] lookupPath = {platformClassLoader, projectClassLoader};

        Map<String, InputStream> urlToInputStream = new LinkedHashMap<>();
        for (String path : resourcePaths) {
                for (ClassLoader classLoader: lookupPath) {
                        URL url = classLoader.getResource(path);
                        String urlString = url == null ? null : url.toString();
                        if (urlString != null && !urlToInputStream.containsKey(urlString)) {
                                try {
                                        urlToInputStream.put(urlString, url.openStream());
                                } catch (IOException e) {
                                        logger.warn(e, "lookupInBundles", LOGGER_RESOURCE_READ_FAILED, path, classLoader);
                                }
                        }


                }
        }
        return urlToInputStream.values();
    }

    /**
     * The project loader is tried first, so a project class shadows a platform class with the same
     * name.
     */
    @Override
    public Class lookupClassInBundles(String className) throws ClassNotFoundException {
            //search the class in both classloader
            ClassLoader[] lookupPath = {projectClassLoader,  platformClassLoader};

            for (ClassLoader loader: lookupPath) {
                    try {
                            return loader.loadClass(className);
                    } catch (ClassNotFoundException e) {
                            //continue to next class loader
                    }
            }

            throw new ClassNotFoundException("Class " + className + " not found in Ralsalor platform or project " + servletContext.getContextPath());
    }

    @Override
    public DataAccessService getDataAccessService() {
            // Requires a successful start, since the bean comes from the core context, which is
            // null before startup and after shutdown.
            return (DataAccessService) serverCoreSpringContext.getBeanFactory().getBean("dataAccessService");
    }

    @Override
    public ClassLoader getProjectClassLoader() {
            return this.projectClassLoader;
    }
    
    /**
     * Load a Spring configuration file.
     * 
     * @param isMandatory if true then a {@link RuntimeException} will be thrown in case the configuration resource is not found.  
     * @return an Spring application context containing the loaded resources. Or null if the file is not found and isMandatory is false 
     */
    private AbstractXmlApplicationContext loadSpringConfiguration(String configurationResourcePath, boolean isMandatory) {
        // Only the platform loader is searched, so a Spring XML file found only in the project
        // loader counts as absent.
        URL configResource = platformClassLoader.getResource(configurationResourcePath);

        if (configResource==null) {
              if (isMandatory) {
                  throw new RuntimeException("Spring configuration file " + configurationResourcePath + " not found.");
              }
              return null;
        } else {
            // Passing false defers the refresh, so the configuration post-processor can be added
            // before the bean definitions are loaded and processed by refresh().
            FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(new String[]{configResource.toString()},  false);
            context.addBeanFactoryPostProcessor(ProjectConfigurationFactory.getInstance());
            context.refresh();
            return context;
        }
    }
    
    /**
     * Returns the first stream found, which is the platform one when both loaders have the file,
     * or null when neither does. The other stream is closed.
     */
    private InputStream getSMSConfiguration(String smsPropertiesFile) {
        Collection<InputStream> configStreams = lookupInBundles(smsPropertiesFile);
        InputStream first = null;
        for (InputStream stream: configStreams){
                if (first==null){
                		first = stream;
                } else {
                		IOUtils.closeQuietly(stream);
                }
        }
        
        return first;
	}

	/**
	 * Streams come in lookupInBundles order, per path platform then project. Later files therefore
	 * override earlier keys: a project copy overrides the platform copy, and ralsalor.properties
	 * overrides db.default.properties. A file that fails to load is logged and skipped, and every
	 * stream is closed in finally, with close failures ignored.
	 */
	private Properties getMergedProperties(String... configurationResourcePaths) {
        Collection<InputStream> configStreams = lookupInBundles(configurationResourcePaths);
        Properties result = null;

        for (InputStream stream: configStreams){
            Properties properties = new Properties();
            try {
                try {
                        properties.load(stream);
                        if (result!=null){
                            result.putAll(properties);
                        } else {
                            result = properties;
                        }
                } catch (IOException e) {
                    logger.warn("getMergedProperties", LOGGER_PROPERTIES_READ_FAILED);
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                //ignore propagation
            }
        }

        // When no file was found or loaded, an empty Properties is returned instead of null, so
        // callers never get null.
        if (result == null) {
                //entire configuration file are not present
                result = new Properties();
        }

        return result;
    }
    
    
}
