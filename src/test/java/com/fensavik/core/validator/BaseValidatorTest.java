/*
 * Checks validation of the Hello transaction. Valid fields get a greeting. A missing name or an
 * out-of-range age answers returnCode EB0000002 with the configured message. List items are
 * validated with each item's own form. MiniValidatorFactory reads a config file kept in a
 * subfolder.
 */
package com.fensavik.core.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.fensavik.TestServer;
import com.fensavik.core.BaseMapModel;
import com.fensavik.example.HelloService;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.validation.BindException;

public class BaseValidatorTest {

	@Test
	public void goodFieldsPass() throws Exception {
		assertEquals("Hello, Tom", TestServer.getMap("/Hello?name=Tom&age=30").get("greeting"));
	}

	@Test
	public void missingRequiredFieldAnswersValidatorError() throws Exception {
		// Only age is given, so the required name check fails.
		Map map = TestServer.getMap("/Hello?age=30");
		assertEquals("EB0000002", map.get("returnCode"));
		assertEquals("数据校验错误：姓名不能为空.", map.get("returnMsg"));
	}

	@Test
	public void valueOutOfRangeAnswersValidatorError() throws Exception {
		// An age of 200 is outside the 1 to 150 range named in the expected message.
		Map map = TestServer.postJson("/Hello", "{\"name\":\"Tom\",\"age\":200}");
		assertEquals("EB0000002", map.get("returnCode"));
		assertEquals("数据校验错误：年龄必须在1到150之间.", map.get("returnMsg"));
	}

	@Test
	public void listItemsAreValidatedWithTheirOwnForm() throws Exception {
		// Starts the server so the Spring context and validator configuration are loaded before
		// validater is called directly.
		TestServer.port();
		try {
			// The HelloService in the list has no name set, so validation throws a BindException
			// whose field error is "name".
			new BaseMapModel().validater(Arrays.asList(new HelloService()));
			fail();
		} catch (BindException e) {
			assertEquals("name", e.getFieldError().getField());
		}
	}

	@Test
	public void configInASubfolderIsRead() throws Exception {
		MiniValidatorFactory factory = new MiniValidatorFactory();
		factory.setValidationConfigLocations(new Resource[] { new ClassPathResource("validator/validation.xml") });
		// The form is looked up under the name "helloserviceForm" for the default locale.
		assertNotNull(factory.getValidatorResources().getForm(Locale.getDefault(), "helloserviceForm"));
	}
}
