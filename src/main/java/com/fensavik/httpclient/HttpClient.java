/*
 * Sends requests with the blocking Apache client over one static connection pool shared by every
 * call. A static block prepares a TLS socket factory using the JVM's default key and trust
 * managers, then sizes the pool. Each exec or post builds a new client around that shared pool,
 * passing the TLS factory when the URL starts with "https". exec follows the same
 * map-to-JSON-or-XML flow as the async version, and post sends raw bytes and returns the raw
 * reply.
 */
package com.fensavik.httpclient;

import com.fensavik.core.exception.CommException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.UtilTools;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpClient extends AbstractHttpClient implements ClientTransmeter{
	private static final Logger logger = Logger.getLogger(HttpClient.class);
	public static PoolingHttpClientConnectionManager connMgr;
	private static SSLContext sslContext = null;
	private static SSLConnectionSocketFactory sslsf = null;
	
	static{	
		try {
			sslContext = SSLContext.getInstance("TLS");
			// 使用默认的信任证书校验
			sslContext.init(null, null, new SecureRandom());
			// Null protocol and cipher-suite arrays leave the JVM defaults in place.
			sslsf = new SSLConnectionSocketFactory(
					sslContext, null, null,
					SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		}  catch (Exception e) {
			// On failure sslsf stays null, and the pool below is still configured.
			logger.error(e);
		}
  	    // Created outside the try, so the pool exists even when TLS setup fails.
  	    connMgr = new PoolingHttpClientConnectionManager(); 
    	connMgr.setMaxTotal(maxTotal);
    	connMgr.setDefaultMaxPerRoute(maxPerRoute);
    	connMgr.closeIdleConnections(keepAlive, TimeUnit.MILLISECONDS);
	}

	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map exec(HttpTransmitter httpTransmitter,Map map) throws CommException {

		String errCode = ExceptionHelp.SYSCOMMERROR;
		String[] args = new String[1];
		String transCode = null;
		Map doMap = new LinkedHashMap();
		HttpPost httppost = null;
		CloseableHttpClient singlehttpclient = null;
		CloseableHttpResponse response = null;
		try {
			doMap.putAll(map);
			Object obj = doMap.get(httpTransmitter.getTransCode());
			if (obj == null) {
				args[0] = "交易码为空";
				throw new CommException(errCode,args);
			}
			// A non-String code throws before this assignment, so the wrapped error then carries
			// null in args.
			transCode =  (String) obj;
			if (httpTransmitter.isCode2uri()) {
				doMap.remove(httpTransmitter.getTransCode());
			}
			String url = AbstractHttpClient.getUrl(httpTransmitter, transCode);
			httppost = new HttpPost(url);
			httppost.setConfig(requestConfig);
			
			setHttpHead(httpTransmitter, doMap, httppost);
			
			String sendString = UtilTools.obj2Json(doMap);
			if (httpTransmitter.getTransType().toLowerCase().equals("xml")) {
				sendString = UtilTools.json2xml(sendString);
			}
			httppost.setEntity(new ByteArrayEntity(sendString.getBytes()));
			
			// Built per call and returns the shared keepAlive for every response, ignoring the
			// server's Keep-Alive header.
			ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {
    	        public long getKeepAliveDuration(
    	                HttpResponse response,
    	                HttpContext context) {
    	 
    	            return keepAlive; //定义空闲连接过期时间
    	        }

    	    };
    	    // Checks the final URL. Since getUrl keeps a host already beginning with "https", only
    	    // such hosts reach this branch.
    	    if (url.startsWith("https")) {
		        singlehttpclient = HttpClients.custom().setKeepAliveStrategy(myStrategy).setSSLSocketFactory(sslsf)
		        	        .setConnectionManager(connMgr).setDefaultRequestConfig(requestConfig).build();
      	    } else {
      	    	singlehttpclient = HttpClients.custom().setKeepAliveStrategy(myStrategy)
      	        	        .setConnectionManager(connMgr).setDefaultRequestConfig(requestConfig).build();
      	    }
			// The connection is leased from the shared connMgr and given back by the close and
			// release in finally.
			response = singlehttpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				args[0] = transCode;
				throw new CommException(errCode,args);
			}

			byte[] retbytes =EntityUtils.toByteArray(entity);
			EntityUtils.consume(entity);
			
			String getStr = new String(retbytes);
			
			if (httpTransmitter.getTransType().toLowerCase().equals("xml")) {
				getStr = UtilTools.xml2json(getStr);
			}
			
			Map retMap = UtilTools.json2Map(getStr);
			
			// The closeable response is also an HttpResponse, so the shared header helper applies
			// unchanged.
			getHttpHead(httpTransmitter, response, retMap);
			
			if (httpTransmitter.isCode2uri()) {
				retMap.put(httpTransmitter.getTransCode(), transCode);
			}
			return retMap;
		} catch (CommException e) {
			// Keeps the message set above; other exceptions are logged and wrapped with the
			// transaction code.
			throw e;
		} catch (Exception e) {
			logger.info("exec(HttpTransmitter, Map)", e);
			args[0] = transCode;
			throw new CommException(errCode,args);
		} finally {
			// The response is closed before the request is released. An IOException on close is
			// ignored, so the caller sees the result or the original error.
			if (response != null) {
				try { response.close(); } catch (IOException e) {}
			}
			if (httppost != null) {
				httppost.releaseConnection();
			}
		}
		
	}

	@Override
	public byte[] post(String url,byte[] sendByte) throws CommException {
		String errCode = ExceptionHelp.SYSCOMMERROR;
		String[] args = {url};
		HttpPost httppost = null;
		CloseableHttpClient singlehttpclient = null;
		CloseableHttpResponse response = null;
		try {
			httppost = new HttpPost(url);
			httppost.setConfig(requestConfig);
			
			ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {
    	        public long getKeepAliveDuration(
    	                HttpResponse response,
    	                HttpContext context) {
    	 
    	            return keepAlive; //定义空闲连接过期时间
    	        }

    	    };
    	    // Both branches set the same entity; only the client's socket factory setting differs.
    	    if (url.startsWith("https")) {
		        singlehttpclient = HttpClients.custom().setKeepAliveStrategy(myStrategy).setSSLSocketFactory(sslsf)
		        	        .setConnectionManager(connMgr).setDefaultRequestConfig(requestConfig).build();
			  httppost.setEntity(new ByteArrayEntity(sendByte));
      	    } else {
      	    	singlehttpclient = HttpClients.custom().setKeepAliveStrategy(myStrategy)
      	        	        .setConnectionManager(connMgr).setDefaultRequestConfig(requestConfig).build();
	      	 	httppost.setEntity(new ByteArrayEntity(sendByte));
      	    }
			response = singlehttpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new CommException(errCode,args);
			}

			byte[] retbytes =EntityUtils.toByteArray(entity);
			EntityUtils.consume(entity);
			
			return retbytes;
		} catch (Exception e) {
			// Also catches the CommException for a missing entity and rewraps it with the same
			// code and URL.
			logger.info("exec(HttpTransmitter, Map)", e);

			throw new CommException(errCode,args);
		} finally {
			if (response != null) {
				try { response.close(); } catch (IOException e) {}
			}
			if (httppost != null) {
				httppost.releaseConnection();
			}
		}
	}
	
}
