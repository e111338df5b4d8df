/*
 * Validates transfer objects recursively against named forms and renders them as JSON.
 * validater(obj) builds a form name from the lowercased simple class name plus "Form" and asks
 * isValidaterForm whether that form is switched on. If it is, the object's property map is
 * validated against the form; if not and the object is a list, each element is validated instead.
 * It then descends into declared fields whose own "<field>Form" is switched on. Switch lookups are
 * cached in a static map shared by all instances and threads.
 */
package com.fensavik.core;

import com.fensavik.core.ext.UtilTools;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基础传输对象，所有传输对象应该继承于本类
 */
public class BaseMapModel implements Serializable {

	private static final long serialVersionUID = 3334703860158315611L;

	// 需要进行校验的form名称map，值表示该form是否需要校验
	private static Map<String, Boolean> validaterFormMap = new ConcurrentHashMap<String, Boolean>();

	public void validater() throws Exception {
		validater(this); 

	}

	
	/**
	 * 获取需要进行校验的子对象字段（非基础类型且存在对应的校验form）
	 * 
	 * @param obj
	 * @return
	 * @throws Exception
	 */

	private static List<String> getValidaterFields(Object obj) throws Exception {
		if (obj == null) {
			return null;
		}

		List<String> list = new LinkedList<String>();

		Class<?> clz = obj.getClass();
		// Only fields declared on the object's own class are examined, so inherited fields are
		// never walked.
		Field[] fields = clz.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals("serialVersionUID")
					|| field.getName().equals("logger")) {

			} else {
				String type = field.getGenericType().toString(); // 获取属性的类型
				// Types are matched on their toString text, such as "class java.lang.String";
				// generic types such as "java.util.List<...>" lack the "class " prefix and go on
				// to the form check.
				if ((type.startsWith("class java.lang."))
						|| (type.startsWith("class java.util.Date"))
						|| (type.startsWith("class java.math.BigDecimal"))) {

				} else {
					// For example, a field named shipAddr is checked against the form
					// "shipaddrForm".
					String formName = field.getName().toLowerCase() + "Form";

					if (isValidaterForm(formName)) {
						list.add(field.getName());
					}
				}

			}
		}

		return list;
	}

	private static boolean isValidaterForm(String formName) {
		boolean vtmp = false;
		Boolean en = null;
		en = validaterFormMap.get(formName);
		if (en != null) {
			vtmp = en;
		} else {
			String text = null;
			try {
				text = UtilTools.getText(formName);
			} catch (Exception ex) {

			}
			// A missing text is not cached, so the lookup repeats on later calls; an exception
			// from getText counts as missing.
			if (text == null) {
				return false;
			} else {
				// Only the text "true", ignoring case and surrounding spaces, switches the form
				// on; any other text is cached as off.
				if (text.trim().toLowerCase().equals("true")) {
					vtmp = true;
					validaterFormMap.put(formName, true);
				} else {
					vtmp = false;
					validaterFormMap.put(formName, false);
				}

			}

		}

		return vtmp;
	}

	/**
	 * 校验入口
	 * 
	 * @param obj
	 * @throws Exception
	 */
	public void validater(Object obj) throws Exception {
		if (obj == null) {
			return;
		}

		// For example, an OrderInfo object uses the form "orderinfoForm".
		String formName = obj.getClass().getSimpleName().toLowerCase() + "Form";

		boolean vtmp = isValidaterForm(formName);

		if (vtmp) {
			Map map = UtilTools.obj2Map(obj);
			UtilTools.validator(map, formName); 
		} else if (obj instanceof java.util.List) { // 不能校验说明是list的话，逐项校验
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				// Each element goes through the full validater, so its own form and fields are
				// checked; null elements hit the early return.
				validater(item);
			}
		}

		// Field recursion runs even after the object or list itself was validated, so nested forms
		// are checked as well.
		List<String> validaterFields = getValidaterFields(obj);
		for (int i = 0; i < validaterFields.size(); i++) {
			Object item = UtilTools.getProperty(obj, validaterFields.get(i));
			if (item != null) {
				validater(item);
			}
		}
	}

	@Override
	public String toString() {
		try {
			// An IOException from the JSON conversion yields an empty string instead of an
			// exception.
			return UtilTools.obj2Json(this, true);
		} catch (IOException e) {
			return "";
		}

	}
}
