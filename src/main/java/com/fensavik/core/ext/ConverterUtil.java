/*
 * Converts loosely typed input, mostly strings, into a target type named by its fully qualified
 * class name, and parses date text in many layouts. converter trims strings, maps blanks to zero
 * for the numeric boxes, strips ASCII and full-width commas before BigDecimal, and routes date
 * text through converDate. converDate picks a pattern from markers and length and delegates
 * parsing to UtilTools.str2Date. Conversion failures are logged and rethrown as a plain Exception
 * with a fixed message, and an unknown class name returns the trimmed value unchanged.
 */
package com.fensavik.core.ext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ConverterUtil {
	private static final Logger logger = Logger
			.getLogger(ConverterUtil.class);

	/**
	 * 将参数转换成对象类型的方法
	 * 
	 * @param className
	 * @param inValue
	 * @return
	 * @throws Exception
	 */
	public static Object converter(String className, Object inValue)
			throws Exception {
		Object objValue = inValue;
		// Null input returns null for every target, before any blank-to-zero rule applies.
		if (inValue == null) {
			return null;
		} else if (inValue instanceof String) {
			// Only strings are trimmed; other objects pass through and are parsed from their
			// toString().
			objValue = ((String) inValue).trim();
		}
		// className must be non-null and is matched exactly, so a primitive name such as "int"
		// falls through to the final return.
		if (className.equals("java.lang.String")) {
			return objValue;

		} else if (className.equals("java.lang.Integer")) {
			Object returnObject;
			try {
				// objValue cannot be null here; a blank string yields 0 rather than an error,
				// while text like "12.5" fails Integer.valueOf and is rethrown.
				if (null == objValue || objValue.equals(""))
					returnObject = 0;
				else {
					returnObject = Integer.valueOf(objValue.toString())
							.intValue();
				}

			} catch (Exception e) {
				logger.error("数据类型转换异常", e);
				throw new Exception("数据类型转换异常");
			}
			return returnObject;
		} else if (className.equals("java.lang.Long")) {
			Object returnObject;
			try {
				if (null == objValue || objValue.equals(""))
					returnObject = 0L;
				else {
					returnObject = Long.valueOf(objValue.toString()).longValue();
				}

			} catch (Exception e) {
				logger.error("数据类型转换异常", e);
				throw new Exception("数据类型转换异常");
			}
			return returnObject;
		} else if (className.equals("java.lang.Float")) {
			Object returnObject;
			try {
				if (null == objValue || objValue.equals(""))
					returnObject = 0f;
				else {
					returnObject = Float.valueOf(objValue.toString())
							.floatValue();
				}
			} catch (Exception e) {
				logger.error("数据类型转换异常", e);
				throw new Exception("数据类型转换异常");
			}
			return returnObject;
		} else if (className.equals("java.lang.Double")) {
			Object returnObject;
			try {
				if (null == objValue || objValue.equals(""))
					returnObject = 0D;
				else {
					returnObject = Double.valueOf(objValue.toString())
							.doubleValue();
				}

			} catch (Exception e) {
				logger.error("数据类型转换异常", e);
				throw new Exception("数据类型转换异常");
			}
			return returnObject;
		} else if (className.equals("java.math.BigInteger")) {
			Object returnObject;
			try {
				// Unlike the other numeric types there is no blank default: "" fails the
				// constructor and is reported as a conversion error.
				returnObject = new BigInteger(objValue.toString());
			} catch (Exception e) {
				logger.error("数据类型转换异常", e);
				throw new Exception("数据类型转换异常");
			}
			return returnObject;
		} else if (className.equals("java.math.BigDecimal")) {
			Object returnObject;
			try {
				if (null == objValue || objValue.equals(""))
					returnObject = new BigDecimal(0);
				else {
					// Both the ASCII comma and the full-width comma are removed as thousands
					// separators, so "1,234.50" becomes 1234.50.
					returnObject = new BigDecimal(objValue.toString()
							.replaceAll(",", "").replaceAll("，", ""));
				}
			} catch (Exception e) {
				logger.error("数据类型转换异常", e);
				throw new Exception("数据类型转换异常");
			}
			return returnObject;
		} else if (className.equals("java.util.Date")) {
			Object returnObject;
			// Blank input is an error for dates, since there is no neutral default value.
			if (null == objValue || objValue.equals(""))
				throw new Exception("数据类型转换异常");
			else {
				Date date = null;
				try {
					// An existing Date is returned as it is; anything else goes through its string
					// form.
					if (objValue instanceof Date) {
						date = (Date) objValue;
					} else {
						date = converDate(objValue.toString());
					}
				} catch (Exception e) {
					logger.error("数据类型转换异常", e);
					throw new Exception("数据类型转换异常");
				}
				// converDate returns null for an unrecognized layout, and that is treated as a
				// failure.
				if (date == null) {
					logger.error("数据类型转换异常");
					throw new Exception("数据类型转换异常");
				}
				returnObject = date;
			}
			return returnObject;
		}

		// Any unlisted target type gets the trimmed value unchanged.
		return objValue;
	}

	/**
	 * 判断是否为日期
	 * 
	 * @param dateString
	 * @param fmt
	 * @return
	 */
	public static boolean isValidDate(String dateString, String fmt) {
		// Any exception, including one from an invalid pattern, yields false; parse(String) may
		// stop before the end of the text, so trailing characters alone do not make it fail.
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
			dateFormat.parse(dateString);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 转换时间
	 * 
	 * @param src
	 * @param pattern
	 * @return
	 */
	public static Date parse(String src, String pattern) throws Exception {
		// Null passes through as null; only ParseException is rewrapped, so an invalid pattern
		// surfaces as the constructor's own exception.
		if (src == null)
			return null;
		try {
			return new SimpleDateFormat(pattern).parse(src);
		} catch (ParseException e) {
			throw new Exception("日期[" + src + "]格式转换出错");
		}
	}

	/**
	 * 转换时间
	 * 
	 * @param inValue
	 * @return
	 */
	public static Date converDate(String inValue) throws Exception {
		if (inValue == null) {
			return null;
		}

		// Full-width colons become ASCII colons so that time text can match the patterns below.
		String value = inValue.replaceAll("：", ":");

		// Matches the 28-character "Www Mmm dd HH:mm:ss CST yyyy" shape: characters 4-7 give the
		// month name, 8-10 the day, 11-19 the time and 24-28 the year. These are rewritten to
		// "yyyy-MM-dd HH:mm:ss" so the 19-character rule below applies.
		if (value != null && value.length() == 28 && value.indexOf("CST") == 20) {
			String year = value.substring(24, 28);
			String date = value.substring(8, 10);
			String temp = value.substring(4, 7);
			String time = value.substring(11, 19);
			// An unknown month name leaves the 28-character text in place, and appending the time
			// makes it 37 characters, which no rule below matches, so null is returned.
			if (temp.equals("Jan")) {
				value = year + "-01-" + date;
			}
			if (temp.equals("Feb")) {
				value = year + "-02-" + date;
			}
			if (temp.equals("Mar")) {
				value = year + "-03-" + date;
			}
			if (temp.equals("Apr")) {
				value = year + "-04-" + date;
			}
			if (temp.equals("May")) {
				value = year + "-05-" + date;
			}
			if (temp.equals("Jun")) {
				value = year + "-06-" + date;
			}
			if (temp.equals("Jul")) {
				value = year + "-07-" + date;
			}
			if (temp.equals("Aug")) {
				value = year + "-08-" + date;
			}
			if (temp.equals("Sep")) {
				value = year + "-09-" + date;
			}
			if (temp.equals("Oct")) {
				value = year + "-10-" + date;
			}
			if (temp.equals("Nov")) {
				value = year + "-11-" + date;
			}
			if (temp.equals("Dec")) {
				value = year + "-12-" + date;
			}
			value = value + " " + time;
		}

		// The millisecond form is checked first because it also contains every marker of the form
		// after it.
		if (value.indexOf("年") > 0 && value.indexOf("月") > 0
				&& value.indexOf("日") > 0 && value.indexOf("时") > 0
				&& value.indexOf("分") > 0 && value.indexOf("秒") > 0
				&& value.indexOf("毫秒") > 0) {
			return UtilTools.str2Date(value, "yyyy年MM月dd日 HH时mm分ss秒SSS毫秒");
		}
		if (value.indexOf("年") > 0 && value.indexOf("月") > 0
				&& value.indexOf("日") > 0 && value.indexOf("时") > 0
				&& value.indexOf("分") > 0 && value.indexOf("秒") > 0) {
			return UtilTools.str2Date(value, "yyyy年MM月dd日 HH时mm分ss秒");
		}

		// Rules are tried in order and the first match wins; lengths are measured after trimming,
		// but the untrimmed value is what gets parsed.
		if (value.indexOf("/") > 0 && value.trim().length() == 10) {
			return UtilTools.str2Date(value, "yyyy/MM/dd");
		}
		if (value.indexOf("-") > 0 && value.trim().length() == 19) {
			return UtilTools.str2Date(value, "yyyy-MM-dd HH:mm:ss");
		}
		if (value.indexOf("-") > 0 && value.trim().length() == 23) {
			return UtilTools.str2Date(value, "yyyy-MM-dd HH:mm:ss.SSS");
		}
		if (value.indexOf("-") > 0 && value.trim().length() == 10) {
			return UtilTools.str2Date(value, "yyyy-MM-dd");
		}
		if (value.indexOf(":") > 0 && value.trim().length() == 8) {
			return UtilTools.str2Date(value, "HH:mm:ss");
		}
		if (value.indexOf(":") > 0 && value.trim().length() == 12) {
			return UtilTools.str2Date(value, "HH:mm:ss.SSS");
		}
		// Bare digit strings are told apart only by length, so 14 digits means yyyyMMddHHmmss; any
		// 14-character text that the separator rules above missed also lands here.
		if (value.trim().length() == 14) {
			return UtilTools.str2Date(value, "yyyyMMddHHmmss");
		}
		if (value.trim().length() == 17) {
			return UtilTools.str2Date(value, "yyyyMMddHHmmssSSS");
		}
		if (value.indexOf(" ") > 0 && value.trim().length() == 15) {
			return UtilTools.str2Date(value, "yyyyMMdd HHmmss");
		}
		if (value.indexOf(" ") > 0 && value.trim().length() == 18) {
			return UtilTools.str2Date(value, "yyyyMMdd HHmmssSSS");
		}
		// An 8-character value reaches this rule only when it has no ':' after its first
		// character, because the HH:mm:ss rule would have taken it earlier.
		if (value.trim().length() == 8) {
			return UtilTools.str2Date(value, "yyyyMMdd");
		}
		if (value.trim().length() == 6) {
			return UtilTools.str2Date(value, "HHmmss");
		}
		if (value.trim().length() == 9) {
			return UtilTools.str2Date(value, "HHmmssSSS");
		}
		// No marker or length matched; converter treats this null as a failure.
		return null;
	}
}
