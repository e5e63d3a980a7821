package com.ralsalor.server.bundle.project;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ClassUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Shares services between the server core, the add-ons and the project. A bean of this class in a
 * bundle's Spring file provides the services of its list, by each interface they implement, until
 * its context closes; {@link #getServiceConsumer(Class)} reads them.
 */
public class ProjectServiceManager implements InitializingBean, DisposableBean {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ProjectServiceManager.class,
			RalsalorLogger.MessagesBundles.BUILD_TOOLS_SERVER_BUNDLE);

	/** The services provided by all managers of the process, by interface. */
	private static final Map<Class<?>, Object> registry = new ConcurrentHashMap<Class<?>, Object>();

	private List<Object> services = new ArrayList<Object>();

	public void setServices(List<Object> services) {
		this.services = services;
	}

	public void afterPropertiesSet() throws Exception {
		for (Object service : services) {
			for (Object type : ClassUtils.getAllInterfaces(service.getClass())) {
				registry.put((Class<?>) type, service);
			}
		}
		if (!services.isEmpty()) {
			logger.info("afterPropertiesSet", "logger.servicesProvided", serviceClassNames());
		}
	}

	public void destroy() throws Exception {
		for (Object service : services) {
			registry.values().removeIf(provided -> provided == service);
		}
		if (!services.isEmpty()) {
			logger.info("destroy", "logger.servicesWithdrawn", serviceClassNames());
		}
	}

	private List<String> serviceClassNames() {
		List<String> names = new ArrayList<String>();
		for (Object service : services) {
			names.add(service.getClass().getName());
		}
		return names;
	}

	public <T> ServiceConsumer<T> getServiceConsumer(Class<T> type) {
		return new ServiceConsumer<T>(type);
	}

	/** Reads the service currently provided for one interface. */
	public static class ServiceConsumer<T> {

		private final Class<T> type;

		ServiceConsumer(Class<T> type) {
			this.type = type;
		}

		/** The service provided for the interface, or null. */
		public T getService() {
			return type.cast(registry.get(type));
		}
	}
}
