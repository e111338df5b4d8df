/*
 * Holds the three fully qualified class names that SqlHelp.getSqlInfo derives from a bean class:
 * the DAO implementation, the SQL builder and its nested Criteria class.
 */
package com.fensavik.dbservice;

public class SqlInfo {
	private String daoImpClass;
	private String sqlBuilder;
	/**
	 * Always the sqlBuilder name followed by "$Criteria" when filled in by getSqlInfo.
	 */
	private String criteriaClass;
	public String getDaoImpClass() {
		return daoImpClass;
	}
	public void setDaoImpClass(String daoImpClass) {
		this.daoImpClass = daoImpClass;
	}
	public String getSqlBuilder() {
		return sqlBuilder;
	}
	public void setSqlBuilder(String sqlBuilder) {
		this.sqlBuilder = sqlBuilder;
	}
	public String getCriteriaClass() {
		return criteriaClass;
	}
	public void setCriteriaClass(String criteriaClass) {
		this.criteriaClass = criteriaClass;
	}
}
