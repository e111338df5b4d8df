/*
 * Wraps an object in a cglib subclass proxy, so each intercepted call runs inside an iBATIS
 * SqlMapClient transaction. The call starts the transaction, turns off auto-commit, runs the real
 * method, then commits. On an exception it rolls back and rethrows, and it ends the transaction in
 * either case. getTransProxyBean builds the target from its no-argument constructor.
 */
package com.fensavik.core.ext;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class TransactionProxy implements MethodInterceptor {
	private Object target;
	private SqlMapClient client;

	public TransactionProxy(SqlMapClient client) {
		this.client = client;
	}

	public static Object getTransProxyBean(Class clazz, SqlMapClient client)
			throws Exception {
		TransactionProxy clientProxy = new TransactionProxy(client);
		return clientProxy.getInstance(clazz.newInstance());
	}

	/**
	 * The proxy is a new instance of the target's class, and calls run on that instance through
	 * invokeSuper, so target supplies only the class.
	 */
	public Object getInstance(Object target) {
		this.target = target;
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(this.target.getClass());
		// 回调方法
		enhancer.setCallback(this);
		// 创建代理对象
		return enhancer.create();
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {
		Object retObject = null;
		try {
			client.startTransaction();
			client.getCurrentConnection().setAutoCommit(false);
		    retObject = proxy.invokeSuper(obj,args);
			client.getCurrentConnection().commit();
			client.commitTransaction();
		} catch (Exception e) {
			client.getCurrentConnection().rollback();
			throw e;
		} finally {
			client.endTransaction();
		}
		return retObject;
	}
}
