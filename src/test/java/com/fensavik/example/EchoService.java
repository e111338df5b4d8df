/*
 * Test transaction that returns its input map. ExecProcessFlow is not the first interface listed,
 * yet the service still registers as /Echo.
 */
package com.fensavik.example;

import com.fensavik.core.BaseMapModel;
import com.fensavik.core.ExecProcessFlow;

import java.util.Map;

/**
 * 测试用交易Echo：交易接口不是第一个接口
 */
public class EchoService extends BaseMapModel implements Cloneable, ExecProcessFlow {
	private static final long serialVersionUID = 1L;

	public Map execute(Map inData) throws Exception {
		return inData;
	}
}
