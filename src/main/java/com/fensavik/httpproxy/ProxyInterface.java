/*
 * One proxy step; callers here treat a null result as not handled.
 */
package com.fensavik.httpproxy;

import com.fensavik.core.exception.CommException;

public interface ProxyInterface {
	public abstract ProxyRetunTransInfo exec(ProxySendTransInfo sendinfo)
			throws CommException;
}
