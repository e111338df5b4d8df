/*
 * Drives HttpTransmitter with each ClientTransmeter. The plain and async clients call the shared
 * server's Hello in JSON and XML. The SSL client talks to the HTTPS echo server with a client
 * certificate. A missing transaction code or a dead port must raise CommException with code
 * EB0000005.
 */
package com.fensavik.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensavik.TestServer;
import com.fensavik.core.exception.CommException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpTransmitterTest {

	/**
	 * The map's "transCode" entry picks the path, since the answers show requests reaching Hello.
	 * The "token" entry is sent as a header, and the echoed "Token" header comes back into the
	 * answer map.
	 */
	private Map send(ClientTransmeter client, String type, String host, int port, Map map) throws Exception {
		HttpTransmitter transmitter = new HttpTransmitter();
		transmitter.setHost(host);
		transmitter.setPort(port);
		transmitter.setUri("/");
		transmitter.setTransCode("transCode");
		transmitter.setCode2uri(true);
		transmitter.setTransType(type);
		transmitter.setClienthttpHead("token");
		transmitter.setServerhttpHead("Token");
		transmitter.setClientTransmeter(client);
		return (Map) transmitter.doPostData(map);
	}

	private Map hello() {
		Map map = new LinkedHashMap();
		map.put("transCode", "Hello");
		map.put("name", "Tom");
		return map;
	}

	private void callsHelloInJsonAndXml(ClientTransmeter client) throws Exception {
		for (String type : new String[] { "json", "xml" }) {
			Map map = send(client, type, "127.0.0.1", TestServer.port(), hello());
			assertEquals("Hello, Tom", map.get("greeting"));
			// The answer map carries transCode "Hello".
			assertEquals("Hello", map.get("transCode"));
		}
		// Calls client.post directly, without the transmitter, and expects the raw JSON answer to
		// start with the greeting.
		String raw = new String(client.post(TestServer.url("/Hello"), "{\"name\":\"Tom\"}".getBytes()), "UTF-8");
		assertTrue(raw, raw.startsWith("{\"greeting\":\"Hello, Tom\""));
	}

	private void failsWithSyscommError(ClientTransmeter client) throws Exception {
		Map noCode = hello();
		noCode.remove("transCode");
		int deadPort = TestServer.freePort();
		Map[] maps = { noCode, hello() };
		for (Map map : maps) {
			try {
				// noCode goes to the live server but lacks transCode, and hello() goes to a free
				// port with nothing listening; both must fail with EB0000005.
				send(client, "json", "127.0.0.1", map == noCode ? TestServer.port() : deadPort, map);
				fail();
			} catch (CommException e) {
				assertEquals("EB0000005", e.getErrCode());
			}
		}
	}

	@Test
	public void httpClientCallsTheServer() throws Exception {
		callsHelloInJsonAndXml(new HttpClient());
	}

	@Test
	public void httpAsyncClientCallsTheServer() throws Exception {
		callsHelloInJsonAndXml(new HttpAsyncClient());
	}

	@Test
	public void sslClientSendsTheClientCertificateAndHeaderLists() throws Exception {
		HttpSslClient client = new HttpSslClient();
		client.setJksStoreClassPath("ssl/trust.jks");
		client.setJksPassWord("changeit");
		client.setP12ClassPath("ssl/client.p12");
		client.setP12PassWord("changeit");
		int port = TestServer.httpsEchoPort();
		Map map = hello();
		map.put("token", "t1");
		map = send(client, "json", "localhost", port, map);
		assertEquals("Tom", map.get("name"));
		// The echo server sends back the "token" header, and it lands in the map under "Token",
		// the server header name set in send.
		assertEquals("t1", map.get("Token"));
		assertEquals("Hello", map.get("transCode"));
		// The echo server answers every path, so the raw bytes come back unchanged from "/echo".
		assertEquals("raw", new String(client.post("https://localhost:" + port + "/echo", "raw".getBytes()), "UTF-8"));
	}

	@Test
	public void missingTransCodeAndDeadHostThrowSyscommError() throws Exception {
		failsWithSyscommError(new HttpClient());
		failsWithSyscommError(new HttpAsyncClient());
	}
}
