/*
 * Loads a PKCS12 client key store and a JKS trust store from the classpath, then wraps them in an
 * Apache SSLSocketFactory on request. The constructor arguments replace the field defaults before
 * any loading, so the defaults are never read. Loading errors are logged, not thrown.
 * getSocketFactory likewise logs and returns null when the factory cannot be built, so callers
 * must check for null.
 */
package com.fensavik.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.log4j.Logger;

public class HttpClientSSLSocketFactory {

	private static final Logger logger = Logger.getLogger(HttpClientSSLSocketFactory.class);
	//jks密钥库
	private static final String KEY_STORE_TYPE_JKS = "jks";
	
	 // P12 密钥库
	private static final String KEY_STORE_TYPE_P12 = "PKCS12";
	
	// 客户端证书密码
	private String storeClientPwd ="<store-password>";
	
	// 信任证书密码
	private String storeTrustPwd ="<store-password>";
	
	// 客户端证书存储路径
	private String storeClientPath ="proxyclient.p12";
	
	// 信任证书存储路径
	private String storeTrustPath ="hgca.jks";
	
	// 信任证书
	private KeyStore trustStore;
	
	// 客户端证书
	private KeyStore keyStore;
	
	/**
	 * 构造方法 jks–>信任证书,p12–>客户端证书
	 * 
	 * @param jksStoreClassPath
	 *            jks所在的classpath相对路径
	 * @param jksPassWord
	 *            jks密码
	 * @param p12ClassPath
	 *            p12所在的classpath相对路径
	 * @param p12PassWord
	 *            p12密码
	 */
	public HttpClientSSLSocketFactory(String jksStoreClassPath,
			String jksPassWord, String p12ClassPath, String p12PassWord) {

		// Every later step uses these passed paths and passwords.
		this.storeTrustPath = jksStoreClassPath;
		this.storeTrustPwd = jksPassWord;
		this.storeClientPath = p12ClassPath;
		this.storeClientPwd = p12PassWord;

		InputStream trust_input = null;
		InputStream client_input = null;
		try {
			// getResource returns null for a name not on the classpath. The NullPointerException
			// then lands in the catch before either store is assigned, leaving both null.
			URL storeClientUrl = HttpClientSSLSocketFactory.class
					.getClassLoader().getResource(storeClientPath);
			client_input = storeClientUrl.openStream();
			
			URL storeTrustUrl = HttpClientSSLSocketFactory.class
					.getClassLoader().getResource(storeTrustPath);
			trust_input = storeTrustUrl.openStream();
			trustStore = KeyStore.getInstance(KEY_STORE_TYPE_JKS);
			
			// 加载客户端认证
			keyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);
			keyStore.load(client_input, storeClientPwd.toCharArray());
			
			// Loaded after the key store. A failure here leaves trustStore created but not loaded,
			// and getSocketFactory then returns null.
			trustStore.load(trust_input, storeTrustPwd.toCharArray());
		} catch (Exception e) {
			logger.error(e);
		} finally {
			// Both streams are closed whether loading worked or not; errors on close are ignored.
			if (trust_input != null) {
				try {
					trust_input.close();
				} catch (IOException e) {
				}
			}
			if (client_input != null) {
				try {
					client_input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 获取SSLSocketFactory实例
	 * 
	 * @return SSLSocketFactory
	 */
	public SSLSocketFactory getSocketFactory() {
		try {
			// The client store password doubles as the private key password, so the key inside the
			// PKCS12 file must share it.
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(keyStore,
					storeClientPwd, trustStore);
			return sslSocketFactory;
		} catch (Exception e) {
			logger.error(e);
		}
		// Reached when the factory cannot be built, for example when either store failed to load.
		return null;
	}
	
}
