/*
 * Immutable pair of a Java type and a property name that describes one field of the generated
 * bean.
 */
package com.fensavik.core.asm;

public class FieldInfo {
	private Class type;
	private String name;

	public FieldInfo(Class type, String name) {
		this.type = type;
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
