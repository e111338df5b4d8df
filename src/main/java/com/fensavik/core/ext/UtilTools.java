/*
 * Static helpers shared across the program: a lazily built Spring context for beans and message
 * texts, preconfigured Jackson mappers for JSON and XML conversion, reflection-based filling of
 * objects from maps, per-thread holders for the current request and download file, and a user
 * cache kept under one fixed cache name. The static initializer reads basecode from the default
 * ini file when the class is first loaded, so that file is read before any helper runs.
 */
package com.fensavik.core.ext;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.fensavik.core.IniFileReader;
import com.fensavik.core.MiniCacheController;
import com.fensavik.core.validator.BaseValidator;
import com.fensavik.httpserver.HttpServerTransFile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 公共工具类
 */
public class UtilTools {
	private static final String USER_CACHE = "userCache";
	private static ApplicationContext context;
	/**
	 * Used for both reading and writing; it ignores unknown JSON properties and lets beans without
	 * properties serialize as {}.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	/**
	 * Used only for writing; it leaves out fields whose value is null.
	 */
	private static ObjectMapper notNullMapper = new ObjectMapper();
	private static XmlMapper xmlMapper = new XmlMapper();
	private static String baseCode;

	// 下载文件的类型，与下载文件
	public static ThreadLocal<String> httpServerTransType = new ThreadLocal<String>();
	public static ThreadLocal<HttpServerTransFile> httpServerTransFile = new ThreadLocal<HttpServerTransFile>();
	private static ThreadLocal<HttpRequest> httpRequest = new ThreadLocal<HttpRequest>();
	private static ThreadLocal<ChannelHandlerContext> channelHandlerContext = new ThreadLocal<ChannelHandlerContext>();

	static {
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		notNullMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		notNullMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		IniFileReader ini = new IniFileReader(IniFileReader.getConfigPath(IniFileReader.defaultConfig));
		// Stays null when the ini file or the key is missing.
		baseCode = ini.getStrValue("basecode");
	}

	/**
	 * Synchronized so that concurrent first calls build the context from applicationContext.xml
	 * only once; every bean and message lookup goes through here.
	 */
	private static synchronized ApplicationContext getContext() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	public static Object getBean(String name) {
		return getContext().getBean(name);
	}

	public static String getText(String code) {
		return getText(code, null);
	}

	public static String getText(String code, Object[] args) {
		// Messages default to Simplified Chinese.
		return getText(code, args, Locale.SIMPLIFIED_CHINESE);
	}

	public static String getText(String code, Object[] args, Locale locale) {
		return getContext().getMessage(code, args, null, locale);
	}

	public static boolean isNullOrBlank(String str) {
		// Unlike isNull, the literal text null, with or without surrounding spaces, also counts as
		// blank.
		return str == null || str.trim().length() == 0 || str.trim().equals("null");
	}

	public static boolean isNotNullAndBlank(String str) {
		return !isNullOrBlank(str);
	}

	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static String getUUid() {
		// A random UUID without its dashes, so always 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getBaseCode() {
		return baseCode;
	}

	public static String firstUpperString(String str) {
		// For example, name becomes Name; an empty string throws StringIndexOutOfBoundsException.
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	public static String upperFirstChar(String str) {
		return firstUpperString(str);
	}

	public static String firstLowerString(String str) {
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

	public static Date str2Date(String str, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(str.trim());
	}

	/**
	 * 将\\uXXXX形式的字符转换为字符本身
	 */
	public static String unicodeToUtf8(String str) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			if (str.startsWith("\\u", i) && i + 6 <= str.length()) {
				sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(str.charAt(i++));
			}
		}
		return sb.toString();
	}

	public static String obj2Json(Object obj) throws IOException {
		return mapper.writeValueAsString(obj);
	}

	/**
	 * @param notNull 为true时不输出空值字段
	 */
	public static String obj2Json(Object obj, boolean notNull) throws IOException {
		return notNull ? notNullMapper.writeValueAsString(obj) : obj2Json(obj);
	}

	public static String map2Json(Map map) throws IOException {
		return obj2Json(map);
	}

	public static Object json2Obj(String json, Class clazz) throws IOException {
		return mapper.readValue(json, clazz);
	}

	public static Map json2Map(String json) throws IOException {
		// LinkedHashMap keeps the keys in the order they appear in the JSON.
		return mapper.readValue(json, LinkedHashMap.class);
	}

