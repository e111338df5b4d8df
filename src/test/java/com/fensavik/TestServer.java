/*
 * Shared test fixture. port() lazily starts one transaction server per JVM on a free port and runs
 * sql/person.sql against the dataSource bean. httpsEchoPort() lazily starts a separate HTTPS echo
 * server that demands client certificates. The URL and request helpers all go through port(), so
 * any test that sends a request boots the server first. Requests go through one shared
 * CloseableHttpClient, and answers come back as UTF-8 strings or parsed into Maps.
 */
package com.fensavik;

import com.fensavik.core.ext.UtilTools;
import com.fensavik.httpserver.HttpServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 测试用：在本JVM的空闲端口上启动一次服务，并建好示例表
 */
public class TestServer {
	/**
	 * Zero means the server is not started yet.
	 */
	private static int port;
	private static int httpsPort;
	/**
	 * Every helper sends through this one client, so connections can be reused across calls.
	 */
	private static CloseableHttpClient client = HttpClients.createDefault();

	/**
	 * synchronized so that concurrent first calls start only one server.
	 */
	public static synchronized int port() throws Exception {
		if (port == 0) {
			int p = freePort();
			HttpServer.start(p);
			// The field is assigned only after start returns, so a failed start leaves it 0 and
			// the next call tries again with a new port.
			port = p;
			InputStream in = TestServer.class.getClassLoader().getResourceAsStream("sql/person.sql");
			execute(IOUtils.toString(in, "UTF-8"));
		}
		return port;
	}

	public static void execute(String sql) throws Exception {
		Connection conn = ((DataSource) UtilTools.getBean("dataSource")).getConnection();
		conn.createStatement().execute(sql);
		conn.close();
	}

	/**
	 * Loads a keystore of the given type from a classpath resource, using the test password.
	 */
	private static KeyStore keyStore(String type, String name) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		store.load(TestServer.class.getClassLoader().getResourceAsStream(name), "changeit".toCharArray());
		return store;
	}

	/**
	 * 要求客户端证书的HTTPS服务：原样返回请求内容与token头
	 */
	public static synchronized int httpsEchoPort() throws Exception {
		if (httpsPort == 0) {
			// The key managers present the server certificate from server.p12, and the trust
			// managers built from trust.jks decide which client certificates are accepted.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore("PKCS12", "ssl/server.p12"), "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore("JKS", "ssl/trust.jks"));
			final SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// Port 0 lets the OS pick a free port, which is read back after start; backlog 0 means
			// the system default.
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
				public void configure(HttpsParameters params) {
					SSLParameters parameters = ssl.getDefaultSSLParameters();
					// With client auth required, a client without a certificate trusted by
					// trust.jks fails the handshake.
					parameters.setNeedClientAuth(true);
					params.setSSLParameters(parameters);
				}
			});
			// The "/" context matches every path, so any request body is echoed back with status
			// 200.
			server.createContext("/", exchange -> {
				byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
				// 响应头名称由HttpServer规范为Token
				if (exchange.getRequestHeaders().getFirst("token") != null) {
					exchange.getResponseHeaders().set("token", exchange.getRequestHeaders().getFirst("token"));
				}
				// The exact byte count is sent as the length; in this API a length of 0 selects
				// chunked encoding, which still sends no bytes for an empty body.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			httpsPort = server.getAddress().getPort();
		}
		return httpsPort;
	}

	/**
	 * Binds to port 0 to get an OS-chosen free port, then releases it. Tests use the result either
	 * as a port to start a server on or as a port with nothing listening.
	 */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int p = socket.getLocalPort();
		socket.close();
		return p;
	}

	/**
	 * Goes through port(), so building any URL also starts the shared server.
	 */
	public static String url(String path) throws Exception {
		return "http://127.0.0.1:" + port() + path;
	}

	public static String call(HttpUriRequest request) throws Exception {
		return EntityUtils.toString(client.execute(request).getEntity(), "UTF-8");
	}

	public static String get(String path) throws Exception {
		return call(new HttpGet(url(path)));
	}

	public static String post(String path, String body, ContentType type) throws Exception {
		HttpPost post = new HttpPost(url(path));
		post.setEntity(new StringEntity(body, type));
		return call(post);
	}

	public static Map getMap(String path) throws Exception {
		return UtilTools.json2Map(get(path));
	}

	public static Map postJson(String path, String json) throws Exception {
		return UtilTools.json2Map(post(path, json, ContentType.APPLICATION_JSON));
	}
}
