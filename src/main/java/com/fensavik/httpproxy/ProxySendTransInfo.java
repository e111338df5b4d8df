/*
 * Input to a proxy call: the URI to rewrite through uriMap, extra request headers, the body object
 * and an optional map of upload files.
 */
package com.fensavik.httpproxy;

import java.util.Map;

public class ProxySendTransInfo {
	String uri;
	// 上传文件
	Map uploadMap;
	Map headMap;
	/**
	 * Sent as a Map (JSON or XML), a String or a byte[]; when uploads are present it must be a Map
	 * of form fields.
	 */
	Object transObj;
	/**
	 * When true, a Map body is converted from JSON to XML before sending.
	 */
	boolean isxml = false;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Map getHeadMap() {
		return headMap;
	}

	public void setHeadMap(Map headMap) {
		this.headMap = headMap;
	}

	public Object getTransObj() {
		return transObj;
	}

	public void setTransObj(Object transObj) {
		this.transObj = transObj;
	}

	public Map getUploadMap() {
		return uploadMap;
	}

	public void setUploadMap(Map uploadMap) {
		this.uploadMap = uploadMap;
	}

	public boolean isIsxml() {
		return isxml;
	}

	public void setIsxml(boolean isxml) {
		this.isxml = isxml;
	}

}
