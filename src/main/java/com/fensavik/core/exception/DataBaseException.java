/*
 * Database-category subtype of BaseException, built from an error code plus an optional message or
 * message arguments.
 */
package com.fensavik.core.exception;

public class DataBaseException extends BaseException {

	private static final long serialVersionUID = 4197496607195755918L;

	public DataBaseException(String errCode) {
		super(errCode);
	}

	public DataBaseException(String errCode, String errMsg) {
		super(errCode, errMsg);
	}

	public DataBaseException(String errCode, String[] args) {
		super(errCode, args);
	}
}
