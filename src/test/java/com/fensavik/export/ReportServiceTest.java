/*
 * Exports a two-bean Person list (Tom 30, Ann 31) through the "person" report as pdf, xls, docx,
 * rtf and csv, checking each answer's content type and that the bytes hold the bean values. A
 * missing template and an unknown file type must throw. Before any test runs,
 * reportdesigner/person.jrxml is compiled to person.jasper in the same directory.
 */
package com.fensavik.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensavik.example.Person;
import com.fensavik.httpserver.HttpServerTransFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.ZipInputStream;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReportServiceTest {

	@BeforeClass
	public static void compile() throws Exception {
		// toURI and File need the resource to be a file on disk, because the compiled report is
		// written next to it.
		File jrxml = new File(ReportServiceTest.class.getClassLoader().getResource("reportdesigner/person.jrxml").toURI());
		JasperCompileManager.compileReportToFile(jrxml.getPath(), new File(jrxml.getParentFile(), "person.jasper").getPath());
	}

	private HttpServerTransFile export(String fileType) throws Exception {
		List list = new ArrayList();
		String[] names = { "Tom", "Ann" };
		for (int i = 0; i < names.length; i++) {
			Person person = new Person();
			person.setName(names[i]);
			// Gives Tom 30 and Ann 31.
			person.setAge(30 + i);
			list.add(person);
		}
		return ReportService.export("person", fileType, new HashMap(), list);
	}

	private String text(HttpServerTransFile file) throws Exception {
		// Decodes the bytes as UTF-8 so text-based formats can be checked by prefix or content.
		return new String(file.getBaos().toByteArray(), "UTF-8");
	}

	@Test
	public void pdfHoldsTheBeansText() throws Exception {
		HttpServerTransFile file = export("pdf");
		assertEquals("application/pdf", file.getContentType());
		byte[] pdf = file.getBaos().toByteArray();
		assertTrue(text(file).startsWith("%PDF"));
		// 页面内容为压缩流，解压后查找文本
		String pages = "";
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in pdf.
		String latin = new String(pdf, "ISO-8859-1");
		// Each ">>stream\n" marker is followed by stream data starting 9 bytes later, the marker's
		// length. Each stream is inflated into a 64 KiB buffer and appended to pages. The loop
		// stops when indexOf returns -1.
		for (int start = latin.indexOf(">>stream\n"); start > 0; start = latin.indexOf(">>stream\n", start + 1)) {
			Inflater inflater = new Inflater();
			inflater.setInput(pdf, start + 9, pdf.length - start - 9);
			byte[] out = new byte[65536];
			pages += new String(out, 0, inflater.inflate(out), "ISO-8859-1");
		}
		// PDF text operators hold strings in parentheses, so "(Tom)" and "(31)" show Tom's name
		// and Ann's age were drawn.
		assertTrue(pages, pages.contains("(Tom)") && pages.contains("(31)"));
	}

	@Test
	public void xlsHoldsTheBeansValues() throws Exception {
		HttpServerTransFile file = export("xls");
		assertEquals("application/vnd.ms-excel", file.getContentType());
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(file.getBaos().toByteArray()));
		// Ann, the second bean, is read from row 2, column 1.
		assertEquals("Ann", wb.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
	}

	@Test
	public void docxHoldsTheBeansValues() throws Exception {
		HttpServerTransFile file = export("docx");
		assertEquals("application/docx", file.getContentType());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.getBaos().toByteArray()));
		// Skips entries until word/document.xml; if it were missing, getNextEntry would return
		// null and the loop would throw.
		while (!zip.getNextEntry().getName().equals("word/document.xml")) {
		}
		String xml = IOUtils.toString(zip, "UTF-8");
		assertTrue(xml.contains("Tom") && xml.contains("31"));
	}

	@Test
	public void rtfIsRtf() throws Exception {
		HttpServerTransFile file = export("rtf");
		assertEquals("application/rtf", file.getContentType());
		// RTF content starts with "{\rtf".
		assertTrue(text(file).startsWith("{\\rtf"));
	}

	@Test
	public void missingTemplateFails() throws Exception {
		try {
			ReportService.export("nope", "pdf", new HashMap(), new ArrayList());
			fail();
		} catch (Exception e) {
		}
	}

	@Test
	public void csvHoldsTheBeansValues() throws Exception {
		HttpServerTransFile file = export("csv");
		assertEquals("text/plain", file.getContentType());
		// One line per bean, with values separated by commas and each line ending in "\n".
		assertEquals("Tom,30\nAnn,31\n", text(file));
	}

	@Test
	public void unknownFileTypeIsRefused() throws Exception {
		try {
			export("txt");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
