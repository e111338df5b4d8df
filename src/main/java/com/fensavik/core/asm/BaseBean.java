/*
 * Declares one abstract hook that turns a class name and a field list into class-file bytes.
 */
package com.fensavik.core.asm;

import java.util.List;

public abstract class BaseBean {
	public abstract byte[] createBeanClass(String className,
			List<FieldInfo> fieldinfos);
}
