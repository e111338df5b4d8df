/*
 * Transaction call contract taking one input map.
 */
package com.fensavik.core;

import java.util.Map;

/**
 * 定义交易调用接口
 */
public interface ExecProcessFlow {
	public Map execute(Map inData) throws Exception;

}
