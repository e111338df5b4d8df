/*
 * Renders a compiled JasperReports template, chosen by a transaction code, into an in-memory
 * document and wraps it for sending over HTTP. export turns the fileType string into a DocType and
 * passes the list, wrapped as a bean array data source, to a format-specific helper. It then sets
 * the content type from getContentType. Each helper only chooses an exporter for toFile. toFile
 * loads reportdesigner/<transCode>.jasper from the classpath, fills it with the parameter map and
 * the data, and exports the result to a byte stream using GB18030 encoding.
 */
package com.fensavik.export;

import com.fensavik.httpserver.HttpServerTransFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRAbstractBeanDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.log4j.Logger;

/**
 * 基于JasperReport的报表导出处理
 */
public class ReportService {
	private static final Logger logger = Logger.getLogger(ReportService.class);
	/**
	 * Classpath prefix for templates; transCode "order" resolves to "reportdesigner/order.jasper".
	 */
	private static final String jasperclasspath = "reportdesigner/";

	/**
	 * Constant names must match the fileType strings exactly, because export looks them up with
	 * valueOf.
	 */
	public enum DocType {
		pdf, xls, rtf, docx, doc, csv;
	}

	public static HttpServerTransFile export(String transCode, String fileType, Map parameter, List list) throws Exception {
		// valueOf is case-sensitive and throws IllegalArgumentException for any name not in
		// DocType, so "PDF" or "xlsx" fails before any rendering.
		DocType docType = DocType.valueOf(fileType);
		HttpServerTransFile httpServerTransFile = null;
		ByteArrayOutputStream baos = null;
		switch (docType) {
		case pdf:
			// Each list element becomes a bean whose properties supply the report's fields.
			baos = toPdf(transCode, parameter, new JRBeanArrayDataSource(list.toArray()));
			break;
		case xls:
			baos = toXls(transCode, parameter, new JRBeanArrayDataSource(list.toArray()));
			break;
		case docx:
			baos = toDocx(transCode, parameter, new JRBeanArrayDataSource(list.toArray()));
		case doc:
			baos = toDocx(transCode, parameter, new JRBeanArrayDataSource(list.toArray()));
			break;
		case rtf:
			baos = toRtf(transCode, parameter, new JRBeanArrayDataSource(list.toArray()));
			break;
		case csv:
			baos = toCsv(transCode, parameter, new JRBeanArrayDataSource(list.toArray()));
			break;
		default:
			baos = toPdf(transCode, parameter, new JRBeanArrayDataSource(list
					.toArray()));
			break;
		}
		// The output bytes are wrapped first, and the MIME type is then set from the same DocType.
		httpServerTransFile = new HttpServerTransFile(baos);
		httpServerTransFile.setContentType(getContentType(docType));
		return httpServerTransFile;

	}

	/**
	 * Shared rendering step: the caller supplies the exporter, and this method supplies the
	 * template, the filled print, the output stream and the encoding.
	 */
	protected static ByteArrayOutputStream toFile(String transCode, Map map, JRAbstractExporter exporter, JRAbstractBeanDataSource dataSources) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream inout = null;
		
		
		try {
			

			String jasperpath = jasperclasspath + transCode + ".jasper";

			// getResource returns null when no template exists for transCode, so a missing file
			// fails on this line.
			inout = ReportService.class.getClassLoader().getResource(jasperpath).openStream();

			JasperReport jasperReport = (JasperReport) JRLoader
					.loadObject(inout);
			JasperPrint jasperPrint = null;
			// A null data source is replaced by JREmptyDataSource, which supplies a single record
			// with no fields, so the report still renders from parameters alone.
			if (dataSources == null) {
				jasperPrint = JasperFillManager.fillReport(jasperReport, map,
						new JREmptyDataSource());
			} else {
				jasperPrint = JasperFillManager.fillReport(jasperReport, map,
						dataSources);
			}
			Map<JRExporterParameter, Object> exportMap = new HashMap<JRExporterParameter, Object>();
			exportMap.put(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exportMap.put(JRExporterParameter.OUTPUT_STREAM, baos);
			// GB18030 is passed as the exporter's character encoding, which applies to text-based
			// formats such as CSV.
			exportMap.put(
					JRExporterParameter.CHARACTER_ENCODING,
					"GB18030");
			exporter.setParameters(exportMap);
			exporter.exportReport();

		} catch (Exception e) {
			logger.error("toFile is error:", e);
			throw e;

		} finally {
			
			
			// Flushing and closing a ByteArrayOutputStream leaves its contents intact, so the
			// returned stream is still readable.
			baos.flush();
			baos.close();
			if (inout != null) {
				inout.close();
			}

		}
		return baos;
	}

	protected static ByteArrayOutputStream toPdf(String transCode, Map map, JRAbstractBeanDataSource dataSources) throws Exception {
		
		return toFile(transCode, map, new JRPdfExporter(), dataSources);
	}

	protected static ByteArrayOutputStream toDocx(String transCode, Map map, JRAbstractBeanDataSource dataSources) throws Exception {
		return toFile(transCode, map, new JRDocxExporter(), dataSources);
	}

	protected static ByteArrayOutputStream toRtf(String transCode, Map map, JRAbstractBeanDataSource dataSources) throws Exception {
		return toFile(transCode, map, new JRRtfExporter(), dataSources);
	}

	protected static ByteArrayOutputStream toXls(String transCode, Map map, JRAbstractBeanDataSource dataSources) throws Exception {
		return toFile(transCode, map, new JRXlsExporter(), dataSources);
	}

	protected static ByteArrayOutputStream toXlsx(String transCode, Map map, JRAbstractBeanDataSource dataSources) throws Exception {
		return toFile(transCode, map, new JRXlsxExporter(), dataSources);
	}

	protected static ByteArrayOutputStream toCsv(String transCode, Map map, JRAbstractBeanDataSource dataSources) throws Exception {
		return toFile(transCode, map, new JRCsvExporter(), dataSources);
	}

	public static String getContentType(DocType docType) {
		// The text/html default is overwritten by every branch of the switch below.
		String contentType = "text/html";
		switch (docType) {
		case pdf:
			contentType = "application/pdf";
			break;
		case xls:
			contentType = "application/vnd.ms-excel";
			break;
		// doc and docx report the same content type, matching the shared exporter in export.
		case docx:
			contentType = "application/docx";
		case doc:
			contentType = "application/docx";
			break;
		case rtf:
			
			contentType = "application/rtf";
			break;
		case csv:
			contentType = "text/plain";
			break;
		default:
			contentType = "application/pdf";
			break;
		}
		return contentType;
		
	}

}
