/*
 * Builds a one-sheet .xls workbook from a list of records and can turn it into an in-memory byte
 * stream. getExcelStream calls toExcel, then writes the finished workbook into a
 * ByteArrayOutputStream. toExcel writes a header row: a sequence-number column, then the
 * comma-separated titles. It then writes one row per list element, read either as a Map or through
 * property lookup. When at least one numeric column was totalled, it adds a totals row under the
 * data. Running totals are kept per field name in a map that is local to each call, so calls share
 * no state.
 */
package com.fensavik.export;

import com.fensavik.core.ext.UtilTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.postgresql.util.PGobject;

/**
 * 功能：数据导出为Excel<br>
 *
 */
public class ExcelExport {
	private static final Logger logger = Logger.getLogger(ExcelExport.class);

	/**
	 * 获取Excel字节流
	 * @param title
	 * @param columnfields
	 * @param columntitles
	 * @param list
	 * @return
	 */
	public static ByteArrayOutputStream getExcelStream(String title,
			String columnfields, String columntitles, List list) throws Exception {
		// Both are declared outside the try so the finally block can reach them after a failure.
		HSSFWorkbook wb = null;
		ByteArrayOutputStream bos = null;
		try {
			wb = toExcel(title, columnfields, columntitles, list);
			bos = new ByteArrayOutputStream();
			wb.write(bos);
		} catch (Exception e) {
			// The error is logged here and rethrown, so the caller still gets the original
			// exception.
			logger.error(e);
			throw e;
		} finally {
			// Closing a ByteArrayOutputStream has no effect on its buffer, so the stream returned
			// below still holds the written bytes.
			if (wb != null) {
				try {
					bos.close();
					wb.close();
				} catch (IOException e) {
				}
			}
		}
		return bos;

	}

	/**
	 * 写入到Excel
	 * @param title
	 * @param columnfields
	 * @param columntitles
	 * @param list
	 * @throws Exception
	 */
	public static HSSFWorkbook toExcel(String title, String columnfields,
			String columntitles, List list) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(title);
		// Row 0 is the header; column 0 holds the sequence label and the titles start at column 1.
		HSSFRow row = sheet.createRow(0);
		HSSFCellStyle style = wb.createCellStyle();
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		HSSFCell cell = row.createCell(0);
		cell.setCellValue("序号");
		cell.setCellStyle(style);

		// Titles and field names are paired by position. For example, titles "名称,数量" with fields
		// "name,qty" put name under column 1 and qty under column 2.
		String[] ctitles = columntitles.split(",");
		for (int i = 0; i < ctitles.length; i++) {
			cell = row.createCell(i + 1);
			cell.setCellValue(ctitles[i]);
			cell.setCellStyle(style);
		}

		Map<String, Object> sumMap = new LinkedHashMap<String, Object>();
		String[] cfields = columnfields.split(",");

		boolean sumFlag = false;

