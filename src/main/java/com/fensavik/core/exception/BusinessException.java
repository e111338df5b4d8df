/*
 * Business-category subtype of BaseException, built from an error code plus an optional message or
 * message arguments.
 */
package com.fensavik.core.exception;

public class BusinessException extends BaseException {
	private static final long serialVersionUID = -8064878821476141412L;

	public BusinessException(String errCode) {
		super(errCode);
	}

	public BusinessException(String errCode, String errMsg) {
		super(errCode, errMsg);
	}

	public BusinessException(String errCode, String[] args) {
		super(errCode, args);
	}
}
