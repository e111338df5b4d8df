/*
 * Exercises the transaction server end to end through the Hello transaction. It sends query
 * strings and JSON, form, XML and multipart bodies, and checks JSONP callbacks. It checks the
 * error codes for unknown transaction codes and for values that cannot be converted, and that
 * starting on a port already in use ends the process with a nonzero exit.
 */
package com.fensavik.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensavik.TestServer;
import com.fensavik.core.ext.UtilTools;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;

public class HttpServerTest {

	@Test
	public void helloAnswersQueryString() throws Exception {
		Map map = TestServer.getMap("/Hello?name=Tom&age=30");
		assertEquals("Hello, Tom", map.get("greeting"));
		// Query values arrive as strings ("30"), while a JSON body keeps numbers as numbers (20
		// below).
		assertEquals("30", ((Map) map.get("received")).get("age"));
	}

	@Test
	public void helloAnswersJsonPost() throws Exception {
		Map map = TestServer.postJson("/Hello", "{\"name\":\"Ann\",\"age\":20}");
		assertEquals("Hello, Ann", map.get("greeting"));
		assertEquals(20, ((Map) map.get("received")).get("age"));
	}

	@Test
	public void helloAnswersFormPost() throws Exception {
		String answer = TestServer.post("/Hello", "name=Bob&age=3", ContentType.APPLICATION_FORM_URLENCODED);
		assertEquals("Hello, Bob", UtilTools.json2Map(answer).get("greeting"));
	}

	@Test
	public void xmlPostIsAnsweredInXmlAndNextJsonInJson() throws Exception {
		String answer = TestServer.post("/Hello", "<req><name>Xi</name><age>7</age></req>", ContentType.TEXT_XML);
		// An XML body gets an XML answer wrapped in a root element.
		assertTrue(answer, answer.startsWith("<root><greeting>Hello, Xi</greeting>"));
		// 同一连接上的下一笔JSON交易仍以JSON应答
		assertEquals("Hello, Ann", TestServer.postJson("/Hello", "{\"name\":\"Ann\"}").get("greeting"));
	}

	@Test
	public void callbackAnswersJsonp() throws Exception {
		String answer = TestServer.get("/Hello?name=Tom&callback=cb");
		// callback=cb wraps the JSON answer as cb(...).
		assertTrue(answer, answer.startsWith("cb({\"greeting\":\"Hello, Tom\""));
		assertTrue(answer.endsWith("})"));
	}

	@Test
	public void multipartUploadIsSavedAndItsPathReachesTheService() throws Exception {
		HttpPost post = new HttpPost(TestServer.url("/Hello"));
		post.setEntity(MultipartEntityBuilder.create().addTextBody("name", "Up")
				.addBinaryBody("file", "file-content".getBytes(), ContentType.TEXT_PLAIN, "up.txt")
				.addBinaryBody("dirfile", "in-dir".getBytes(), ContentType.TEXT_PLAIN, "dir/up.txt").build());
		Map map = UtilTools.json2Map(TestServer.call(post));
		String path = (String) ((Map) map.get("received")).get("file");
		// Uploads are saved in the upload directory under a name that starts with a prefix and
		// ends with "-up.txt".
		assertTrue(path, path.startsWith("/tmp/fensavik-upload/") && path.endsWith("-up.txt"));
		assertEquals("file-content", FileUtils.readFileToString(new File(path), "UTF-8"));
		// 带目录的文件名只取文件名，存在上传目录内
		File file = new File((String) ((Map) map.get("received")).get("dirfile"));
		assertEquals("/tmp/fensavik-upload", file.getParent());
		assertEquals("in-dir", FileUtils.readFileToString(file, "UTF-8"));
	}

	@Test
	public void startOnAPortInUseEndsTheProcess() throws Exception {
		// Runs main in a child JVM on the shared server's port, which this JVM already holds, so
		// the bind fails.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), HttpServer.class.getName(), String.valueOf(TestServer.port()))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		boolean ended = child.waitFor(60, TimeUnit.SECONDS);
		child.destroyForcibly();
		// The child must end within 60 seconds with a nonzero exit code.
		assertTrue(ended && child.exitValue() != 0);
	}

	@Test
	public void unknownTransCodeAnswersRegisterError() throws Exception {
		// "Nope" is not registered, so the answer carries EB0000004 and the code in its message.
		Map map = TestServer.getMap("/Nope?name=x");
		assertEquals("EB0000004", map.get("returnCode"));
		assertEquals("交易码[Nope]未注册", map.get("returnMsg"));
		// 交易接口不是第一个接口的服务也注册
		assertEquals("x", TestServer.getMap("/Echo?name=x").get("name"));
	}

	@Test
	public void valueThatCannotBeConvertedAnswersSystemError() throws Exception {
		// "abc" cannot be converted to the age field, so the answer is EB0000003, naming the
		// transaction.
		Map map = TestServer.getMap("/Hello?name=Tom&age=abc");
		assertEquals("EB0000003", map.get("returnCode"));
		assertEquals("交易[Hello]处理失败", map.get("returnMsg"));
	}
}
