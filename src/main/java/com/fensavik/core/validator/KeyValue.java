/*
 * Mutable pair of strings exposed through public fields and setters.
 */
package com.fensavik.core.validator;

public class KeyValue {
	public String key;
	public String value;

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
