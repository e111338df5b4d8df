package com.fensavik.httpclient;

import com.fensavik.core.Transmitter;
import com.fensavik.core.exception.CommException;
import com.fensavik.core.ext.UtilTools;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpTransmitter implements Transmitter {

	private String host = "127.0.0.1";
	private int port = 8080;
	private String uri = "/TransServlet";
	private ClientTransmeter clientTransmeter;
	/**
	 * When true, HttpSslClient.exec drops the transaction code from the body, leaving it to the
	 * URL, and restores it in the reply map.
	 */
	private boolean code2uri = false;
	private String clienthttpHead = null;
	private String serverhttpHead = null;
	public String transType = "json"; // json or xml
	/**
	 * Name of the map key that holds the transaction code, not the code itself.
	 */
	private String transCode = null;
	private List<String> clienthttpHeadList = new LinkedList<String>();
	private List<String> serverhttpHeadList = new LinkedList<String>();

	public List<String> getClienthttpHeadList() {
		return clienthttpHeadList;
	}

	public List<String> getServerhttpHeadList() {
		return serverhttpHeadList;
	}



	@Override
	public Object doPostData(Object obj) throws CommException {
		// obj must be a Map, otherwise the cast throws ClassCastException; clientTransmeter must
		// be set first.
		return clientTransmeter.exec(this, (Map) obj);
	}



	public boolean isCode2uri() {
		return code2uri;
	}

	public void setCode2uri(boolean code2uri) {
		this.code2uri = code2uri;
	}

	public String getClienthttpHead() {
		return clienthttpHead;
	}

	/**
	 * Splits a comma list into trimmed names appended to clienthttpHeadList; for example "X-A,
	 * X-B" adds X-A and X-B. Each call appends, so setting it twice keeps the earlier names. A
	 * null or blank value leaves the list unchanged but is still stored.
	 */
	public void setClienthttpHead(String clienthttpHead) {
		if (UtilTools.isNotNullAndBlank(clienthttpHead)) {
			String[] clientheads = clienthttpHead.split(",");
			if (clientheads != null)
				for (int i = 0; i < clientheads.length; i++) {
					clienthttpHeadList.add(clientheads[i].trim());
				}
		}
		this.clienthttpHead = clienthttpHead;
	}

	public String getServerhttpHead() {
		return serverhttpHead;
	}

	/**
	 * Same parsing as setClienthttpHead, feeding serverhttpHeadList.
	 */
	public void setServerhttpHead(String serverhttpHead) {
		if (UtilTools.isNotNullAndBlank(serverhttpHead)) {
			String[] servertheads = serverhttpHead.split(",");
			if (servertheads != null)
				for (int i = 0; i < servertheads.length; i++) {
					serverhttpHeadList.add(servertheads[i].trim());
				}
		}
		this.serverhttpHead = serverhttpHead;
	}

	public String getTransCode() {
		return transCode;
	}

	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public ClientTransmeter getClientTransmeter() {
		return clientTransmeter;
	}

	public void setClientTransmeter(ClientTransmeter clientTransmeter) {
		this.clientTransmeter = clientTransmeter;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

}
