/*
 * Method names and name fragments that the reflective lookups in this package match against by
 * string. A value must equal the target method or class-name part exactly, so changing one changes
 * which method is found at runtime.
 */
package com.fensavik.dbservice;

public class ExeSqlStatic {
	/**
	 * Used with DAO and DAOIMPL in ExeSQL.selectBetween to derive a builder class name from the
	 * DAO base class name.
	 */
	public static final String SQLBUILDER="SQLBuilder";//创建SqlBuilder对象
	public static final String DAO="dao";//数据访问对象
	public static final String DAOIMPL="DAOImpl";//数据访问对象实现类结尾
	public static final String CRITERIA="Criteria";//创建一个判定对象
	public static final String SETFORUPDATE="setForUpdate";//创建更新判定对象
	public static final String CREATECRITERIA="createCriteria";//sqlBuilder创建一个判定对象
	public static final String UPDATE="updateByPrimaryKeySelective";//更新
	public static final String DELETE="deleteByExample";//删除方法
	public static final String SELECTWITHBLOB="selectByExampleWithBLOBs";//带blob的   查询方法
	public static final String SELECT="selectByExample";//查询方法

	public static final String AND="and";//and
	public static final String Like="Like";//like
	public static final String EQUALTO="EqualTo";//相同,拼接出来的是fieldEqualTo
	/**
	 * Used together with SETORACLEEND; both setters receive the 1-based row numbers computed in
	 * ExeSQL.
	 */
	public static final String SETORALCESTART="setOracleStart";//fororacle
	public static final String SETORACLEEND="setOracleEnd";//anotherfororacle
	public static final String SETORDERBYCLAUSE="setOrderByClause";//order by 排序
	public static final String INSERTSELECTIVE = "insertSelective";
	/**
	 * Invoked by DbTransBean with two arguments: the record, then the condition builder.
	 */
	public static final String UPDATEBYEXAMPLESELECTIVE = "updateByExampleSelective";	
	public static final String GREATERTHANOREQUALTO = "GreaterThanOrEqualTo";	
	public static final String COUNTBYEXAMPLE = "countByExample";
	public static final String LESSTHANOREQUALTO = "LessThanOrEqualTo";
	public static final String WITHBLOBS = "WithBLOBs";
}
