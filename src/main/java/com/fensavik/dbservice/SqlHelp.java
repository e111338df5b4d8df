/*
 * Builds query-builder objects for generated data-access classes by reflection, starting from one
 * or more model beans and a comma-separated list of property names. getSqlInfo derives the DAO,
 * SQL-builder and criteria class names from the bean's class. The builder methods then instantiate
 * the SQL builder, open criteria groups with createCriteria or or, and call the
 * and<Property>EqualTo, Like, GreaterThanOrEqualTo or LessThanOrEqualTo method of each non-empty
 * property. Method lookups and field types are resolved through getMethod and getProClass, which
 * share two static caches guarded by their own locks.
 */
package com.fensavik.dbservice;

import com.fensavik.core.exception.BusinessException;
import com.fensavik.core.ext.UtilTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SqlHelp {
	private static final Logger logger = Logger.getLogger(SqlHelp.class);
	/**
	 * Global switch read on every lookup; when false, getMethod and getProClass resolve by
	 * reflection each time and leave the maps untouched.
	 */
	public static boolean cacheStatic = true;// 是否启用缓存。
	/**
	 * Keyed by className_methodName_paramType, with "null" in place of the type for no-argument
	 * methods, so overloads with different parameter types get separate entries.
	 */
	public static Map methodMap = new ConcurrentHashMap();
	/**
	 * Keyed by className_propertyName and holds the property's declared Class.
	 */
	public static Map fieldMap = new ConcurrentHashMap();
	private static Object methodlock = new Object();
	private static Object fieldlock = new Object();

	/**
	 * Removes the suffix only when the string ends with it, so "ItemWithBLOBs" becomes "Item"
	 * while "WithBLOBsItem" stays unchanged.
	 */
	private String lastCutString(String oldString, String cutString) {

		if (oldString.endsWith(cutString)) {
			int i = oldString.lastIndexOf(cutString);
			return oldString.substring(0, i);
		}
		return oldString;
	}

	/**
	 * For a List the first element stands for the whole list, so an empty list throws
	 * IndexOutOfBoundsException here.
	 */
	private Class<?> getObjectClass(Object obj) throws Exception {
		if (obj instanceof List) {
			return ((List) obj).get(0).getClass();
		} else {
			return obj.getClass();
		}
	}

	private void proIsNotExist(String pro, String className)
			throws BusinessException {
		throw new BusinessException("EB8000010", new String[] { pro, className });
	}

	private Method getMethod(String className, String methodName)
			throws Exception {
		return getMethod(className, methodName, null);
	}

	public Class getClassByName(String className)
			throws ClassNotFoundException {
		return Class.forName(className);
	}

	/**
	 * A null parameter array is treated as a no-argument lookup; this path bypasses the method
	 * cache.
	 */
	public Method getMethodWithParameter(String className, String methodName,Class<?> classes[]) throws Exception {
		if (classes==null) {
			classes= new Class[0];
		}
		Method method = getClassByName(className).getMethod(methodName, classes);
		if (method == null) {
			methodIsNotExist(methodName, className);
		}
		return method;
	}
	
	private void methodIsNotExist(String methodName, String className)
			throws BusinessException {
		throw new BusinessException("EB8000010", new String[] { methodName, className });
	}

	public Method getMethod(String className, String methodName,Class<?> paramType) throws Exception {
		if(cacheStatic){
			String key=null;
			if (paramType!=null) {
				key=className+"_"+methodName+"_"+paramType.toString();
			}else{
				key=className+"_"+methodName+"_null";
			}
			Object method=null;
			method=methodMap.get(key);
			if(method==null){
				// Double-checked: the lock-free read serves cached hits, and the second read under
				// the lock stops two threads from resolving and storing the same key at once.
				synchronized(methodlock){
					method = methodMap.get(key);
					if (method == null) {
						Class<?> classes[] = null;
						if (paramType == null) {
							classes = new Class[0];
						} else {
							classes = new Class[] { paramType };
						}
						method = getClassByName(className).getMethod(methodName,classes);
						if (method == null) {
							methodIsNotExist(methodName, className);
						}
						methodMap.put(key, method);
					}
				}
			}
			return (Method) method;
		}else{
			Class<?> classes[] = null;
			if (paramType == null) {
				classes = new Class[0];
			} else {
				classes = new Class[] { paramType };
			}
			Method method = getClassByName(className).getMethod(methodName,
					classes);
			if (method == null) {
				methodIsNotExist(methodName, className);
			}
			return method;
		}
	}

	/**
	 * Looks for the declared field on the class itself and then on up to four ancestors in turn; a
	 * field declared higher than that makes the last getDeclaredField throw out of this method.
	 */
	private Class<?> createProClass(String className, String pro) throws Exception {
		Field field = null;
		try {
			field = getClassByName(className).getDeclaredField(pro);
		} catch (Exception e) {
			try {
				field = getClassByName(className).getSuperclass().getDeclaredField(pro);
			} catch (Exception e2) {
				try {
					field = getClassByName(className).getSuperclass().getSuperclass().getDeclaredField(pro);
				} catch (Exception e3) {
					try {
						field = getClassByName(className).getSuperclass().getSuperclass().getSuperclass().getDeclaredField(pro);
					} catch (Exception e4) {
						field = getClassByName(className).getSuperclass().getSuperclass().getSuperclass().getSuperclass()
								.getDeclaredField(pro);
					}
				}
			}
		}
		if (field == null) {
			proIsNotExist(pro, className);
		}
		return field.getType();
	}

	private Class<?> getProClass(String className, String pro) throws Exception {
		if(cacheStatic){
			String key=className+"_"+pro;
			Object value=fieldMap.get(key);
			if(value==null){
				synchronized(fieldlock){
					value= fieldMap.get(key);
					if(value==null){
						value=createProClass(className,pro);
						fieldMap.put(key,value);
					}
				}
			}
			return (Class<?>)value;
		}else{
			return createProClass(className,pro);
		}
	}

	public String getClassName(Object obj) throws Exception{
		return getObjectClass(obj).getName();
	}
	
	/**
	 * Generated DAOs expose either selectByExample or, for tables with large columns,
	 * selectByExampleWithBLOBs, both taking the SQL builder; the second name is tried only when
	 * the first lookup throws.
	 */
	public Method getSelectMethod(String daoImplClassName,Object sbClass) throws Exception{
		Method method=null;
		try {
			method=getMethod(daoImplClassName, "selectByExample", sbClass.getClass());
		} catch (Exception e) {
			method=getMethod(daoImplClassName, "selectByExampleWithBLOBs", sbClass.getClass());
		}
		return method;
	}
	
	/**
	 * isType 0 picks equality, or Like when a string value starts or ends with "%" after trimming;
	 * 1 picks GreaterThanOrEqualTo and any other value picks LessThanOrEqualTo. For example
	 * proName "name" with value "%abc" gives "andNameLike". The parameter type comes from the bean
	 * field's declared type, not from the runtime value.
	 */
	private Method getProMethod(String className, Object obj, String proName,
			int isType) throws Exception {
		Method method = null;
		String methodStr = "";
		if (isType == 0) {
			Object value = getProperty(obj, proName);
			if (value instanceof String) {
				String inObj = ((String) value).trim();
				if (inObj.startsWith("%") || inObj.trim().endsWith("%")) {
					methodStr = "and" + UtilTools.firstUpperString(proName) + "Like";
				} else {
					methodStr = "and" + UtilTools.firstUpperString(proName) + "EqualTo";
				}
			} else {
				methodStr = "and" + UtilTools.firstUpperString(proName) + "EqualTo";
			}
		} else if (isType == 1) {
			methodStr = "and" + UtilTools.firstUpperString(proName) + "GreaterThanOrEqualTo";
		} else {
			methodStr = "and" + UtilTools.firstUpperString(proName) + "LessThanOrEqualTo";
		}
		try {
			method = getMethod(className, methodStr,getProClass(getClassName(obj), proName));
		} catch (Exception e) {
			method = getMethod(className.replace("$Criteria", ""),methodStr, getProClass(getClassName(obj), proName));
		}
		if (method == null) {
			proIsNotExist(proName, className);
		}
		return method;
	}

	/**
	 * Example: for a bean of class a.b.ItemWithBLOBs this yields DAO a.b.dao.ItemDAOImpl, builder
	 * a.b.ItemSQLBuilder and criteria a.b.ItemSQLBuilder$Criteria.
	 */
	public SqlInfo getSqlInfo(Object inObj) throws Exception{
		Object bean = null;
		if (inObj instanceof List) {
			List list = (List) inObj;
			bean = list.get(0);
		} else {
			bean = inObj;
		}
		SqlInfo sqlinfo = new SqlInfo();
		Class<?> clazz = getObjectClass(bean);
		String tmp = lastCutString(clazz.getSimpleName(), "WithBLOBs");
		sqlinfo.setDaoImpClass(clazz.getPackage().getName()+ ".dao." + tmp + "DAOImpl");
		sqlinfo.setSqlBuilder(lastCutString(clazz.getName(), "WithBLOBs")+ "SQLBuilder");
		sqlinfo.setCriteriaClass(sqlinfo.getSqlBuilder()+ "$Criteria");
		return sqlinfo;
	}
	
	/**
	 * Expects at least two beans of the same type: the first supplies lower bounds and the second
	 * upper bounds, all in one criteria group. A property present in both becomes a between-style
	 * pair; one present in only one bean becomes an equality on that bean's value. A property
	 * missing from a bean is logged and treated as empty.
	 */
	public Object getGreaterAndLessSqlBuilder(List list,String proNames) throws Exception{
		SqlInfo sqlInfo=getSqlInfo(list);
		Object sbClass = getClassByName(sqlInfo.getSqlBuilder()).newInstance();
		Method createCriteriaMethod = getMethod(sqlInfo.getSqlBuilder(),"createCriteria");
		// Each and... call returns the criteria object, which is kept so later conditions chain
		// onto the group that createCriteria attached to the builder.
		Object criteria = createCriteriaMethod.invoke(sbClass);
		String[] pros=proNames.split(",");
		Object obj1=list.get(0);
		Object obj2=list.get(1);
		for(int i=0;i<pros.length;i++){
			Object value = null;
			Object value2 = null;
			try {
				value=getProperty(obj1, pros[i]);
			} catch (Exception e) {
				logger.error(obj1.getClass().getName()+",不存在属性：["+pros[i]+"].");
			}
			try {
				value2=getProperty(obj2, pros[i]);
			} catch (Exception e) {
				logger.error(obj2.getClass().getName()+",不存在属性：["+pros[i]+"].");
			}
			if(value!=null&&!value.equals("")&&value2!=null&&!value2.equals("")){
				criteria = getProMethod(sqlInfo.getCriteriaClass(), obj1, pros[i], 1).invoke(criteria, value);
			}else if(value!=null&&!value.equals("")){
				criteria = getProMethod(sqlInfo.getCriteriaClass(), obj1, pros[i], 0).invoke(criteria, value);
			}
		}
		// The second pass mirrors the first with the beans swapped, adding the upper bound or an
		// equality for values present only in the second bean.
		for(int i=0;i<pros.length;i++){
			Object value = null;
			Object value2 = null;
			try {
				value=getProperty(obj2, pros[i]);
			} catch (Exception e) {
				logger.error(obj2.getClass().getName()+",不存在属性：["+pros[i]+"].");
			}
			try {
				value2=getProperty(obj1, pros[i]);
			} catch (Exception e) {
				logger.error(obj1.getClass().getName()+",不存在属性：["+pros[i]+"].");
			}
			if(value!=null&&!value.equals("")&&value2!=null&&!value2.equals("")){
				criteria = getProMethod(sqlInfo.getCriteriaClass(), obj2, pros[i], 2).invoke(criteria, value);
			}else if(value!=null&&!value.equals("")){
				criteria = getProMethod(sqlInfo.getCriteriaClass(), obj2, pros[i], 0).invoke(criteria, value);
			}
		}
		return sbClass;
	}
	
	/**
	 * With a blank property list no criteria group is created, so the returned builder carries no
	 * conditions. Null values and empty strings are skipped, and every remaining property is
	 * combined with AND.
	 */
	public Object getSingleSqlBuilder(Object obj,String proNames) throws Exception{
		SqlInfo sqlInfo=getSqlInfo(obj);
		Object sbClass = getClassByName(sqlInfo.getSqlBuilder()).newInstance();
		Object criteria = null;
		if(!UtilTools.isNullOrBlank(proNames)){
			Method createCriteriaMethod = getMethod(sqlInfo.getSqlBuilder(),"createCriteria");
			criteria=createCriteriaMethod.invoke(sbClass);
			StringTokenizer st=new StringTokenizer(proNames,",");
			while(st.hasMoreTokens()){
				String proName=st.nextToken();
				Object value = getProperty(obj, proName);
				if(value!=null&&!value.equals("")){
					Method method = getProMethod(sqlInfo.getCriteriaClass(), obj, proName,0);
					criteria=method.invoke(criteria, value);
				}
			}
		}
		return sbClass;
	}
	
	/**
	 * Each list element becomes its own AND group: the first opened with createCriteria and the
	 * rest with or, giving (a AND b) OR (c AND d). Class names come from the first element only.
	 */
	public Object getSqlBuilder(List list,String proNames)
			 throws Exception {
		SqlInfo sqlInfo=getSqlInfo(list);
		Object sb = getClassByName(sqlInfo.getSqlBuilder()).newInstance();
		Object criteria=null;
		if(!UtilTools.isNullOrBlank(proNames)){
			Method createCriteriaMethod = getMethod(sqlInfo.getSqlBuilder(),"createCriteria");
			Method orCriteriaMethod=getMethod(sqlInfo.getSqlBuilder(),"or");
			for (int i=0;i<list.size();i++) {
				if(i==0){
					criteria=createCriteriaMethod.invoke(sb);
				}else{//生成or查询条件
					criteria=orCriteriaMethod.invoke(sb);
				}
				// A fresh tokenizer per element, because a StringTokenizer is consumed once; it
				// also skips empty tokens from input such as "a,,b".
				StringTokenizer st=new StringTokenizer(proNames,",");
				while(st.hasMoreTokens()){
					String proName=st.nextToken();
					Object value = getProperty(list.get(i), proName);
					if(value!=null&&!value.equals("")){
						Method method = getProMethod(sqlInfo.getCriteriaClass(), list.get(i), proName,0);
						criteria=method.invoke(criteria, value);
					}
				}
			}
		}
		return sb;
	}
	
	private Object getProperty(Object obj,String proName) throws Exception{
		return UtilTools.getProperty(obj, proName);
	}
}
