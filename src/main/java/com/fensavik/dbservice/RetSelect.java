/*
 * Result holder pairing a total record count with the list of rows returned for the current query.
 */
package com.fensavik.dbservice;

import java.util.List;

/**
 * 查询结果：总数与当前页记录
 */
public class RetSelect {
	private int total;
	private List rows;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List getRows() {
		return rows;
	}

	public void setRows(List rows) {
		this.rows = rows;
	}
}
