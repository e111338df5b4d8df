/*
 * Checks that the transaction server forwards "/route/" requests through the proxy set on the
 * httpTransService bean. A second HttpServer on its own free port serves as the target, sharing
 * this JVM's Spring context. Each test installs a plain, async or SSL proxy, and the proxy that
 * was configured before the tests is put back after each one. The tests cover forwarded answers,
 * multipart forwarding, a pre-proxy that answers by itself, and the route error for a dead target.
 */
package com.fensavik.httpproxy;

import static org.junit.Assert.assertEquals;

import com.fensavik.TestServer;
import com.fensavik.core.ext.UtilTools;
import com.fensavik.httpserver.HttpServer;
import com.fensavik.httpserver.HttpTransService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpRouteProxyTest {
	/**
	 * Port of the second server that the plain and async proxies forward to.
	 */
	private static int target;
	private static HttpTransService service;
	/**
	 * Proxy held by the bean before any test; restore() reinstalls it.
	 */
	private static HttpRoteProxyInf configured;

	@BeforeClass
	public static void startTarget() throws Exception {
		TestServer.port();
		target = TestServer.freePort();
		HttpServer.start(target);
		service = (HttpTransService) UtilTools.getBean("httpTransService");
		configured = service.getHttpRouteProxy();
	}

	@After
	public void restore() {
		service.setHttpRouteProxy(configured);
	}

	private Map uriMap(String address) {
		Map map = new LinkedHashMap();
		// Maps the "/route/" prefix to a base address; the tests show that "/route/Hello" reaches
		// the target's Hello.
		map.put("/route/", address);
		return map;
	}

	private HttpRouteProxy plainProxy(int port) {
		HttpRouteProxy proxy = new HttpRouteProxy();
		proxy.setUriMap(uriMap("http://127.0.0.1:" + port + "/"));
		service.setHttpRouteProxy(proxy);
		return proxy;
	}

	@Test
	public void plainProxyAnswersWithTheTargetsAnswer() throws Exception {
		// Installs a proxy that forwards to the target server and returns the target's answer.
		plainProxy(target);
		assertEquals("Hello, Tom", TestServer.getMap("/route/Hello?name=Tom").get("greeting"));
	}

	@Test
	public void asyncProxyAnswersWithTheTargetsAnswer() throws Exception {
		HttpAyncRouteProxy proxy = new HttpAyncRouteProxy();
		proxy.setUriMap(uriMap("http://127.0.0.1:" + target + "/"));
		service.setHttpRouteProxy(proxy);
		assertEquals("Hello, Ann", TestServer.postJson("/route/Hello", "{\"name\":\"Ann\"}").get("greeting"));
	}

	@Test
	public void sslProxySendsTheClientCertificate() throws Exception {
		HttpSslRouteProxy proxy = new HttpSslRouteProxy();
		// 请求只匹配后一个映射
		Map map = new LinkedHashMap();
		map.put("/other/", "https://localhost:1/");
		// The "/other/" entry comes first and is never matched, so the request must reach the echo
		// server through the later entry.
		map.putAll(uriMap("https://localhost:" + TestServer.httpsEchoPort() + "/"));
		proxy.setUriMap(map);
		proxy.setJksStoreClassPath("ssl/trust.jks");
		proxy.setJksPassWord("changeit");
		proxy.setP12ClassPath("ssl/client.p12");
		proxy.setP12PassWord("changeit");
		service.setHttpRouteProxy(proxy);
		// The echo server returns the forwarded request fields, so name Tom comes back.
		assertEquals("Tom", TestServer.getMap("/route/Hello?name=Tom").get("name"));
	}

	@Test
	public void uploadIsForwardedAsMultipartAndItsTemporaryFileRemoved() throws Exception {
		plainProxy(target);
		// A random file name lets the count below find only the files saved by this upload.
		String fileName = UtilTools.getUUid() + ".txt";
		HttpPost post = new HttpPost(TestServer.url("/route/Hello"));
		post.setEntity(MultipartEntityBuilder.create().addTextBody("name", "Up")
				.addBinaryBody("file", "routed".getBytes(), ContentType.TEXT_PLAIN, fileName).build());
		Map map = UtilTools.json2Map(TestServer.call(post));
		// "received.file" is the path where the target saved the forwarded upload.
		String path = (String) ((Map) map.get("received")).get("file");
		assertEquals("routed", FileUtils.readFileToString(new File(path), "UTF-8"));
		int saved = 0;
		for (String name : new File(path).getParentFile().list()) {
			if (name.endsWith(fileName)) {
				saved++;
			}
		}
		// Exactly one saved file with this name remains in the upload directory.
		assertEquals(1, saved);
	}

	@Test
	public void preProxyAnswerCutsTheCallShort() throws Exception {
		// The port has nothing listening, so this answer must come from the pre-proxy alone.
		HttpRouteProxy proxy = plainProxy(TestServer.freePort());
		proxy.setPreHttpRouteProxy(new ProxyInterface() {
			public ProxyRetunTransInfo exec(ProxySendTransInfo sendinfo) {
				ProxyRetunTransInfo info = new ProxyRetunTransInfo();
				info.setHeadMap(new LinkedHashMap());
				info.setTransBytes("{\"pre\":\"yes\"}".getBytes());
				return info;
			}
		});
		assertEquals("yes", TestServer.getMap("/route/Hello?name=Tom").get("pre"));
	}

	@Test
	public void deadTargetAnswersRouteError() throws Exception {
		plainProxy(TestServer.freePort());
		// Nothing listens on the target, so forwarding fails with EB0000006 and a message naming
		// the path.
		Map map = TestServer.getMap("/route/Hello?name=Tom");
		assertEquals("EB0000006", map.get("returnCode"));
		assertEquals("路由[/route/Hello]失败", map.get("returnMsg"));
	}
}
