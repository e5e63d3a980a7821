/*
 * Loads the project activator in a child-first loader stacked on a platform loader, fires servlet
 * context events at it through a proxy ServletContext, and checks what the platform's
 * RalsalorBundles then reports. The platform loader defines the com.ralsalor. classes it finds in
 * its own roots, so the activator registers with a RalsalorBundles class that is not the test's
 * own. That is why results are read through loadClass and call. The tests also change the
 * ralsalor.home and user.dir system properties and the thread's context class loader.
 */
package com.ralsalor.server.bundle.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.ant.builders.CustomizationBuildUtils;
import com.ralsalor.server.bundle.api.RalsalorBundles;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the activator as a container does: the platform (main classes and the stand-in server core)
 * in one class loader, and the war's classes, with the activator copied in, in a child loader that
 * looks at its own classes and resources first.
 */
public class JeeProjectActivatorTest {

	private static final String ACTIVATOR = JeeProjectActivator.class.getName();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Classes whose names start with prefix are defined from this loader's own roots when found
	 * there. Every other class, and any prefixed class missing from the roots, comes from the
	 * parent.
	 */
	static class ChildFirstLoader extends URLClassLoader {

		private final String prefix;

		ChildFirstLoader(ClassLoader parent, String prefix, File... roots) throws Exception {
			super(new URL[0], parent);
			this.prefix = prefix;
			for (File root : roots) {
				addURL(root.toURI().toURL());
			}
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Holding the per-name lock and checking findLoadedClass first keeps a repeat or
			// concurrent request from defining the same class twice, which the JVM would reject
			// with a LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				// Because this uses startsWith, a class nested in the prefix class, such as one
				// ending in $1, also comes from the child, so it stays in the same loader as its
				// outer class.
				if (loaded == null && name.startsWith(prefix)) {
					try {
						loaded = findClass(name);
					} catch (ClassNotFoundException e) {
						// from the parent
					}
				}
				return (loaded != null) ? loaded : super.loadClass(name, resolve);
			}
		}

		@Override
		public URL getResource(String name) {
			// Unlike classes, resources are looked up in the own roots first for every name, not
			// only for names under prefix.
			URL url = findResource(name);
			return (url != null) ? url : super.getResource(name);
		}
	}

	private ClassLoader platform(boolean withServerCore) throws Exception {
		File classes = new File(RalsalorBundles.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// An empty folder stands for a platform without the server core, so its Spring file cannot
		// be found.
		File core = withServerCore ? new File("stubs/server-core/sources") : tmp.newFolder();
		return new ChildFirstLoader(getClass().getClassLoader(), "com.ralsalor.", classes, core);
	}

	private ServletContextListener activator(ClassLoader platform) throws Exception {
		File web = tmp.newFolder();
		CustomizationBuildUtils.copyClasses(web, JeeProjectActivator.class);
		FileUtils.writeStringToFile(new File(web, "conf/ralsalor.properties"), "ralsalor.db.url=project\n", "UTF-8");
		// The prefix is the activator's own name, so only it and its nested classes come from the
		// war folder. Everything else, including RalsalorBundles, resolves through the platform
		// loader.
		ClassLoader project = new ChildFirstLoader(platform, ACTIVATOR, web);
		// The cast works because javax.servlet is outside both prefixes, so both loaders share the
		// test's ServletContextListener.
		return (ServletContextListener) project.loadClass(ACTIVATOR).getDeclaredConstructor().newInstance();
	}

	private static ServletContextEvent event() {
		// Every ServletContext method except getContextPath returns null. The context path
		// /MyProject is what the home folder test expects to see as the folder name MyProject.
		return new ServletContextEvent((ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getContextPath") ? "/MyProject" : null));
	}

	private static Object call(Object target, String method, Object... args) throws Exception {
		// Matches by name and argument count only and takes the first public method found, so
		// same-count overloads are not told apart. Reflection is needed because the target's class
		// comes from another loader and cannot be cast to the test's types.
		for (java.lang.reflect.Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	public void startsAndStopsProjectWithServerCore() throws Exception {
		System.setProperty("ralsalor.home", tmp.getRoot().getPath());
		ClassLoader platform = platform(true);
		ServletContextListener activator = activator(platform);
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		// The context class loader is switched to the war loader only for the start call and
		// restored in finally, so later code runs with the usual loader.
		Thread.currentThread().setContextClassLoader(activator.getClass().getClassLoader());
		try {
			activator.contextInitialized(event());
		} finally {
			Thread.currentThread().setContextClassLoader(contextLoader);
		}

		Class<?> bundles = platform.loadClass(RalsalorBundles.class.getName());
		Object running = bundles.getMethod("getInstance").invoke(null);
		assertSame(activator, running);
		assertEquals("project", call(call(running, "getDataAccessService"), "getDatabaseUrl"));
		assertSame(activator.getClass(), call(running, "lookupClassInBundles", ACTIVATOR));
		assertSame(bundles, call(running, "lookupClassInBundles", RalsalorBundles.class.getName()));
		// Two copies of conf/ralsalor.properties are expected: the war's own copy and one found
		// through the platform.
		assertEquals(2, ((Collection<?>) call(running, "lookupInBundles", new Object[] { new String[] { "conf/ralsalor.properties" } })).size());

		activator.contextDestroyed(event());
		assertNull(bundles.getMethod("getInstance").invoke(null));
		assertEquals(tmp.getRoot().getPath(), System.getProperty("ralsalor.home"));
	}

	@Test
	public void missingServerCoreSpringFileFailsStart() throws Exception {
		try {
			activator(platform(false)).contextInitialized(event());
			fail();
		} catch (RuntimeException e) {
			assertEquals("Spring configuration file conf/spring-server-core.xml not found.", e.getCause().getMessage());
		}
	}

	@Test
	public void homeFolderFromEnvironmentElseUnderWorkingFolder() throws Exception {
		String userDir = System.getProperty("user.dir");
		System.clearProperty("ralsalor.home");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		try {
			activator(platform(true)).contextInitialized(event());
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// If RALSALOR_HOME is set in the environment, the activator is expected to use it.
		// Otherwise it creates ralsalor.home/MyProject under the user.dir that was in force during
		// start, which is the temporary folder here.
		if (System.getenv("RALSALOR_HOME") == null) {
			File home = new File(tmp.getRoot(), "ralsalor.home/MyProject");
			assertTrue(home.isDirectory());
			assertEquals(home.getAbsolutePath(), System.getProperty("ralsalor.home"));
		} else {
			assertEquals(System.getenv("RALSALOR_HOME"), System.getProperty("ralsalor.home"));
		}
	}
}
