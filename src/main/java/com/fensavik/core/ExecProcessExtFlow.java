/*
 * Transaction call contract taking input and system data maps.
 */
package com.fensavik.core;

import java.util.Map;

/**
 * 定义外部的交易调用接口
 */
public interface ExecProcessExtFlow {
	public Map execute(Map inData,Map sysData) throws Exception;

}