	public static Map obj2Map(Object obj) throws IOException {
		// Round-trips through JSON, so the map holds Jackson's JSON forms of the values rather
		// than the original objects.
		return json2Map(obj2Json(obj));
	}

	/**
	 * xml转json，根节点下的内容作为json对象
	 */
	public static String xml2json(String xml) throws IOException {
		// readTree drops the root element's name, so only its content becomes the JSON object.
		return obj2Json(xmlMapper.readTree(xml));
	}

	/**
	 * json转xml，以root为根节点
	 */
	public static String json2xml(String json) throws IOException {
		return xmlMapper.writer().withRootName("root").writeValueAsString(mapper.readTree(json));
	}

	private static Field getField(Class clazz, String name) {
		// Walks up from the class itself, so a field declared in a subclass wins over one of the
		// same name in a superclass; Object is not searched.
		for (Class c = clazz; c != null && !c.equals(Object.class); c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		return null;
	}

	private static String getTypeName(Class type) {
		// Primitives are mapped to wrapper class names for ConverterUtil, for example long gives
		// java.lang.Long; int needs its own case because capitalising it would give Int.
		if (type.isPrimitive()) {
			if (type.equals(int.class)) {
				return Integer.class.getName();
			}
			return "java.lang." + firstUpperString(type.getName());
		}
		return type.getName();
	}

	/**
	 * 将map的值按字段类型转换后设置到新建的对象中，对象没有的字段忽略
	 */
	public static Object map2Obj(Map map, Class clazz) throws Exception {
		// Needs an accessible no-argument constructor.
		Object obj = clazz.newInstance();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Field field = getField(clazz, String.valueOf(entry.getKey()));
			// Keys that match no field, and static fields, are skipped silently.
			if (field == null || Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Class type = field.getType();
			Object value = ConverterUtil.converter(getTypeName(type), entry.getValue());
			if (value != null && type.equals(String.class)) {
				value = String.valueOf(value);
			}
			// A null cannot be stored in a primitive, so the field keeps its default, such as 0.
			if (value == null && type.isPrimitive()) {
				continue;
			}
			try {
				// A public setter taking exactly the field type is preferred; without one, the
				// field is written directly, bypassing access checks.
				Method setter = clazz.getMethod("set" + firstUpperString(field.getName()), type);
				setter.invoke(obj, value);
			} catch (NoSuchMethodException e) {
				field.setAccessible(true);
				field.set(obj, value);
			}
		}
		return obj;
	}

	public static Object getProperty(Object obj, String name) throws Exception {
		if (obj instanceof Map) {
			return ((Map) obj).get(name);
		}
		// Maps are read by key; anything else goes through Spring's BeanWrapper, which also
		// accepts nested paths such as a.b.
		return new BeanWrapperImpl(obj).getPropertyValue(name);
	}

	public static void setProperty(Object obj, String name, Object value) throws Exception {
		new BeanWrapperImpl(obj).setPropertyValue(name, value);
	}

	public static Object getTransProxyBean(SqlMapClient client, Class clazz) throws Exception {
		return TransactionProxy.getTransProxyBean(clazz, client);
	}

	public static SqlMapClient getSingleSqlMapClient() {
		return (SqlMapClient) getBean("sqlMapClient");
	}

	public static SqlMapClient getPrivateSqlMapClient() {
		// Returns the same shared sqlMapClient bean as getSingleSqlMapClient.
		return getSingleSqlMapClient();
	}

	public static void validator(Object obj, String formName) throws Exception {
		BaseValidator.validator(obj, formName);
	}

	/**
	 * ThreadLocal, so this returns only what was set on the calling thread, or null.
	 */
	public static String getDownFileType() {
		return httpServerTransType.get();
	}

	public static void setDownFile(HttpServerTransFile transFile) {
		httpServerTransFile.set(transFile);
	}

	public static void setHttpRequest(HttpRequest request) {
		httpRequest.set(request);
	}

	public static void setChannelHandlerContext(ChannelHandlerContext ctx) {
		channelHandlerContext.set(ctx);
	}

	public static void putUserCache(Object key, Object value) {
		// All user-cache calls share the single cache name userCache in MiniCacheController.
		MiniCacheController.put(USER_CACHE, key, value);
	}

	public static Object getUserCache(Object key) {
		return MiniCacheController.get(USER_CACHE, key);
	}

	public static void removeUserCache(Object key) {
		MiniCacheController.remove(USER_CACHE, key);
	}
}
