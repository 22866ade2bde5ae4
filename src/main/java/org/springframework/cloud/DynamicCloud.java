/*
 * A Spring Cloud view that adds a run-time list of user-provided services to those its connector
 * reports.
 */
package org.springframework.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.cloud.service.ServiceInfo;

/**
 * Sits in this package because Cloud's constructor is package-private. Services added with addUps
 * follow the connector's own ones.
 */
public class DynamicCloud extends Cloud implements SmartCloud {
	/**
	 * Copy-on-write lets listing iterate while other threads add or remove; each change copies the
	 * list.
	 */
	private final List<ServiceInfo> ups = new CopyOnWriteArrayList<>();

	public DynamicCloud(SmartCloudConnector connector) {
		super(connector, Collections.emptyList());
	}

	@Override
	public List<ServiceInfo> getServiceInfos() {
		// A new list at each call, so callers may change it without touching either source;
		// services sharing an id are all kept.
		List<ServiceInfo> all = new ArrayList<>(super.getServiceInfos());
		all.addAll(ups);
		return all;
	}

	@Override
	public void addUps(ServiceInfo info) {
		ups.add(info);
	}

	@Override
	public boolean removeUps(String id) {
		// Only the first service with a matching id is removed; false when none matches.
		for (ServiceInfo si : ups) {
			if (si.getId().equals(id)) {
				return ups.remove(si);
			}
		}
		return false;
	}

	@Override
	public boolean removeUps(ServiceInfo info) {
		return ups.remove(info);
	}
}
