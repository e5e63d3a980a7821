package com.ralsalor.common.log;

/**
 * Names the message bundles that the loggers read their messages from.
 */
public class RalsalorLogger {

	public enum MessagesBundles {
		BUILD_TOOLS_ANT("com.ralsalor.common.log.BuildToolsAntMessages"),
		BUILD_TOOLS_SERVER_BUNDLE("com.ralsalor.common.log.BuildToolsServerBundleMessages");

		private final String bundleName;

		private MessagesBundles(String bundleName) {
			this.bundleName = bundleName;
		}

		public String getBundleName() {
			return bundleName;
		}
	}
}
