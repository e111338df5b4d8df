/*
 * Runs the PERSON database transactions end to end over HTTP: PERSON01 queries, PERSON02 inserts,
 * PERSON03 updates or inserts by key, and PERSON04 deletes. Before each test the table is emptied
 * and refilled with p1 lisi 30, p2 wangwu 40 and p3 zhaoli 50, so every test starts from those
 * three rows. The file also covers the Excel export, rollback of a failing batch, DynamicSQL
 * selects, HttpMapFormater on nested lists, and the two registry main methods.
 */
package com.fensavik.dbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensavik.TestServer;
import com.fensavik.core.SearchExecDAOImpl;
import com.fensavik.core.SearchRecourses;
import com.fensavik.core.ext.HttpMapFormater;
import com.fensavik.core.ext.UtilTools;
import com.fensavik.example.dao.PersonDAOImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

public class CommExecSQLTest {

	@Before
	public void clean() throws Exception {
		TestServer.port();
		TestServer.execute("delete from person");
		TestServer.postJson("/PERSON02", "{\"record\":[{\"id\":\"p1\",\"name\":\"lisi\",\"age\":30},"
				+ "{\"id\":\"p2\",\"name\":\"wangwu\",\"age\":40},{\"id\":\"p3\",\"name\":\"zhaoli\",\"age\":50}]}");
	}

	/**
	 * Query answers carry the current page of records under "rows" and the full match count under
	 * "total".
	 */
	private List rows(Map map) {
		return (List) map.get("rows");
	}

	@Test
	public void insertGeneratesIds() throws Exception {
		// The query parameters become the new record, and the answer carries a generated
		// 32-character id.
		Map map = TestServer.getMap("/PERSON02?name=new&age=20");
		assertEquals(32, ((String) map.get("id")).length());
		assertEquals(1, rows(TestServer.getMap("/PERSON01?proNames=id&id=" + map.get("id"))).size());
	}

	@Test
	public void queryPagesSortsAndLikes() throws Exception {
		// "$li$" matches names containing "li" (lisi and zhaoli, not wangwu), so total is 2. With
		// rows=1 sorted by age descending, page 1 holds zhaoli (50) and page 2 holds lisi (30).
		Map map = TestServer.getMap("/PERSON01?proNames=name&name=$li$&sort=age&order=desc&page=1&rows=1");
		assertEquals(2, map.get("total"));
		assertEquals("zhaoli", ((Map) rows(map).get(0)).get("name"));
		map = TestServer.getMap("/PERSON01?proNames=name&name=$li$&sort=age&order=desc&page=2&rows=1");
		assertEquals("lisi", ((Map) rows(map).get(0)).get("name"));
		// 带表名的排序字段不插入多余的下划线
		assertEquals("zhaoli", ((Map) rows(TestServer.getMap("/PERSON01?sort=person.age&order=desc")).get(0)).get("name"));
		// 无条件记录时查询全部
		assertEquals(3, ExeSQL.selectBetween(PersonDAOImpl.class.getName(), PersonDAOImpl.class.getName(),
				UtilTools.getSingleSqlMapClient(), new DbSelect(), new ArrayList()).size());
	}

	@Test
	public void twoRecordsQueryARange() throws Exception {
		// Two values for the same field give a range: 35 to 55 matches p2 (40) and p3 (50), but
		// not p1 (30).
		Map map = TestServer.getMap("/PERSON01?proNames=age&age=35&age=55&sort=age");
		assertEquals(2, map.get("total"));
		assertEquals("p2", ((Map) rows(map).get(0)).get("id"));
		assertEquals("p3", ((Map) rows(map).get(1)).get("id"));
	}

	@Test
	public void pushUpdatesChangedAndInsertsNew() throws Exception {
		// With id as the key, p1 already exists and its age becomes 31, while p4 is new and gets
		// inserted, giving 4 rows.
		TestServer.postJson("/PERSON03", "{\"proNames\":\"id\",\"record\":[{\"id\":\"p1\",\"name\":\"lisi\",\"age\":31},"
				+ "{\"id\":\"p4\",\"name\":\"new\",\"age\":9}]}");
		Map map = TestServer.getMap("/PERSON01?sort=id");
		assertEquals(4, map.get("total"));
		// Sorted by id, p1 comes first and p4 is at index 3.
		assertEquals(31, ((Map) rows(map).get(0)).get("age"));
		assertEquals("new", ((Map) rows(map).get(3)).get("name"));
	}

	@Test
	public void deleteById() throws Exception {
		TestServer.getMap("/PERSON04?proNames=id&id=p2");
		// Three rows less the deleted p2 leaves 2.
		assertEquals(2, TestServer.getMap("/PERSON01").get("total"));
	}

