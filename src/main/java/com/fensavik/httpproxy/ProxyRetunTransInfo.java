/*
 * Result of a proxy call: response headers by name and the raw body bytes, which stay null when
 * the response had no entity.
 */
package com.fensavik.httpproxy;

import java.util.Map;

public class ProxyRetunTransInfo {
	Map headMap;

	byte[] transBytes;

	public Map getHeadMap() {
		return headMap;
	}

	public void setHeadMap(Map headMap) {
		this.headMap = headMap;
	}

	public byte[] getTransBytes() {
		return transBytes;
	}

	public void setTransBytes(byte[] transBytes) {
		this.transBytes = transBytes;
	}

}
