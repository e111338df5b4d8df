/*
 * Example transaction that answers with a greeting built from its name property and echoes the
 * whole request map back.
 */
package com.fensavik.example;

import com.fensavik.core.BaseMapModel;
import com.fensavik.core.ExecProcessFlow;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 示例交易，交易码Hello：问候并返回收到的数据
 */
public class HelloService extends BaseMapModel implements ExecProcessFlow {
	private static final long serialVersionUID = 1L;

	private String name;
	private Integer age;

	public Map execute(Map inData) throws Exception {
		Map map = new LinkedHashMap();
		// name is filled from the request map before execute is called; if the request has no
		// name, the greeting reads Hello, null.
		map.put("greeting", "Hello, " + name);
		map.put("received", inData);
		return map;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}
}
