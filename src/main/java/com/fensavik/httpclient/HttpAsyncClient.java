/*
 * Sends requests through one non-blocking Apache client that is built and started once, on a pool
 * sized from the shared settings. Each call waits on the returned Future, so callers see exec and
 * post as synchronous. exec copies the caller's map and takes out the transaction code. It moves
 * configured fields into headers, serializes the rest as JSON or XML, and posts it to the URL from
 * getUrl. The reply is parsed back into a map, and configured response headers are added to it.
 */
package com.fensavik.httpclient;

import com.fensavik.core.exception.CommException;
import com.fensavik.core.exception.ExceptionHelp;
import com.fensavik.core.ext.UtilTools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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

public class HttpAsyncClient extends AbstractHttpClient implements ClientTransmeter{
	private static final Logger logger = Logger.getLogger(HttpAsyncClient.class);
	public static PoolingNHttpClientConnectionManager connMgr;
	private static CloseableHttpAsyncClient  httpclient;
	
	static{	
	    try {
	    	// Every response gets the same keep-alive time of keepAlive milliseconds, whatever the
	    	// server's own Keep-Alive header says.
	    	ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {
    	        public long getKeepAliveDuration(
    	                HttpResponse response,
    	                HttpContext context) {
    	 
    	            return keepAlive; //定义空闲连接过期时间
    	        }

    	    };
	    	 ioReactor = new DefaultConnectingIOReactor(); 
  	         connMgr = new PoolingNHttpClientConnectionManager(ioReactor);
             connMgr.setMaxTotal(maxTotal);
	         connMgr.setDefaultMaxPerRoute(maxPerRoute);
  	         // A one-time call made while the pool is still empty; nothing in this class repeats
  	         // it later.
  	         connMgr.closeIdleConnections(keepAlive, TimeUnit.MILLISECONDS);
   	         httpclient = HttpAsyncClients.custom().setKeepAliveStrategy(myStrategy)
    	        .setConnectionManager(connMgr).setDefaultRequestConfig(requestConfig).build();
    	     // The client must be started before execute is used; it is shared by every instance
    	     // and every call.
    	     httpclient.start();
	    } catch (IOReactorException e) {
	    	// If the reactor cannot be created, the error is logged and httpclient is left
	    	// unassigned.
	    	logger.error(e);
	    }
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map exec(HttpTransmitter httpTransmitter,Map map) throws CommException {
		String errCode = ExceptionHelp.SYSCOMMERROR;
		String[] args = new String[1];
		String transCode = null;
		Map doMap = new LinkedHashMap();
		HttpPost httppost = null;
		try {
			// Works on a copy, so the removals here and in setHttpHead leave the caller's map
			// untouched.
			doMap.putAll(map);
			Object obj = doMap.get(httpTransmitter.getTransCode());
			if (obj == null) {
				args[0] = "交易码为空";
				throw new CommException(errCode,args);
			}
			// A non-String code throws here before transCode is assigned, so the wrapped
			// CommException carries null in args.
			transCode =  (String) obj;
			// With code2uri the code travels in the URL path rather than the body; it is put back
			// into the result map at the end.
			if (httpTransmitter.isCode2uri()) {
				doMap.remove(httpTransmitter.getTransCode());
			}
			String url = AbstractHttpClient.getUrl(httpTransmitter, transCode);
			httppost = new HttpPost(url);
			httppost.setConfig(requestConfig);
			
			setHttpHead(httpTransmitter, doMap, httppost);
			
			String sendString = UtilTools.obj2Json(doMap);
			// toLowerCase makes "XML" match too; any other type leaves the body as JSON.
			if (httpTransmitter.getTransType().toLowerCase().equals("xml")) {
				sendString = UtilTools.json2xml(sendString);
			}
			// getBytes() here and new String() below both use the platform default charset.
			httppost.setEntity(new ByteArrayEntity(sendString.getBytes()));
			
			// A null callback means the result comes only through the Future. get() blocks with no
			// timeout of its own beyond those in requestConfig.
			Future<HttpResponse> future = httpclient.execute(httppost, null);
            HttpResponse getReponse = future.get();
            
			HttpEntity entity = getReponse.getEntity();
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
			
			// Headers are added after parsing, so a configured response header overwrites a body
			// field of the same name.
			getHttpHead(httpTransmitter, getReponse, retMap);
			
			if (httpTransmitter.isCode2uri()) {
				retMap.put(httpTransmitter.getTransCode(), transCode);
			}
			return retMap;
		} catch (CommException e) {
			// CommExceptions raised above are rethrown unchanged to keep their message. Anything
			// else is logged and wrapped with the transaction code.
			throw e;
		} catch (Exception e) {
			logger.info("exec(HttpTransmitter, Map)", e);
			args[0] = transCode;
			throw new CommException(errCode,args);
		} finally {
			if (httppost != null) {
				// Runs on success and on every failure path after the request object exists.
				httppost.releaseConnection();
			}
		}
		
	}
	
	
	/**
	 * Sends the bytes unchanged and returns the raw body, with no headers or format conversion.
	 * Every error carries the URL.
	 */
	public byte[] post(String url,byte[] sendByte) throws CommException {
		String errCode = ExceptionHelp.SYSCOMMERROR;
		String[] args = new String[1];
		HttpPost httppost = null;
		args[0] = url;
		try {
			httppost = new HttpPost(url);
			httppost.setConfig(requestConfig);
			httppost.setEntity(new ByteArrayEntity(sendByte));
			Future<HttpResponse> future = httpclient.execute(httppost, null);
            HttpResponse getReponse = future.get();
			HttpEntity entity = getReponse.getEntity();
			if (entity == null) {
				throw new CommException(errCode,args);
			}
			byte[] retbytes =EntityUtils.toByteArray(entity);
			EntityUtils.consume(entity);
			
			return retbytes;
		} catch (Exception e) {
			logger.info("exec(HttpTransmitter, Map)", e);
			throw new CommException(errCode,args);
		} finally {
			if (httppost != null) {
				httppost.releaseConnection();
			}
		}
	}

}
