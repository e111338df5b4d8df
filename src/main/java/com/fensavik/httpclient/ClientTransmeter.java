/*
 * Contract both clients implement: a map-based exchange through exec and a raw byte POST.
 */
package com.fensavik.httpclient;

import com.fensavik.core.exception.CommException;

import java.util.Map;

/**
 * @filename ClientTransmeter
 */
public interface ClientTransmeter {
	
	Map exec(HttpTransmitter httpTransmitter,Map map) throws CommException;
	byte[] post(String url, byte[] sendByte) throws CommException;
}
