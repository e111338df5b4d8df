/*
 * Holds the connection settings shared by the blocking and async HTTP clients, plus the helpers
 * they call around each POST. A static block runs once, when the class is first initialized. It
 * reads timeouts and pool sizes from the default ini file, then builds the shared RequestConfig.
 * Subclass static blocks run after it, so they see the final values. setHttpHead moves chosen
 * request-map fields into headers, getHttpHead copies chosen response headers into a result map,
 * getUrl and getHttpsUrl assemble the target address, and getMultipartEntity turns parameters and
 * file paths into a multipart body.
 */
package com.fensavik.httpclient;

import com.fensavik.core.IniFileReader;
import com.fensavik.core.ext.UtilTools;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.nio.reactor.ConnectingIOReactor;

public class AbstractHttpClient {

	/**
	 * Built once in the static block; both subclasses set it on each HttpPost and on their client
	 * builders.
	 */
	public static RequestConfig requestConfig;
	/**
	 * Assigned in HttpAsyncClient's static block, where it backs the async connection pool.
	 */
	public static ConnectingIOReactor ioReactor;
	public static int connectionTimeOut = 30000;//默认连接超时时间 毫秒
    public static int socketTimeOut = 60000; //默认读取请求返回超时时间 毫秒
	public static int maxPerRoute = 100; //每个路由的最大连接数
	public static int maxTotal = 200;//最大连接数
	/**
	 * Used as milliseconds both by the subclasses' keep-alive strategies and by their
	 * closeIdleConnections calls.
	 */
	public static int keepAlive = 0;//清理空闲的链接
	/**
	 * Sent as the Accept header by setHttpHead.
	 */
	private static String contentType;
	static{
		// Each key is read with the current field value passed alongside it as the fallback, so
		// the initializer values above apply when a key is absent.
		IniFileReader ini = new IniFileReader(IniFileReader.getConfigPath(IniFileReader.defaultConfig));
		connectionTimeOut = ini.getIntValue("httpclient.connectionTimeOut",connectionTimeOut);//默认连接超时时间 毫秒
		socketTimeOut = ini.getIntValue("httpclient.socketTimeOut",socketTimeOut); //默认读取请求返回超时时间 毫秒
		maxPerRoute =ini.getIntValue("httpclient.maxPerRoute",maxPerRoute); //每个路由的最大连接数
		maxTotal = ini.getIntValue("httpclient.maxTotal",maxTotal);//最大连接数
		keepAlive = ini.getIntValue("httpclient.keepAlive",keepAlive);//清理空闲的链接
		
		// connectionTimeOut is used twice: for the TCP connect and for leasing a connection from
		// the pool.
		requestConfig = RequestConfig.custom()
			    .setConnectTimeout(connectionTimeOut)//设置连接超时时间，单位毫秒。
			    .setSocketTimeout(socketTimeOut)//请求获取数据的超时时间(即响应时间)，单位毫秒。 如果访问一个接口，多少时间内无法返回数据，就直接放弃此次调用。
			    .setConnectionRequestTimeout(connectionTimeOut)//设置从connect Manager获取Connection 超时时间，单位毫秒。
			    .build();
		contentType = "application/text; charset=UTF-8"; 
	}
	
	/**
	 * 设置http头部
	 * @param httpTransmitter
	 * @param map
	 * @param httppost
	 */
	public static void setHttpHead(HttpTransmitter httpTransmitter, Map map, HttpPost httppost) {
		//http 请求报文的头部
		List<String> list = httpTransmitter.getClienthttpHeadList();
		// Each configured client header name present in the map with a non-null value becomes a
		// header and is removed from the map. Because of this, callers that serialize the map
		// afterwards, as exec does, don't also send it in the body. Callers must pass a map they
		// are willing to have changed.
		for(int i = 0 ; i < list.size(); i++){
			String key = list.get(i);
			Object tmp = map.get(key);
			if(tmp!=null){
				String value = String.valueOf(tmp);
				httppost.addHeader(key, value);
				map.remove(key);
			}
		}
		// These run after the loop, so they replace any Accept or Cache-Control value the loop
		// added from the map.
		httppost.setHeader("Accept", contentType); 
		 httppost.setHeader("Cache-Control", "no-cache");
	}
	
	/**
	 * 获取http返回的头部
	 * @param httpTransmitter
	 * @param getReponse
	 * @param retMap
	 */
	public static void getHttpHead(HttpTransmitter httpTransmitter, HttpResponse getReponse, Map retMap) {
		// If the server repeats a header name, the later value wins. Lookups below are
		// case-sensitive, so configured names must match the server's spelling exactly.
		Map<String,String> map = new LinkedHashMap<String,String>();
		Header[] headers = getReponse.getAllHeaders();
		for (int i=0;i<headers.length;i++) {
			Header header = headers[i];
			map.put(header.getName(), header.getValue());
		}
		
		List<String> list = httpTransmitter.getServerhttpHeadList();
		for(int j = 0 ; j < list.size(); j++){
			String key = list.get(j);
			String value = map.get(key);
			// Blank or absent headers are skipped, so a configured header the server did not send
			// never appears in retMap.
			if(UtilTools.isNotNullAndBlank(value))
				retMap.put(key, value);
		}
	}
	
