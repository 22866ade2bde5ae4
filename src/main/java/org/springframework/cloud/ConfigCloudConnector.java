/*
 * Supplies Spring Cloud with the application's identity and services from ApplicationProperties
 * instead of a platform environment. load stores the properties, isInMatchingCloud reports whether
 * that has happened, and the identity and service list are built from them on demand.
 */
package org.springframework.cloud;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.app.BasicApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;

/**
 * Reads the services from the "service.<id>.uri" keys of the loaded config, at each call, so later
 * config changes show.
 */
public class ConfigCloudConnector implements SmartCloudConnector {
	private static final String PREFIX = "service.";
	private static final String SUFFIX = ".uri";
	/**
	 * volatile so properties stored by load are seen by other threads that later list services.
	 */
	private volatile ApplicationProperties props;

	@Override
	public void load(ApplicationProperties props, KeyStore extra) {
		// Null is rejected, so isInMatchingCloud turns true exactly when a load has succeeded.
		this.props = Objects.requireNonNull(props);
	}

	@Override
	public boolean isInMatchingCloud() {
		return Objects.nonNull(props);
	}

	@Override
	public ApplicationInstanceInfo getApplicationInstanceInfo() {
		// Instance index and app id come from the properties; no extra instance attributes are
		// supplied.
		return new BasicApplicationInstanceInfo(props.CLOUD_APP_INSTANCE_INDEX.get(), props.CLOUD_APP_ID.get(), Collections.emptyMap());
	}

	@Override
	public List<ServiceInfo> getServiceInfos() {
		ApplicationConfig cfg = props.cfg();
		List<ServiceInfo> services = new ArrayList<>();
		// getKeys(PREFIX) yields keys starting with "service.", and only those ending in ".uri"
		// count. Example: "service.redis.uri" gives id "redis", "service.a.b.uri" gives id "a.b",
		// and "service.redis.user" is skipped.
		for (Iterator<String> it = cfg.getKeys(PREFIX); it.hasNext();) {
			String key = it.next();
			if (key.endsWith(SUFFIX)) {
				String id = key.substring(PREFIX.length(), key.length() - SUFFIX.length());
				services.add(new PlainServiceInfo(id, cfg.getString(key)));
			}
		}
		return services;
	}
}
