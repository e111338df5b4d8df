/*
 * Forwards proxied requests to backend URLs chosen by URI prefix, using one asynchronous Apache
 * client that all instances share and that starts in the static block. exec first lets an optional
 * pre-proxy answer. Otherwise it rewrites the URI through uriMap, copies the request headers,
 * attaches a multipart, JSON/XML, string or byte body, and waits on the Future for the reply. The
 * reply body and all response headers go into a ProxyRetunTransInfo, and failures become a
 * CommException keyed by the URI without its query string. Files named in the upload map are
 * deleted afterwards whatever the outcome.
 */
package com.fensavik.httpproxy;

import com.fensavik.core.exception.BaseException;
import com.fensavik.core.exception.CommException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.UtilTools;
import com.fensavik.httpclient.AbstractHttpClient;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpAyncRouteProxy extends AbstractHttpClient implements HttpRoteProxyInf {
	private final static Logger logger = Logger.getLogger(HttpAyncRouteProxy.class);
	private static String contentType = "application/text; charset=UTF-8";
	private ProxyInterface preHttpRouteProxy;
	/**
	 * Maps URI prefixes to target bases; the map's iteration order decides which entry wins when
	 * several match.
	 */
	public Map<String, String> uriMap = new LinkedHashMap<String, String>();
	public static PoolingNHttpClientConnectionManager connMgr;
	private static CloseableHttpAsyncClient httpclient;
	static {
		try {
			ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {
				public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
					return keepAlive;
				}
			};
			ioReactor = new DefaultConnectingIOReactor();
			connMgr = new PoolingNHttpClientConnectionManager(ioReactor);
			connMgr.setMaxTotal(maxTotal);
			connMgr.setDefaultMaxPerRoute(maxPerRoute);
			connMgr.closeIdleConnections(keepAlive, TimeUnit.MILLISECONDS);
			httpclient = HttpAsyncClients.custom().setKeepAliveStrategy(myStrategy).setConnectionManager(connMgr)
					.setDefaultRequestConfig(requestConfig).build();
            httpclient.start();// 启动方法一定要这样写，否则不能够异步调用
		} catch (IOReactorException e) {
			logger.error(e);
		}
	}

	public Map getUriMap() {
		return uriMap;
	}

	public void setUriMap(Map uriMap) {
		this.uriMap = uriMap;
	}

	@Override
	public boolean isRouted(String uri) {
		for (Map.Entry<String, String> entry : uriMap.entrySet()) {
			String key = entry.getKey();
			if (uri.startsWith(key)) {
				return true;
			}
		}
		return false;
	}

	private String getUrl(String url) {
		String uri = url;
		for (Iterator it = uriMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			int index = uri.indexOf(key);
			if (index >= 0) {
				uri = value + uri.substring(index + key.length());
				return uri;
			}
		}
		return null;
	}

	/**
	 * When a header name repeats, later values overwrite earlier ones, so only the last value of
	 * each name is kept.
	 */
	private Map getHttpHead(HttpResponse response) {
		Map map = new LinkedHashMap();
		Header[] headers = response.getAllHeaders();
		if (headers != null && headers.length > 0)
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				map.put(header.getName(), header.getValue());
			}
		return map;

	}

	/**
	 * Incoming headers are added as they are with addHeader, so repeats are kept; Accept and
	 * Cache-Control are then forced with setHeader, which replaces any copies.
	 */
	private void setHttpHead(Map map, HttpPost httppost) {
		if (map != null)
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = String.valueOf(entry.getKey());
				String value = String.valueOf(entry.getValue());
				httppost.addHeader(key, value);
			}
		httppost.setHeader("Accept", contentType);
		httppost.setHeader("Cache-Control", "no-cache");
	}

	@Override
	public ProxyRetunTransInfo exec(ProxySendTransInfo sendinfo) throws CommException {
		ProxyRetunTransInfo retInfo = new ProxyRetunTransInfo();
		HttpPost httppost = null;
		HttpResponse response = null;

		try {
			// A non-null answer from the pre-proxy is returned without contacting the backend; the
			// finally block still deletes the upload files.
			if (preHttpRouteProxy != null) {
				ProxyRetunTransInfo preRetInfo = preHttpRouteProxy.exec(sendinfo);
				if (preRetInfo != null)
					return preRetInfo;
			}
			String url = getUrl(sendinfo.getUri());
			httppost = new HttpPost(url);
			httppost.setConfig(requestConfig);
			setHttpHead(sendinfo.headMap, httppost);
			// An upload map switches the request to a multipart body built from the trans object,
			// which must then be a Map.
			if (sendinfo.getUploadMap() != null) {
				HttpEntity httpEntity = getMultipartEntity((Map) sendinfo.getTransObj(), sendinfo.getUploadMap());
				httppost.setEntity(httpEntity);
			} else {
				Object obj = sendinfo.getTransObj();
				// Objects of any other type, or null, are sent with no body.
				if (obj != null)
					if (obj instanceof Map) {
						String sendStr = UtilTools.map2Json((Map) obj);
						if (sendinfo.isxml) {
							sendStr = UtilTools.json2xml(sendStr);
						}
						httppost.setEntity(new ByteArrayEntity(sendStr.getBytes()));
					} else if (obj instanceof String) {
						httppost.setEntity(new ByteArrayEntity(((String) obj).getBytes()));
					} else if (obj instanceof byte[])
						httppost.setEntity(new ByteArrayEntity((byte[]) obj));
			}
			// future.get blocks until the reply arrives, so exec is synchronous for its caller
			// even though the client is asynchronous.
			Future<HttpResponse> future = httpclient.execute(httppost, null);
			response = future.get();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				byte[] retbytes = EntityUtils.toByteArray(entity);
				EntityUtils.consume(entity);
				// Short bodies are decoded and checked for a 404 error-page title, which becomes a
				// route error instead of being returned as data.
				if (retbytes.length < 1024) {
					String retStr = new String(retbytes);
					if (retStr.indexOf("<title>404 Not Found</title>") > 0) {
						throw new Exception("\r\n" + retStr);
					}
				}
				// Without an entity, transBytes stays unset and only the headers are returned.
				retInfo.setTransBytes(retbytes);
			}

			retInfo.setHeadMap(getHttpHead(response));
		
		} catch (Exception e) {
			logger.error("exec(HttpTransmitter, Map)", e);
			String errCode = ExceptionHelp.ROUTEERROR;
			// A BaseException keeps its own error code; everything else maps to ROUTEERROR.
			if (e instanceof BaseException) {
				BaseException be = (BaseException) e;
				errCode = be.getErrCode();
			}
			String[] args = { null };
			// For example, /api/users?id=1 is reported as /api/users.
			int index = sendinfo.uri.indexOf("?");
			if (index > 0)
				args[0] = sendinfo.uri.substring(0, index);
			else
				args[0] = sendinfo.uri;
			throw new CommException(errCode, args);
		} finally {
			// Each upload value is a path or an array of paths, and existing files are removed
			// whatever the outcome.
			if (sendinfo.getUploadMap() != null) {
				for (Iterator it = sendinfo.getUploadMap().entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					Object values = entry.getValue();
					if (values == null)
						continue;
					if (values instanceof Object[]) {
						Object[] files = (Object[]) values;
						for (int i = 0; i < files.length; i++) {
							String fileName = (String) files[i];
							if (UtilTools.isNotNullAndBlank(fileName)) {
								File file = new File(fileName);
								if (file.exists())
									file.delete();
							}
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

}
