/*
 * Communication-category subtype of BaseException, built from an error code plus an optional
 * message or message arguments.
 */
package com.fensavik.core.exception;

public class CommException extends BaseException {

	private static final long serialVersionUID = 4197496607195755918L;

	public CommException(String errCode) {
		super(errCode);
	}

	public CommException(String errCode, String errMsg) {
		super(errCode, errMsg);
	}

	public CommException(String errCode, String[] args) {
		super(errCode, args);
	}
}
