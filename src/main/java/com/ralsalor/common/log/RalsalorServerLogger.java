/*
 * Logs through java.util.logging, with messages looked up by key in one of the named message
 * bundles. Each public method fixes a level (debug is FINE, warn is WARNING, error is SEVERE) and
 * an optional throwable, then hands everything to log. log formats the message only when that
 * level is enabled.
 */
package com.ralsalor.common.log;

import com.ralsalor.common.i18n.MessageFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A java.util.logging logger whose messages are keys of a message bundle, formatted with the
 * given parameters.
 */
public class RalsalorServerLogger {

	private final Logger logger;
	private final RalsalorLogger.MessagesBundles bundle;

	public RalsalorServerLogger(Class<?> cls, RalsalorLogger.MessagesBundles bundle) {
		this.logger = Logger.getLogger(cls.getName());
		this.bundle = bundle;
	}

	public void info(String method, String key, Object... params) {
		log(Level.INFO, null, method, key, params);
	}

	public void info(Throwable t, String method, String key, Object... params) {
		log(Level.INFO, t, method, key, params);
	}

	public void warn(String method, String key, Object... params) {
		log(Level.WARNING, null, method, key, params);
	}

	public void warn(Throwable t, String method, String key, Object... params) {
		log(Level.WARNING, t, method, key, params);
	}

	public void error(String method, String key, Object... params) {
		log(Level.SEVERE, null, method, key, params);
	}

	public void error(Throwable t, String method, String key, Object... params) {
		log(Level.SEVERE, t, method, key, params);
	}

	public void debug(String method, String key, Object... params) {
		log(Level.FINE, null, method, key, params);
	}

	public void debug(Throwable t, String method, String key, Object... params) {
		log(Level.FINE, t, method, key, params);
	}

	private void log(Level level, Throwable t, String method, String key, Object... params) {
		// Checked first so the bundle lookup and MessageFormat work are skipped for disabled
		// levels. A key missing from the bundle is logged as the key text itself.
		if (logger.isLoggable(level)) {
			String message = MessageFormatter.format(bundle.getBundleName(), key, params);
			// logp takes the logger's name, which is the class given to the constructor, as the
			// source class and method as the source method. t may be null when there is no
			// throwable.
			logger.logp(level, logger.getName(), method, message, t);
		}
	}
}
