package org.springframework.cloud;

import org.springframework.cloud.service.ServiceInfo;

/**
 * A cloud whose user-provided services can be added and removed at run time.
 */
public interface SmartCloud {

	void addUps(ServiceInfo info);

	boolean removeUps(String id);

	boolean removeUps(ServiceInfo info);
}
