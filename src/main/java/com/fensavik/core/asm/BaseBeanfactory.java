/*
 * Generates bean classes at runtime from field descriptions and fills them from maps. BaseBeanAsm
 * produces the bytes, a fresh loader instance defines them, and a static cache under the class
 * lock returns the same Class for a repeated name while its entry remains, so a later field list
 * for that name is ignored. map2Bean either derives the fields from the map's own value types or
 * takes them as given, then hands the map and the class to UtilTools.map2Obj.
 */
package com.fensavik.core.asm;

import com.fensavik.core.ext.UtilTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BaseBeanfactory extends ClassLoader {
	/**
	 * Keys are held weakly, so an entry can disappear once no strong reference to its name string
	 * remains; getBean then builds and defines the class again in a new loader.
	 */
	private static Map<String, Class<?>> classMap = new WeakHashMap<String, Class<?>>();

	/**
	 * 动态创建bean类
	 * 
	 * @param className
	 * @param fields
	 * @return
	 */
	public Class createBean(String className, List<FieldInfo> fields)
			throws Exception {
		// 构建字节码
		BaseBeanAsm simpleJbean = new BaseBeanAsm();
		byte[] classBytes = simpleJbean.createBeanClass(className, fields);
		// BaseBeanfactory 是我们继承ClassLoader的的类
		// 将2进制码转化成Class
		Class userClass = defineClass(className, classBytes, 0,
				classBytes.length);
		return userClass;
	}

	/**
	 * 获取动态Bean的类
	 * 
	 * @param className
	 *            类名称，可以是任意名称或路径
	 * @param fields
	 *            字段集合
	 * @return
	 * @throws Exception
	 */
	public static synchronized Class<?> getBean(String className, List<FieldInfo> fields)
			throws Exception {
		Class<?> obj = classMap.get(className);
		if (obj != null) {
			return obj;
		}
		// A new loader is needed for each class because one loader rejects a second defineClass
		// for the same name.
		BaseBeanfactory baseBeanfactory = new BaseBeanfactory();
		Class<?> clazz = baseBeanfactory.createBean(className, fields);
		classMap.put(className, clazz);
		return clazz;
	}

	/**
	 * 将Map转成Bean对象
	 * 
	 * @param map
	 *            MAP对象
	 * @param className
	 *            类名称，可以是任意名称或路径
	 * @return
	 * @throws Exception
	 */
	public static Object map2Bean(Map<String, Object> map, String className)
			throws Exception {
		// 字段集合
		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			Object obj = entry.getValue();
			String key = entry.getKey();
			// A null value has no runtime type, so its field falls back to Object; for example
			// {"age": 3, "note": null} yields an Integer age and an Object note.
			if (obj != null) {
				FieldInfo info = new FieldInfo(obj.getClass(), key);
				fields.add(info);
			} else {
				FieldInfo info = new FieldInfo(Object.class, key);
				fields.add(info);
			}
		}
		// 生成Bean类
		Class clazz = getBean(className, fields);
		// 根据Map生成Bean对象
		return UtilTools.map2Obj(map, clazz);
	}

	public static Object map2Bean(Map map, String className,
			List<FieldInfo> fields) throws Exception {
		Class clazz = getBean(className, fields);
		return UtilTools.map2Obj(map, clazz);
	}
}
