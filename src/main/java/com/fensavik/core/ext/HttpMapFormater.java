/*
 * Rebuilds a flat request map, whose keys may use dotted paths such as "items.name", into nested
 * maps and lists shaped by a bean class's declared fields. format walks each entry into a fresh
 * LinkedHashMap through put. put splits off the first path segment, looks up that field's type by
 * reflection on the given class, and recurses into a child map, or into a list of maps when the
 * field is a List. Array or List values are spread by index across list elements, and a key that
 * matches no declared field is stored under its full key unchanged.
 */
package com.fensavik.core.ext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpMapFormater {
	/**
	 * Looks only at fields declared on clazz itself, not inherited ones; a missing field or a null
	 * clazz gives null.
	 */
	private static Class getFieldType(Class clazz, String fieldName) {
		Field field = null;
		try {
			int l = fieldName.indexOf(".");
			String key = fieldName;
			if (l > 0) {
				key = fieldName.substring(0, l);
			}

			field = clazz.getDeclaredField(key);
			return field.getType();
		} catch (Exception e) {
			return null;
		}
	}

	private static Class getListChildType(Class clazz, String fieldName) {
		// 获取list字段类型，作为字类型放入map，以获取其它类型
		try {
			int l = fieldName.indexOf(".");
			String key = fieldName;
			if (l > 0) {
				key = fieldName.substring(0, l);
			}

			Field field = clazz.getDeclaredField(key);
			// 去掉 "java.util.List<" 与结尾的 ">"，取得元素类名
			String typeName = field.getGenericType().getTypeName();
			// Assumes the generic type name reads "java.util.List<X>": 15 is the length of
			// "java.util.List<", so "java.util.List<a.b.Item>" gives "a.b.Item". A raw List, a
			// wildcard or a nested generic fails here or in forName and returns null.
			String className = typeName.substring(15, typeName.length() - 1);
			return Class.forName(className);
		} catch (Exception e) {
			return null;
		}
	}

	private static Map put(Map<String, Object> map, String key, Object value,
			Class clazz) {
		int l = key.indexOf("."); // 获取分割符所在索引位置
		// A key with no dot, or one that starts with a dot, is set at this level.
		if (l <= 0) { // 不存在时，直接设置值
			Class tmpClazz = getFieldType(clazz, key);
			if (tmpClazz == null) {
				map.put(key, value);
				return map;
			}

			// The field type is compared with List.class exactly, so a field declared as ArrayList
			// takes the plain branch.
			if (tmpClazz.equals(List.class)) { // 判断是否为list对象
				Object listObj = map.get(key);

				if (listObj == null) {
					listObj = new ArrayList();
					map.put(key, listObj);
				}
				List list = (List) listObj;
				Class childClazz = getListChildType(clazz, key);
				// Array element i goes to list index i; a map element is formatted against the
				// element type and merged into any map already at that index, so several keys can
				// fill the same item.
				if (value.getClass().isArray()) {
					Object[] objs = (Object[]) value;
					for (int i = 0; i < objs.length; ++i) {
						if (objs[i] != null) {
							if (objs[i] instanceof Map) {
								Map formatted = format((Map) objs[i], childClazz);
								if (list.size() > i) {
									Map existing = (Map) list.get(i);
									existing.putAll(formatted);
								} else {
									list.add(i, formatted);
								}
							} else {
								list.add(i, objs[i]);
							}
						} else {
							list.add(i, objs[i]);
						}
					}
				} else if (value instanceof List) {
					List items = (List) value;

					for (int i = 0; i < items.size(); ++i) {
						if (items.get(i) instanceof Map) {
							Map formatted = format((Map) items.get(i),
									childClazz);
							if (list.size() > i) {
								Map existing = (Map) list.get(i);
								existing.putAll(formatted);
							} else {
								list.add(i, formatted);
							}
						} else {
							list.add(i, items.get(i));
						}
					}
				} else if (value instanceof Map) {
					Map formatted = format((Map) value, childClazz);
					// A single map replaces the whole list with one formatted element.
					list.clear();
					list.add(formatted);
				} else {
					// Any other single value is appended to the list.
					list.add(value);
				}
			} else {
				// A nested map is formatted against the field's type and merged into any map
				// already stored under the key, so later entries add to earlier ones instead of
				// replacing them.
				if (value instanceof Map) {
					Map formatted = format((Map) value, tmpClazz);

					Object existing = map.get(key);
					if (existing != null) {
						if (existing instanceof Map) {
							Map existingMap = (Map) existing;
							existingMap.putAll(formatted);
						} else {
							map.put(key, formatted);
						}
					} else {
						map.put(key, formatted);
					}
				} else {
					map.put(key, value);
				}
			}

			return map;
		}

		// The key is split at the first dot only, so "order.items.name" gives the parent "order"
		// and the child "items.name", which is handled one level deeper.
		String parentKey = key.substring(0, l);
		String childKey = key.substring(l + 1);

		Class parentClazz = getFieldType(clazz, parentKey);

		if (parentClazz == null) {
			map.put(key, value);
			return map;
		}

		if (parentClazz.equals(List.class)) {
			// 父字段为list时，按下标逐项设置子字段
			Class childClazz = getListChildType(clazz, parentKey);
			Object parentListObj = map.get(parentKey);
			if (parentListObj == null) {
				parentListObj = new ArrayList();
				map.put(parentKey, parentListObj);
			}
			List parentList = (List) parentListObj;
			// Element j of the value goes to the map at list index j, which is created if missing,
			// so "items.name"=["a","b"] followed by "items.qty"=[1,2] builds
			// [{name:a,qty:1},{name:b,qty:2}].
			if (value.getClass().isArray()) {
				Object[] itemArray = (Object[]) value;

				for (int j = 0; j < itemArray.length; ++j) {
					Object mapObj = null;
					if (parentList.size() > j) {
						mapObj = parentList.get(j);
					}

					if (mapObj == null) {
						mapObj = new LinkedHashMap();
						parentList.add(j, mapObj);
					}

					Map childMap = (Map) mapObj;
					put(childMap, childKey, itemArray[j], childClazz);
				}
			} else if (value instanceof List) {
				List itemList = (List) value;

				for (int j = 0; j < itemList.size(); ++j) {
					Object mapObj = null;
					if (parentList.size() > j) {
						mapObj = parentList.get(j);
					}
					if (mapObj == null) {
						mapObj = new LinkedHashMap();
						parentList.add(j, mapObj);
					}
					Map childMap = (Map) mapObj;
					put(childMap, childKey, itemList.get(j), childClazz);
				}
			} else {
				// A single value goes into the first element, which is created if the list is
				// empty.
				Object mapObj = null;
				if (parentList.size() > 0) {
					mapObj = parentList.get(0);
				} else {
					mapObj = new LinkedHashMap();
					parentList.add(mapObj);
				}

				Map childMap = (Map) mapObj;
				put(childMap, childKey, value, childClazz);
			}

		} else {
			// A non-list parent becomes a nested map, and the rest of the path is resolved against
			// the parent field's type.
			Object parentObj = map.get(parentKey);
			if (parentObj == null) {
				parentObj = new LinkedHashMap();
				map.put(parentKey, parentObj);
			}

			Map parentMap = (Map) parentObj;
			put(parentMap, childKey, value, parentClazz);
		}

		return map;
	}

	public static Map format(Map<String, Object> map, Class clazz) {
		Map retMap = new LinkedHashMap();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = map.get(key);
			put(retMap, key, value, clazz);
		}
		return retMap;
	}
}
