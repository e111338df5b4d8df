/*
 * Loads a UTF-8 key=value properties file once at construction and serves trimmed string, int and
 * boolean lookups from it. getConfigPath turns a classpath resource name into a file path that the
 * constructor can open.
 */
package com.fensavik.core;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取ini配置文件（key=value）
 */
public class IniFileReader {
	private static final Logger logger = Logger.getLogger(IniFileReader.class);

	public static String defaultConfig = "fensavik.ini";

	private Properties props = new Properties();

	/**
	 * 取得classpath下配置文件的路径
	 * @param name
	 * @return
	 */
	public static String getConfigPath(String name) {
		// If the resource is not on the classpath, the name comes back unchanged and is opened as
		// a plain file path; otherwise URL escapes such as %20 are decoded so FileInputStream can
		// open it.
		URL url = IniFileReader.class.getClassLoader().getResource(name);
		if (url == null) {
			return name;
		}
		try {
			return URLDecoder.decode(url.getFile(), "UTF-8");
		} catch (Exception e) {
			return url.getFile();
		}
	}

	public IniFileReader(String path) {
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
			props.load(reader);
		} catch (Exception e) {
			logger.error("读取配置文件:[" + path + "]失败", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getStrValue(String key) {
		String value = props.getProperty(key);
		return value == null ? null : value.trim();
	}

	public int getIntValue(String key, int defaultValue) {
		String value = getStrValue(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		// Non-numeric text such as "abc" throws NumberFormatException rather than falling back to
		// the default.
		return Integer.parseInt(value);
	}

	public boolean getBoolValue(String key, boolean defaultValue) {
		String value = getStrValue(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		// Only "true" in any letter case gives true; "yes" or "1" give false.
		return Boolean.parseBoolean(value);
	}
}
