package com.fensavik;

import com.fensavik.core.ext.UtilTools;
import com.fensavik.httpserver.HttpServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Map;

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
	private static int port;
	private static CloseableHttpClient client = HttpClients.createDefault();

	public static synchronized int port() throws Exception {
		if (port == 0) {
			int p = freePort();
			HttpServer.start(p);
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

	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int p = socket.getLocalPort();
		socket.close();
		return p;
	}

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
