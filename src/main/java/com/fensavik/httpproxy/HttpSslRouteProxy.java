/*
 * Sends requests as HTTPS POSTs to back ends picked by rewriting their URI through uriMap, with an
 * SSL socket factory built from the key store settings. exec first calls init, which builds a
 * Scheme once per instance under a lock the whole class shares. It then lets an optional chained
 * ProxyInterface answer, sends the post on a fresh client that is closed afterwards, and returns
 * the response bytes and headers. Errors become a CommException with the path, and upload files
 * are deleted on every exit. The key store setters must be called before the first exec.
 */
package com.fensavik.httpproxy;

import com.fensavik.core.exception.BaseException;
import com.fensavik.core.exception.CommException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.UtilTools;
import com.fensavik.httpclient.AbstractHttpClient;
import com.fensavik.httpclient.HttpClientSSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpSslRouteProxy extends AbstractHttpClient implements
		HttpRoteProxyInf {
	private final static Logger logger = Logger
			.getLogger(HttpSslRouteProxy.class);
	private static String contentType = "application/text; charset=UTF-8";
	private static final String SCHEME_HTTPS = "https";
	private ProxyInterface preHttpRouteProxy;
	public Map<String, String> uriMap = new LinkedHashMap<String, String>();// key:请求服务的ip，value：代理服务ip
	public static PoolingHttpClientConnectionManager connMgr;
	static {
		connMgr = new PoolingHttpClientConnectionManager();
		// 最大连接数与单个路由的最大并发个数
		connMgr.setMaxTotal(maxTotal);
		connMgr.setDefaultMaxPerRoute(maxPerRoute);
		// 关闭过期连接
		connMgr.closeIdleConnections(keepAlive, TimeUnit.MILLISECONDS);
	}
	private Scheme sch = null;
	/**
	 * Static, so instances building their schemes at the same time wait on each other even though
	 * each builds its own.
	 */
	public static Object lock = new Object();
	private String jksStoreClassPath;
	private String jksPassWord;
	private String p12ClassPath;
	private String p12PassWord;
	/**
	 * Read only by the first init, so a change after the first exec has no effect on this
	 * instance.
	 */
	private int httpsport = 443;

	/**
	 * The outer null test skips locking once the scheme exists, and the inner one stops a second
	 * build by a thread that waited on the lock. exec uses only the socket factory held in the
	 * Scheme.
	 */
	private void init(int httpsport) {
		if (sch == null) {
			synchronized (lock) {
				if (sch == null) {
					HttpClientSSLSocketFactory sslSocketFactory = new HttpClientSSLSocketFactory(
							jksStoreClassPath, jksPassWord, p12ClassPath,
							p12PassWord);
					SSLSocketFactory socketFactory = sslSocketFactory
							.getSocketFactory();
					sch = new Scheme(SCHEME_HTTPS, httpsport, socketFactory);
				}
			}
		}
	}

	public Map getUriMap() {
		return uriMap;
	}

	public void setUriMap(Map uriMap) {
		this.uriMap = uriMap;
	}

	/**
	 * Prefix match only, while getUrl accepts the key at any position.
	 */
	public boolean isRouted(String uri) {
		Set<Map.Entry<String, String>> set = uriMap.entrySet();
		for (Map.Entry<String, String> entry : set) {
			String key = entry.getKey();
			if (uri.startsWith(key)) {
				return true;
			}
		}
		return false;
	}

	private String getUrl(String url) {
		String uri = url;
		Set<Map.Entry<String, String>> set = uriMap.entrySet();
		for (Map.Entry<String, String> entry : set) {
			String key = entry.getKey();
			String value = entry.getValue();
			int index = uri.indexOf(key);
			if (index >= 0) {
				uri = value + uri.substring(index + key.length());
				return uri;
			}
		}
		return null;
	}

	/**
	 * A repeated header name keeps only its last value.
	 */
	private Map getHttpHead(HttpResponse response) {
		Map map = new LinkedHashMap();
		Header[] headers = response.getAllHeaders();
		if (headers != null && headers.length > 0) {
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				map.put(header.getName(), header.getValue());
			}
		}
		return map;
	}

	/**
	 * Caller headers go in first through String.valueOf, so null becomes "null"; Accept and
	 * Cache-Control are then set and replace caller values of those names.
	 */
	private void setHttpHead(Map map, HttpPost httppost) {
		if (map != null) {
			Set<Map.Entry> set = map.entrySet();
			for (Map.Entry entry : set) {
				String key = String.valueOf(entry.getKey());
				String value = String.valueOf(entry.getValue());
				httppost.addHeader(key, value);
			}
		}
		httppost.setHeader("Accept", contentType);
		httppost.setHeader("Cache-Control", "no-cache");
	}

	public ProxyRetunTransInfo exec(ProxySendTransInfo sendinfo)
			throws CommException {
		// Must run before the client is built below, which reads the scheme's socket factory.
		init(httpsport);
		ProxyRetunTransInfo retInfo = new ProxyRetunTransInfo();

		HttpPost httppost = null;
		CloseableHttpClient singlehttpclient = null;
		CloseableHttpResponse response = null;
		try {
			// A non-null chained answer returns at once with no HTTP call, though the finally
			// block still deletes upload files.
			if (preHttpRouteProxy != null) {
				ProxyRetunTransInfo preRetInfo = preHttpRouteProxy
						.exec(sendinfo);
				if (preRetInfo != null)
					return preRetInfo;
			}
			String url = getUrl(sendinfo.getUri());// 得到URL
			httppost = new HttpPost(url);
			httppost.setConfig(this.requestConfig);

			// 塞交易自己的HEAD ,并发时有可能不同
			setHttpHead(sendinfo.getHeadMap(), httppost);
			// 如果有文件上传
			if (sendinfo.getUploadMap() != null) {

				// 设置要上传的文件
				HttpEntity httpEntity = getMultipartEntity(
						(Map) sendinfo.getTransObj(), sendinfo.getUploadMap());
				httppost.setEntity(httpEntity);
			} else {
				Object obj = sendinfo.getTransObj();
				if (obj != null) {
					// A Map becomes JSON, then XML when isxml is set. Strings use the platform
					// default charset, and other types send no body.
					if (obj instanceof Map) {
						// 塞值
						String sendStr = UtilTools.map2Json((Map) obj);
						// 采用XML发送
						if (sendinfo.isIsxml()) {
							sendStr = UtilTools.json2xml(sendStr);
						}
						httppost.setEntity(new ByteArrayEntity(sendStr
								.getBytes()));
					} else if (obj instanceof String) {
						httppost.setEntity(new ByteArrayEntity(((String) obj)
								.getBytes()));
					} else if (obj instanceof byte[]) {
						httppost.setEntity(new ByteArrayEntity((byte[]) obj));
					}
				}
			}

			ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {
				public long getKeepAliveDuration(HttpResponse response,
						HttpContext context) {
					// 连接保持时间
					return keepAlive;
				}

			};

			// 发送交易;
			singlehttpclient = HttpClients
					.custom()
					.setKeepAliveStrategy(myStrategy)
					.setSSLSocketFactory((SSLSocketFactory) sch.getSchemeSocketFactory())
					.setDefaultRequestConfig(this.requestConfig).build();
			response = singlehttpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				byte[] retbytes = EntityUtils.toByteArray(entity);
				EntityUtils.consume(entity);// 关闭流

				// A body under 1024 bytes that holds the 404 page title after its first character
				// is thrown, turning a not-found page into a route error.
				if (retbytes.length < 1024) {
					String retStr = new String(retbytes);
					int index = retStr.indexOf("<title>404 Not Found</title>");
					if (index > 0) {// 404错误
						throw new Exception("\r\n" + retStr);
					}
				}
				retInfo.setTransBytes(retbytes);
			}

			// Set even when there is no entity, in which case transBytes stays null.
			retInfo.setHeadMap(getHttpHead(response));
		} catch (Exception e) {
			logger.error("exec(HttpTransmitter, Map)", e);
			String errCode = ExceptionHelp.ROUTEERROR;
			if (e instanceof BaseException) {
				BaseException be = (BaseException) e;
				errCode = be.getErrCode();
			}
			String[] args = new String[1];
			// The reported path drops any query, so "/svc/q?a=1" becomes "/svc/q".
			int index = sendinfo.getUri().indexOf("?");
			if (index > 0) {
				args[0] = sendinfo.getUri().substring(0, index);// 地址里有参数要去掉
			} else {
				args[0] = sendinfo.getUri();
			}
			throw new CommException(errCode, args);
		} finally {
			// Object[] values are read as arrays of path strings and other values through
			// String.valueOf, skipping blank or missing paths.
			if (sendinfo.getUploadMap() != null) {
				Set<Map.Entry> set = sendinfo.getUploadMap().entrySet();
				for (Map.Entry entry : set) {
					Object values = entry.getValue();
					if (values == null)
						continue;
					if (values instanceof Object[]) {
						Object[] files = (Object[]) values;
						for (int i = 0; i < files.length; i++) {
							String fileName = (String) files[i];
							if (!UtilTools.isNotNullAndBlank(fileName))
								continue;
							File file = new File(fileName);
							if (!file.exists())
								continue;
							file.delete();
						}
					} else {
						String fileName = String.valueOf(entry.getValue());
						if (!UtilTools.isNotNullAndBlank(fileName))
							continue;
						File file = new File(fileName);
						if (!file.exists())
							continue;
						file.delete();
					}
				}
			}

			if (response != null)
				try {
					response.close();
				} catch (IOException e) {
				}
			// Closed after the response, which ends this per-call client and its connections.
			if (singlehttpclient != null)
				try {
					singlehttpclient.close();
				} catch (IOException e) {
				}
			// 释放资源
			if (httppost != null) {
				httppost.releaseConnection();
			}
		}
		return retInfo;
	}

	public ProxyInterface getPreHttpRouteProxy() {
		return preHttpRouteProxy;
	}

	public void setPreHttpRouteProxy(ProxyInterface preHttpRouteProxy) {
		this.preHttpRouteProxy = preHttpRouteProxy;
	}

	/**
	 * Key store settings are read only when init first builds the scheme.
	 */
	public void setJksStoreClassPath(String jksStoreClassPath) {
		this.jksStoreClassPath = jksStoreClassPath;
	}

	public void setJksPassWord(String jksPassWord) {
		this.jksPassWord = jksPassWord;
	}

	public void setP12ClassPath(String p12ClassPath) {
		this.p12ClassPath = p12ClassPath;
	}

	public void setP12PassWord(String p12PassWord) {
		this.p12PassWord = p12PassWord;
	}

	public void setHttpsport(int httpsport) {
		this.httpsport = httpsport;
	}

}
