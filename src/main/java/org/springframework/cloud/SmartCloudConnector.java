/*
 * Spring Cloud connector that can also load from application properties plus an extra KeyStore.
 */
package org.springframework.cloud;

import com.meltatia.cfg.ApplicationProperties;

import java.security.KeyStore;

public interface SmartCloudConnector extends CloudConnector {

	void load(ApplicationProperties props, final KeyStore extra) throws Exception;
}
