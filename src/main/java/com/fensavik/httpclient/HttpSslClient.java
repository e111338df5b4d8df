/*
 * Sends byte arrays or maps as HTTPS POSTs with Apache HttpClient, building the SSL socket factory
 * from the keystore and PKCS12 settings supplied through the setters. Both post and exec first
 * call init, which creates the Scheme once under the static lock. Each then builds a fresh client
 * around that scheme's socket factory, executes one POST, and closes the response and client in
 * finally. exec copies the caller's map, takes out the transaction code, serializes the map to
 * JSON or XML, and turns the reply back into a map. Failures surface as a CommException carrying
 * SYSCOMMERROR.
 */
package com.fensavik.httpclient;

import com.fensavik.core.exception.CommException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.UtilTools;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpSslClient extends AbstractHttpClient implements ClientTransmeter {

	private final static Logger logger = Logger.getLogger(HttpSslClient.class);
	private static final String SCHEME_HTTPS = "https";
	/**
	 * Pool sized in the static block from the inherited maxTotal, maxPerRoute and keepAlive
	 * values.
	 */
	public static PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();
	/**
	 * Built by init on first use; from then on its socket factory is reused by every request from
	 * this instance.
	 */
	private org.apache.http.conn.scheme.Scheme sch = null;
	/**
	 * Static, so all instances build their scheme under the same monitor.
	 */
	public static   Object   lock   =   new Object(); 
	/**
	 * Keystore and PKCS12 locations and passwords must be set before the first post or exec,
	 * because init reads them only while sch is still null.
	 */
	private String jksStoreClassPath;
	private String jksPassWord;
	private String p12ClassPath;
	private String p12PassWord;

	static {
		connMgr.setMaxTotal(maxTotal);
		connMgr.setDefaultMaxPerRoute(maxPerRoute);
		connMgr.closeIdleConnections(keepAlive, TimeUnit.MILLISECONDS);
	}



	/**
	 * The outer null test skips locking once sch exists, and the inner test stops two threads that
	 * both passed it from building twice. The port only counts on the call that builds sch; later
	 * calls with another port keep the first one.
	 */
	private void init(int httpsport) {
		if (sch == null) {
			synchronized(lock){
				if (sch == null) {
					HttpClientSSLSocketFactory sslSocketFactory = new HttpClientSSLSocketFactory(jksStoreClassPath,
						jksPassWord, p12ClassPath, p12PassWord);
					SSLSocketFactory socketFactory = sslSocketFactory.getSocketFactory();
					sch = new org.apache.http.conn.scheme.Scheme(SCHEME_HTTPS, httpsport, socketFactory);
				}
			}
			
		}
	}
	
	@Override
	public byte[] post(String url, byte[] bytes) throws CommException {
		int  port = 443;
		int  index   = url.lastIndexOf(":");
		if (index>0){
			String portStr = url.substring(index+1);
			if (!portStr.startsWith("//")) {
				// keep only the digits of the port, dropping any path or query after it
				int end = 0;
				while (end < portStr.length() && Character.isDigit(portStr.charAt(end)))
					end++;
				if (end > 0)
					port  = Integer.parseInt(portStr.substring(0, end));
			}
		}
		init(port);
		String errCode = ExceptionHelp.SYSCOMMERROR;
		String[] args = {url};
		HttpPost httppost = null;
		CloseableHttpClient singlehttpclient = null;
		CloseableHttpResponse response = null;
		try {
			httppost = new HttpPost(url);
			httppost.setConfig(requestConfig);
			httppost.setEntity(new ByteArrayEntity(bytes));
			// Returns the inherited keepAlive for every response, whatever the server's headers
			// say.
			ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {

				public long getKeepAliveDuration(HttpResponse response, HttpContext context) {

					return keepAlive;
				}
			};

			// A new client is built for each call around the scheme's socket factory and closed in
			// finally, so no client outlives its request.
			singlehttpclient = HttpClients.custom().setKeepAliveStrategy(myStrategy).setSSLSocketFactory((SSLSocketFactory) sch.getSchemeSocketFactory())
					.setDefaultRequestConfig(requestConfig).build();
			response = singlehttpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// This CommException is caught by the generic catch below and rethrown with the same
			// code and URL argument.
			if (entity == null) {
				throw new CommException(errCode, args);
			}
			// Reads the whole body into memory; consume then releases the entity's stream.
			byte[] retbytes = EntityUtils.toByteArray(entity);
			EntityUtils.consume(entity);
	
			return retbytes;
		} catch (Exception ex) {
			logger.info("exec(HttpTransmitter, Map)", ex);
			throw new CommException(errCode, args);
		} finally {
			// Close errors are swallowed so that cleanup never replaces the result or the
			// exception already in flight.
			if (response != null) {
				try {
					response.close();
				} catch (IOException ignore) {
				}
			}
			if (singlehttpclient != null) {
				try {
					singlehttpclient.close();
				} catch (IOException ignore) {
				}
			}
			if (httppost != null) {
				httppost.releaseConnection();
			}
		}
	}

	@Override
	public Map exec(HttpTransmitter httpTransmitter, Map map) throws CommException {
		init(httpTransmitter.getPort());
		String errCode = ExceptionHelp.SYSCOMMERROR;
		String[] args = new String[1];
		String transCode = null;
		// A copy of the caller's map, so removing the transaction code below leaves the caller's
		// map untouched; LinkedHashMap keeps the caller's key order in the serialized body.
		Map doMap = new LinkedHashMap();
		HttpPost httppost = null;
		CloseableHttpClient singlehttpclient =null ;
		CloseableHttpResponse response = null;
		try {
			doMap.putAll(map);
			// getTransCode names the key under which the actual code travels; a missing value
			// fails at once with a fixed message argument.
			Object obj = doMap.get(httpTransmitter.getTransCode());
			if (obj == null) {
				args[0] = "交易码为空";
				throw new CommException(errCode, args);
			} else {
				transCode = (String) obj;
				// With code2uri set, the code is left out of the body and only reaches the URL
				// built by getHttpsUrl; it is copied back into the reply map before returning.
				if (httpTransmitter.isCode2uri())
					doMap.remove(httpTransmitter.getTransCode());
			}
			String url = getHttpsUrl(httpTransmitter, transCode);
			httppost = new HttpPost(url);
			httppost.setConfig(requestConfig);
			AbstractHttpClient.setHttpHead(httpTransmitter, doMap, httppost);
			String sendString = UtilTools.obj2Json(doMap);
			// The comparison ignores case, so XML or Xml also switch the body to XML; any other
			// value sends JSON.
			if (httpTransmitter.getTransType().toLowerCase().equals("xml")) {
				sendString = UtilTools.json2xml(sendString);
			}
			// getBytes with no charset encodes with the platform default.
			httppost.setEntity(new ByteArrayEntity(sendString.getBytes()));
			ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {

				public long getKeepAliveDuration(HttpResponse response, HttpContext context) {

					return keepAlive;
				}
			};

			singlehttpclient = HttpClients.custom().setKeepAliveStrategy(myStrategy).setSSLSocketFactory((SSLSocketFactory) sch.getSchemeSocketFactory())
					.setDefaultRequestConfig(requestConfig).build();
			response = singlehttpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				args[0] = transCode;
				throw new CommException(errCode, args);
			}
			byte[] retbytes = EntityUtils.toByteArray(entity);
			EntityUtils.consume(entity);

			// The reply is decoded with the platform default charset, then converted from XML to
			// JSON when transType is xml, so json2Map gets JSON text whenever the server answered
			// in the configured format.
			String getStr = new String(retbytes);
			if (httpTransmitter.getTransType().toLowerCase().equals("xml")) {
				getStr = UtilTools.xml2json(getStr);
			}

			Map retMap = UtilTools.json2Map(getStr);
			getHttpHead(httpTransmitter, response, retMap);
			if (httpTransmitter.isCode2uri())
				retMap.put(httpTransmitter.getTransCode(), transCode);
			return retMap;
		} catch (CommException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.info("exec(HttpTransmitter, Map)", ex);
			// transCode is still null if the failure happened before it was read.
			args[0] = transCode;
			throw new CommException(errCode, args);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException ignore) {
				}
			}
			if (singlehttpclient != null) {
				try {
					singlehttpclient.close();
				} catch (IOException ignore) {
				}
			}
			if (httppost != null) {
				httppost.releaseConnection();
			}
		}
	}

	/**
	 * @param jksStoreClassPath
	 *            the jksStoreClassPath to set
	 */
	public void setJksStoreClassPath(String jksStoreClassPath) {
		this.jksStoreClassPath = jksStoreClassPath;
	}

	/**
	 * @param jksPassWord
	 *            the jksPassWord to set
	 */
	public void setJksPassWord(String jksPassWord) {
		this.jksPassWord = jksPassWord;
	}

	/**
	 * @param p12classPath
	 *            the p12classPath to set
	 */
	public void setP12ClassPath(String p12classPath) {
		p12ClassPath = p12classPath;
	}

	/**
	 * @param p12PassWord
	 *            the p12PassWord to set
	 */
	public void setP12PassWord(String p12PassWord) {
		this.p12PassWord = p12PassWord;
	}

}
