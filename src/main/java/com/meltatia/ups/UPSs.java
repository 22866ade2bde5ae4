/*
 * Names well-known service ids and offers static lookups over Spring Cloud ServiceInfo lists,
 * matched by exact class or by id. Scoped lookups try "scope-name" before the bare name. The
 * required variants call Optional.get, so a missing service surfaces as NoSuchElementException.
 * Service URIs can also be written into Properties as "service.<id>.uri" and then applied to an
 * ApplicationConfig as local properties.
 */
package com.meltatia.ups;

import com.meltatia.boot.Bootstrap;
import com.meltatia.cfg.ApplicationConfig;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.cloud.Cloud;
import org.springframework.cloud.CloudConnector;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;

public interface UPSs {

	String CFG = "cfg";
	String KAFKA = "kafka";
	String ELASTIC_SEARCH = "elastic-search";
	String SENTRY = "sentry";
	String INFLUX = "influx";
	String JAEGER = "jaeger";
	String REDIS = "redis";
	String LOCUST = "locust";
	String POSTGRES_OWNER = "postgres-owner";
	String H2_OWNER = "h2-owner";
	String POSTGRES_APP = "postgres-app";
	String H2_APP = "h2-app";
	String QUARTZ_APP = "quartz-app";
	String DEBEZIUM_APP = "debezium-app";

	/**
	 * Matching uses getClass().equals, so subclasses of serviceInfoClass never match. No match
	 * yields empty, and two or more matches throw IllegalArgumentException rather than picking
	 * one.
	 */
	static <T extends ServiceInfo> Optional<T> findServiceInfoByType(Cloud cloud, final Class<T> serviceInfoClass) {
		final List<ServiceInfo> serviceInfos = cloud.getServiceInfos();
		List<ServiceInfo> matching = serviceInfos.stream().filter(new Predicate<ServiceInfo>() {
			@Override
			public boolean test(ServiceInfo input) {
				return input.getClass().equals(serviceInfoClass);
			}
		}).collect(Collectors.toList());

		Iterator<ServiceInfo> it = matching.iterator();
		if (it.hasNext()) {
			// The cast holds because the filter kept only instances whose class is exactly
			// serviceInfoClass.
			T next = (T) it.next();
			if (it.hasNext()) {
				throw new IllegalArgumentException("unable to find unique service by type");
			}
			return Optional.of(next);
		}
		return Optional.empty();
	}

	/**
	 * Throws NoSuchElementException when no service of that class exists, and
	 * IllegalArgumentException when several do.
	 */
	static <T extends ServiceInfo> T findRequiredServiceInfoByType(Bootstrap boot, Class<T> serviceInfoClass) {
		return findServiceInfoByType(boot.cloud(), serviceInfoClass).get();
	}

	static <T extends ServiceInfo> T findRequiredServiceInfoByType(Cloud cloud, Class<T> serviceInfoClass) {
		return findServiceInfoByType(cloud, serviceInfoClass).get();
	}

	/**
	 * When several services share the id, findAny may return any of them. The cast to T is
	 * unchecked, so a type mismatch appears as ClassCastException where the caller assigns the
	 * result.
	 */
	static <T extends ServiceInfo> Optional<T> findServiceInfoByName(List<ServiceInfo> serviceInfos, final String name) {
		return (Optional<T>) serviceInfos.stream().filter(new Predicate<ServiceInfo>() {
			@Override
			public boolean test(ServiceInfo input) {
				return input.getId().equals(name);
			}
		}).findAny();
	}

	/**
	 * Example: scope "dev" and name "redis" first look up id "dev-redis", then fall back to
	 * "redis".
	 */
	static <T extends ServiceInfo> Optional<T> findScopedServiceInfoByName(String scope, Bootstrap bootstrap, String name) {
		Optional<T> opt = findServiceInfoByName(bootstrap, scope + "-" + name);
		if (opt.isPresent()) { return opt; }

		opt = findServiceInfoByName(bootstrap.cloud(), name);
		return opt;
	}

	static <T extends ServiceInfo> Optional<T> findServiceInfoByName(Bootstrap boot, final String name) {
		final List<ServiceInfo> serviceInfos = boot.cloud().getServiceInfos();
		return findServiceInfoByName(serviceInfos, name);
	}

	static <T extends ServiceInfo> Optional<T> findServiceInfoByName(Cloud cloud, final String name) {
		final List<ServiceInfo> serviceInfos = cloud.getServiceInfos();
		return findServiceInfoByName(serviceInfos, name);
	}

	static <T extends ServiceInfo> Optional<T> findServiceInfoByName(CloudConnector connector, final String name) {
		final List<ServiceInfo> serviceInfos = connector.getServiceInfos();
		return findServiceInfoByName(serviceInfos, name);
	}

	/**
	 * Same fallback as the optional variant. Throws NoSuchElementException only when neither the
	 * scoped nor the bare id exists.
	 */
	static <T extends ServiceInfo> T findScopedRequiredServiceInfoByName(String scope, Bootstrap bootstrap, String name) {
		Optional<ServiceInfo> opt = findServiceInfoByName(bootstrap, scope + "-" + name);
		if (opt.isPresent()) { return (T) opt.get(); }
		opt = findServiceInfoByName(bootstrap, name);
		return (T) opt.get();
	}

	static <T extends ServiceInfo> T findRequiredServiceInfoByName(Bootstrap bootstrap, String name) {
		return (T) findServiceInfoByName(bootstrap.cloud(), name).get();
	}

	static <T extends ServiceInfo> T findRequiredServiceInfoByName(Cloud cloud, String name) {
		return (T) findServiceInfoByName(cloud, name).get();
	}

	static ApplicationConfig addUserProvideService(ApplicationConfig cfg, ServiceInfo service) {
		return addUserProvideServices(cfg, Collections.singletonList(service));
	}

	/**
	 * Builds a fresh Properties from the services and hands it to cfg.setLocalProperties,
	 * returning the same cfg instance for chaining.
	 */
	static ApplicationConfig addUserProvideServices(ApplicationConfig cfg, Collection<ServiceInfo> services) {
		Properties props = new Properties();
		addUserProvideServices(props, services);
		cfg.setLocalProperties(props);
		return cfg;
	}

	static Properties addUserProvideServices(Properties props, Collection<ServiceInfo> services) {
		for (ServiceInfo info : services) {
			String uri = null;
			if (info instanceof UriBasedServiceInfo) {
				uri = ((UriBasedServiceInfo) info).getUri();
			}
			else if (info instanceof RawServiceInfo) {
				uri = new String(((RawServiceInfo) info).getPayload(), StandardCharsets.UTF_8);
			}
			else {
				throw new IllegalArgumentException();
			}

			String key = "service." + info.getId() + ".uri";
			// Properties is a Hashtable, so a null URI throws NullPointerException here, and a
			// repeated id overwrites the earlier entry.
			props.put(key, uri);
		}
		return props;
	}
}
