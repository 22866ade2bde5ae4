package com.meltatia.ups;

import org.springframework.cloud.service.BaseServiceInfo;

/**
 * A service given as raw bytes rather than a parsed uri.
 */
public class RawServiceInfo extends BaseServiceInfo {
	private final byte[] payload;

	public RawServiceInfo(String id, byte[] payload) {
		super(id);
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
