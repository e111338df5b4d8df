/*
 * Holds the paging and sorting settings for a query: page number, page size, comma-separated
 * condition property names, an order-by string and a result list. The setters adjust out-of-range
 * paging values.
 */
package com.fensavik.dbservice;

import java.util.List;

public class DbSelect {
	private int page=1;//当前页
	private int rows=15;//每页大小
	//查询的条件字段,分隔
	private String proNames;
	//排序
	private String orderBy;
	private List record;
	public int getPage() {
		return page;
	}
	/**
	 * A zero or negative page becomes 1, so the start row that ExeSQL.selectBetween computes is
	 * never below 1.
	 */
	public void setPage(int page) {
		//不能小于1
		if(page<=0){
			this.page = 1;
		}else{
			this.page = page;
		}
	}
	public int getRows() {
		return rows;
	}
	public void setRows(int rows) {
		// Zero falls back to the default of 15, and any negative size is stored as
		// Integer.MAX_VALUE.
		if(rows==0){
			this.rows = 15;
		}else if(rows<0){
			this.rows = Integer.MAX_VALUE;
		}else{
			this.rows = rows;
		}
	}
	public String getProNames() {
		return proNames;
	}
	public void setProNames(String proNames) {
		this.proNames = proNames;
	}
	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	public List getRecord() {
		return record;
	}
	public void setRecord(List record) {
		this.record = record;
	}


}
