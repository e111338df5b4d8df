/*
 * Contract for proxies that claim URIs through isRouted and forward them through exec.
 */
package com.fensavik.httpproxy;

import com.fensavik.core.exception.CommException;

public interface HttpRoteProxyInf {
	public boolean isRouted(String uri);
	public ProxyRetunTransInfo exec(ProxySendTransInfo sendinfo) throws CommException;
}
