package com.fensavik.core.validator;

import static org.junit.Assert.assertEquals;

import com.fensavik.TestServer;

import java.util.Map;

import org.junit.Test;

public class BaseValidatorTest {

	@Test
	public void goodFieldsPass() throws Exception {
		assertEquals("Hello, Tom", TestServer.getMap("/Hello?name=Tom&age=30").get("greeting"));
	}

	@Test
	public void missingRequiredFieldAnswersValidatorError() throws Exception {
		Map map = TestServer.getMap("/Hello?age=30");
		assertEquals("EB0000002", map.get("returnCode"));
		assertEquals("数据校验错误：姓名不能为空.", map.get("returnMsg"));
	}

	@Test
	public void valueOutOfRangeAnswersValidatorError() throws Exception {
		Map map = TestServer.postJson("/Hello", "{\"name\":\"Tom\",\"age\":200}");
		assertEquals("EB0000002", map.get("returnCode"));
		assertEquals("数据校验错误：年龄必须在1到150之间.", map.get("returnMsg"));
	}
}