		// Element j goes to sheet row j+1, and its column 0 holds j+1, so the first element is
		// numbered 1 and sits in row 1.
		for (int j = 0; j < list.size(); j++) {
			row = sheet.createRow(j + 1);
			HSSFCell cellindex = row.createCell(0);
			cellindex.setCellValue(j + 1);
			cellindex.setCellStyle(style);

			Object listObj = list.get(j);

			// The loop stops at the shorter of the two arrays, so a title with no matching field
			// gets a header cell but no data cells.
			for (int k = 0; k < ctitles.length && k < cfields.length; k++) {
				Object obj = null;
				// Map records are read by key; other objects go through UtilTools.getProperty, and
				// any exception there leaves obj null, giving an empty cell.
				if (listObj instanceof Map) {
					obj = ((Map) listObj).get(cfields[k]);
				} else {

					try {
						obj = UtilTools.getProperty(listObj, cfields[k]);
					} catch (Exception e) {
					}
				}

				// A PGobject is replaced by its string value, which then falls to the text branch
				// below.
				if (obj instanceof PGobject) {
					PGobject pGobject = (PGobject) obj;
					obj = pGobject.getValue();

				}
				if (obj == null) {
					row.createCell(k + 1).setCellValue("");
				} else if (obj instanceof Number) {

					if (obj instanceof Integer) {

						row.createCell(k + 1).setCellValue(
								(Integer) obj);
						// Columns whose title contains 价格, 标志 or 状态 are shown but never totalled;
						// every other Integer column is added into sumMap.
						if (ctitles[k].indexOf("价格") < 0
								&& ctitles[k].indexOf("标志") < 0
								&& ctitles[k].indexOf("状态") < 0) {
							// The first value seen for a field seeds its total; each later one is
							// added to the stored total.
							Object previous = sumMap.get(cfields[k]);
							if (previous == null) {
								Integer sum = (Integer) obj;
								sumMap.put(cfields[k], sum);
							} else {
								Integer sum = (Integer) obj
										+ (Integer) previous;
								sumMap.put(cfields[k], sum);
							}
							// A single qualifying value anywhere is enough to make the totals row
							// appear.
							sumFlag = true;
						}
					} else if (obj instanceof Long) {
						row.createCell(k + 1)
								.setCellValue((Long) obj);
						if (ctitles[k].indexOf("价格") < 0
								&& ctitles[k].indexOf("标志") < 0
								&& ctitles[k].indexOf("状态") < 0) {
							Object previous = sumMap.get(cfields[k]);
							if (previous == null) {
								Long sumLong = (Long) obj;
								sumMap.put(cfields[k], sumLong);
							} else {
								Long sumLong = (Long) obj + (Long) previous;
								sumMap.put(cfields[k], sumLong);
							}
							sumFlag = true;
						}
					} else if (obj instanceof BigDecimal) {
						// The value is rounded half-up to two places before it is written and
						// summed. For example, 12.345 becomes 12.35, and totals for BigDecimal
						// columns are stored as Double.
						double amount = ((BigDecimal) obj).setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						row.createCell(k + 1).setCellValue(amount);
						if (ctitles[k].indexOf("价格") < 0
								&& ctitles[k].indexOf("标志") < 0
								&& ctitles[k].indexOf("状态") < 0) {
							Object previous = sumMap.get(cfields[k]);
							if (previous == null) {
								Double sumDouble = amount;
								sumMap.put(cfields[k], sumDouble);
							} else {
								Double sumDouble = (Double) previous + amount;
								sumMap.put(cfields[k], sumDouble);
							}
							sumFlag = true;
						}
					} else if (obj instanceof Double) {
						// The cell shows the double rounded to two places (2.005 through
						// BigDecimal.valueOf becomes 2.01). The running total adds the raw double
						// obj, not amountDouble.
						BigDecimal digDecimal = BigDecimal.valueOf((Double) obj);
						double amountDouble = digDecimal.setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						row.createCell(k + 1).setCellValue(
								amountDouble);
						if (ctitles[k].indexOf("价格") < 0
								&& ctitles[k].indexOf("标志") < 0
								&& ctitles[k].indexOf("状态") < 0) {

							Object previous = sumMap.get(cfields[k]);
							if (previous == null) {
								Double sumDouble = (Double) obj;
								sumMap.put(cfields[k], sumDouble);
							} else {
								Double sumDouble = (Double) previous
										+ (Double) obj;
								sumMap.put(cfields[k], sumDouble);
							}
							sumFlag = true;
						}
					} else {

						// Any other Number is parsed from its text, rounded to two places and
						// written, but it is not added to any total.
						BigDecimal digDecimal = new BigDecimal(Double
								.valueOf(obj.toString()));
						double amountDouble = digDecimal.setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						row.createCell(k + 1).setCellValue(amountDouble);
					}

				} else {
					// Values that are not numbers are written as their toString text.
					row.createCell(k + 1).setCellValue(obj.toString());
				}
			}
		}

		if (sumFlag) {

			// The totals row goes directly below the last data row; with three records it is sheet
			// row 4.
			row = sheet.createRow(list.size() + 1);
			HSSFCell cellsum = row.createCell(0);
			cellsum.setCellValue("合计：");
			cellsum.setCellStyle(style);

			
			for (int l = 0; l < ctitles.length && l < cfields.length; l++) {

				// A field with no entry in sumMap gets an empty cell in the totals row.
				Object sumValue = sumMap.get(cfields[l]);

				if (sumValue == null) {
					row.createCell(l + 1).setCellValue("");
				} else if (sumValue instanceof Number) {

					if (sumValue instanceof Integer) {

						row.createCell(l + 1).setCellValue(
								(Integer) sumValue);
					} else if (sumValue instanceof Long) {
						row.createCell(l + 1).setCellValue(
								(Long) sumValue);
					} else if (sumValue instanceof BigDecimal) {

						double sumAmount = ((BigDecimal) sumValue).setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						row.createCell(l + 1).setCellValue(sumAmount);

					} else if (sumValue instanceof Double) {
						// Double totals are rounded to two places only at this point, when they
						// are written.
						BigDecimal sumDecimal = BigDecimal.valueOf(
								(Double) sumValue);
						double sumAmountDouble = sumDecimal.setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();

						row.createCell(l + 1).setCellValue(
								sumAmountDouble);
					} else {
						double sumAmount = ((BigDecimal) sumValue).setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						row.createCell(l + 1).setCellValue(sumAmount);
					}

				} else {
					row.createCell(l + 1).setCellValue("");
				}

			}
		}

		sumMap.clear();
		sumMap = null;
		return wb;
	}

}