	@Test
	public void xlsQueryAnswersExcelWithTotals() throws Exception {
		// The ".xls" suffix on the transaction code asks for an Excel answer instead of JSON.
		HttpResponse response = HttpClients.createDefault().execute(new HttpGet(TestServer.url("/PERSON01.xls?sort=age")));
		assertEquals("xls", response.getFirstHeader("Content-Type").getValue());
		HSSFSheet sheet = new HSSFWorkbook(response.getEntity().getContent()).getSheetAt(0);
		// Row 0 is the header, with the sequence column first and name in column 2. Sorted by age,
		// rows 1 to 3 are lisi, wangwu and zhaoli, and row 4 is the totals row, where the age
		// column sums 30+40+50=120.
		assertEquals("序号", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("name", sheet.getRow(0).getCell(2).getStringCellValue());
		assertEquals("wangwu", sheet.getRow(2).getCell(2).getStringCellValue());
		assertEquals("合计：", sheet.getRow(4).getCell(0).getStringCellValue());
		assertEquals(120, (int) sheet.getRow(4).getCell(3).getNumericCellValue());
		// 查询无记录也导出
		response = HttpClients.createDefault().execute(new HttpGet(TestServer.url("/PERSON01.xls?proNames=id&id=none")));
		sheet = new HSSFWorkbook(response.getEntity().getContent()).getSheetAt(0);
		// An empty result still exports a sheet, holding only the header row, so the last row
		// index is 0.
		assertEquals(0, sheet.getLastRowNum());
	}

	@Test
	public void failingStatementAnswersDatabaseError() throws Exception {
		// p9 has no age, and p1 repeats an existing id, so the batch fails with EB0000007 and
		// isError "true".
		Map map = TestServer.postJson("/PERSON02", "{\"record\":[{\"id\":\"p9\",\"name\":\"a\"},{\"id\":\"p1\",\"name\":\"dup\"}]}");
		assertEquals("EB0000007", map.get("returnCode"));
		assertEquals("true", map.get("isError"));
		// 同一事务中已插入的记录被回滚
		assertEquals(0, TestServer.getMap("/PERSON01?proNames=id&id=p9").get("total"));
	}

	@Test
	public void dynamicSelectReadsAndRefusesDml() throws Exception {
		// age>35 matches p2 and p3.
		List list = DynamicSQL.exeSelect("id,name", "person", "age>35", Map.class);
		assertEquals(2, list.size());
		// The quote is doubled inside the SQL literal, then the value is read back through a "?"
		// parameter in its raw form.
		TestServer.execute("insert into person(id,name,age) values('p5','O''Neil',5)");
		list = DynamicSQL.exeSelect("id", "person", "name=?", Map.class, "O'Neil");
		assertEquals("p5", ((Map) list.get(0)).get("id"));
		try {
			// A second statement after ";" is refused with a message starting with the tested
			// prefix.
			DynamicSQL.exeSelect("*", "person", "1=1; delete from person", Map.class);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("非法权限的数据操作"));
		}
	}

	/**
	 * Order and Item only give HttpMapFormater field types: items is a List of Item, and Item.next
	 * is another Item.
	 */
	public static class Order {
		private List<Item> items;
	}

	public static class Item {
		private Item next;
	}

	@Test
	public void requestMapListItemsAreFormattedByTheirElementClass() throws Exception {
		Map map = UtilTools.json2Map("{\"items\":[{\"next.name\":\"b\"},\"a\"]}");
		// The map element is formatted as an Item, so its dotted key "next.name" becomes the
		// nested map next → name, while the plain string "a" is left as it is.
		List items = (List) HttpMapFormater.format(map, Order.class).get("items");
		assertEquals("b", ((Map) ((Map) items.get(0)).get("next")).get("name"));
		assertEquals("a", items.get(1));
	}

	@Test
	public void mainsPrintTheirLists() throws Exception {
		// System.out is captured for both main calls and restored in the finally block, even if a
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SearchExecDAOImpl.main(new String[0]);
			SearchRecourses.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		// The DAO main prints the registry as JSON with PERSON mapped to PersonDAOImpl, and
		// SearchRecourses lists the person sql map config.
		assertTrue(printed, printed.contains("{\"dbProcessMap\":{\"PERSON\":\"com.fensavik.example.dao.PersonDAOImpl\"}}"));
		assertTrue(printed, printed.contains("dbconfig/person_SqlMapConfig.xml"));
		// run alone, the DAO main ends by itself
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SearchExecDAOImpl.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The DAO main, run alone in a child JVM, must exit with code 0 within 60 seconds;
		// destroyForcibly kills it if it is still running after the wait.
		boolean ended = child.waitFor(60, TimeUnit.SECONDS);
		child.destroyForcibly();
		assertTrue(ended && child.exitValue() == 0);
	}
}
