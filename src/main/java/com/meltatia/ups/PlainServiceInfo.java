/*
 * A URI-based service description, built either from a URI string or from scheme, host and port,
 * credentials and path.
 */
package com.meltatia.ups;

import com.google.common.net.HostAndPort;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class PlainServiceInfo extends UriBasedServiceInfo {

	public PlainServiceInfo(String id, String scheme, HostAndPort addr, String username, String password, String path) {
		// Guava's getPort throws IllegalStateException when addr carries no port.
		super(id, scheme, addr.getHost(), addr.getPort(), username, password, path);
	}

	public PlainServiceInfo(String id, String uri) {
		super(id, uri);
	}
}
