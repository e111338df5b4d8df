/*
 * Checked exception carrying an error code plus either a literal message or arguments used to look
 * the text up by code.
 */
package com.fensavik.core.exception;

import com.fensavik.core.ext.UtilTools;

/**
 * 异常基类，错误信息未给出时取消息文件中错误码对应的文本
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1525683641553376478L;

	private String errCode;
	private String errMsg;
	private String[] args;

	public BaseException(String errCode) {
		super(errCode);
		this.errCode = errCode;
	}

	public BaseException(String errCode, String errMsg) {
		// The exception message becomes code:message, for example E01:bad input.
		super(errCode + ":" + errMsg);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public BaseException(String errCode, String[] args) {
		super(errCode);
		this.errCode = errCode;
		this.args = args;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		// Without a literal message, the text is resolved from the Spring message source on each
		// call, with args filled in.
		if (errMsg == null) {
			return UtilTools.getText(errCode, args);
		}
		return errMsg;
	}
}
