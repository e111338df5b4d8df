/*
 * Turns an exception into an ordered response map that holds the transaction code plus a return
 * code and a message, stored under keys the caller chooses. The error codes are read once from the
 * default INI config when the class loads. A BaseException supplies its own code and message.
 * Spring BindException errors are joined into one text reported under the validator code. Anything
 * else is logged with its stack and reported as a system error that names the transaction code.
 */
package com.fensavik.core.exception;

import com.fensavik.core.IniFileReader;
import com.fensavik.core.ext.UtilTools;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;

public class ExceptionHelp {
	protected static final Logger logger = Logger.getLogger(ExceptionHelp.class);
	protected static Locale locale = Locale.SIMPLIFIED_CHINESE;
	public static String FORMATERROR;
	public static String VALIDATORERROR;
	public static String SYSTEMERROR;
	public static String REGISTERERROR;
	public static String SYSCOMMERROR;
	public static String ROUTEERROR;
	public static String DATABASEERROR;
	public static String HEARTERRORCODE;

	static {
		// Runs once at class load, so later edits to the config file are not seen by these codes.
		IniFileReader ini = new IniFileReader(IniFileReader.getConfigPath(IniFileReader.defaultConfig));
		FORMATERROR = ini.getStrValue("formaterror");
		VALIDATORERROR = ini.getStrValue("validatorerror");
		SYSTEMERROR = ini.getStrValue("systemerror");
		REGISTERERROR = ini.getStrValue("registererror");
		SYSCOMMERROR = ini.getStrValue("syscommerror");
		ROUTEERROR = ini.getStrValue("routerror");
		DATABASEERROR = ini.getStrValue("databaseerror");
		HEARTERRORCODE = ini.getStrValue("hearterrorcode");
	}

	protected static void putMessage(Map map, String returnCodeKey, String returnMsgKey, String returncode,
			String returnmsg) {
		map.put(returnCodeKey, returncode);
		map.put(returnMsgKey, returnmsg);
	}

	/**
	 * Joins each error's resolved text with "; " and ends the last one with ". ", so two errors
	 * give "A; B. " and no errors give "". Every message is resolved in Simplified Chinese.
	 */
	protected static String getBindExceptionMsg(BindException ee, Locale locale) {
		List allErrors = ee.getAllErrors();
		String msg = "";
		for (int i = 0; i < allErrors.size(); ++i) {
			ObjectError err = (ObjectError) allErrors.get(i);
			String code = err.getCode();
			Object[] arrgs = err.getArguments();
			msg = msg + UtilTools.getText(code, arrgs, Locale.SIMPLIFIED_CHINESE);
			if (i < allErrors.size() - 1) {
				msg = msg + "; ";
			} else {
				msg = msg + ". ";
			}
		}
		return msg;
	}

	public static Map<String, String> getErrorCodeMsg(String transCodeKey, String transCode, String returnCodeKey,
			String returnMsgKey, Exception e) {
		// The LinkedHashMap keeps the transaction code first, then the return code, then the
		// message.
		Map map = new LinkedHashMap();
		map.put(transCodeKey, transCode);
		if (e instanceof BaseException) {
			BaseException be = (BaseException) e;
			// Application exceptions pass through with their own code and message and are not
			// logged here.
			putMessage(map, returnCodeKey, returnMsgKey, be.getErrCode(), be.getErrMsg());
			return map;
		}
		if (e instanceof BindException) {
			String errmsg = getBindExceptionMsg((BindException) e, locale);

			// An empty text means no errors were listed, so the exception's own string is used
			// instead.
			if (errmsg.equals("")) {
				errmsg = ((BindException) e).toString();
			}

			logger.error("数据校验异常：" + errmsg.trim());
			String[] tmp = { errmsg.trim() };
			putMessage(map, returnCodeKey, returnMsgKey, VALIDATORERROR,
					UtilTools.getText(VALIDATORERROR, tmp));
			return map;
		}
		logger.error("Error:", e);
		// The system-error template gets the transaction code as its only argument.
		String[] args = { transCode };
		putMessage(map, returnCodeKey, returnMsgKey, SYSTEMERROR,
				UtilTools.getText(SYSTEMERROR, args));
		return map;
	}
}