	/**
	 * 获取https协议路径
	 * @param httpTransmitter
	 * @param code
	 * @return
	 */
	public static String getHttpsUrl(HttpTransmitter httpTransmitter,String code) {
		StringBuilder sb = new StringBuilder();
		if (httpTransmitter.getHost().startsWith("https")) {
			sb.append(httpTransmitter.getHost());
		} else {
			sb.append("https://");	
			sb.append(httpTransmitter.getHost());
		}
		sb.append(":");
		sb.append(String.valueOf(httpTransmitter.getPort()));
		if (httpTransmitter.getUri().startsWith("/")) {
			sb.append(httpTransmitter.getUri());
		} else {
			sb.append("/");
			sb.append(httpTransmitter.getUri());
		}
		if (httpTransmitter.isCode2uri() && code != null) {
			if (!httpTransmitter.getUri().endsWith("/")) {
				sb.append("/");
			}
			sb.append(code);
		}
		return sb.toString();
	}
	
	/**
	 * 获取http协议的路径
	 * @param httpTransmitter
	 * @param code
	 * @return
	 */
	public static String getUrl(HttpTransmitter httpTransmitter,String code) {
		StringBuilder sb = new StringBuilder(); 
		// startsWith("http") also matches a host beginning with "https", so such a host keeps its
		// own scheme here.
		if (httpTransmitter.getHost().startsWith("http")) {
			sb.append(httpTransmitter.getHost());
		} else {
			sb.append("http://");	
			sb.append(httpTransmitter.getHost());
		}
		sb.append(":");
		sb.append(String.valueOf(httpTransmitter.getPort()));
		if (httpTransmitter.getUri().startsWith("/")) {
			sb.append(httpTransmitter.getUri());
		} else {
			sb.append("/");
			sb.append(httpTransmitter.getUri());
		}
		// The slash check looks at the configured uri, not at the builder. For example, uri
		// "/svc/" with code "Q1" gives ".../svc/Q1".
		if (httpTransmitter.isCode2uri() && code != null) {
			if (!httpTransmitter.getUri().endsWith("/")) {
				sb.append("/");
			}
			sb.append(code);
		}
		return sb.toString();
	}
	
	/**
	 * 获取文件上传的http请求
	 * @param param
	 * @param files
	 * @return
	 */
	public HttpEntity getMultipartEntity(Map<String, ?> param,
			Map<String, String> files) {
		
		MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder.create();

		// A key present in both maps keeps the value from files, because files are put second.
		Map sendMap = new HashMap();
		sendMap.putAll(param);
		sendMap.putAll(files);
		
		for (Iterator<Map.Entry<String, Object>> it = sendMap.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			String key = String.valueOf(entry.getKey());
			
			Object values = entry.getValue();
			// A null value still produces a part, sent as empty UTF-8 text.
			if (values == null) {
				mpEntityBuilder.addTextBody(key, "", ContentType.TEXT_PLAIN.withCharset("UTF-8"));
				continue;
			} else if (values instanceof Object[]) {
				Object[] files1 = (Object[]) values;
				for (int i = 0; i < files1.length; i++) {
					Object obj = files1[i];
					if (obj == null || obj.equals("")) {
						mpEntityBuilder.addTextBody(key, "", ContentType.TEXT_PLAIN.withCharset("UTF-8"));
						continue;
					}
					String fileName = (String)obj;
					// A non-blank string naming an existing file is sent as a binary part. Any
					// other string is sent as text, so a mistyped path goes out as plain text
					// instead of failing.
					if (UtilTools.isNotNullAndBlank(fileName)) {
						File file = new File(fileName);
						if (file.exists()) {
							mpEntityBuilder.addBinaryBody(key, file);
						} else {
							mpEntityBuilder.addTextBody(key, fileName, ContentType.TEXT_PLAIN.withCharset("UTF-8"));	
						}
					} else {
						mpEntityBuilder.addTextBody(key, fileName, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
					}
				}
			} else {
				// Non-array values, including ordinary parameters, take the same file check. A
				// text parameter that matches an existing file path is therefore uploaded as that
				// file.
				String fileName = String.valueOf(entry.getValue());
				if (UtilTools.isNotNullAndBlank(fileName)) {
					File file = new File(fileName);
					if (file.exists()) {
						mpEntityBuilder.addBinaryBody(key, file);
					} else {
						mpEntityBuilder.addTextBody(key, fileName, ContentType.TEXT_PLAIN.withCharset("UTF-8"));	
					}
				} else {
					mpEntityBuilder.addTextBody(key, fileName, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
				}
			}
		}
		
		HttpEntity http = mpEntityBuilder.build();
		return http;
	}
}
