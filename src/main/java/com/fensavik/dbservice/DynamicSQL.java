/*
 * Builds a select statement from caller-supplied column, table and where text and runs it over a
 * JDBC connection. The connection comes from the data source of UtilTools.getPrivateSqlMapClient.
 * Each row comes back as a map in a list. Text that contains any of five write keywords is refused
 * before a connection is opened.
 */
package com.fensavik.dbservice;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.fensavik.core.ext.UtilTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DynamicSQL {
	private static final Logger logger = Logger.getLogger(DynamicSQL.class);

	/**
	 * The $...$ placeholders are filled by plain string replacement. Only the ? markers in the
	 * where text are bound from params.
	 */
	private static String SQL = "select $columns$ from $table$ where $where$";

	public static List exeSelect(String columns, String table, String where,
			Object recordObject, Object... params) throws Exception {
		return exeSelect(columns, table, where, recordObject.getClass(), params);
	}

	public static List exeSelect(String columns, String table, String where,
			Class clazz, Object... params) throws Exception {
		// Blank parts get defaults. For example, if all three parts are blank, the result is
		// select * from dual where 1=1.
		if (UtilTools.isNullOrBlank(columns))
			columns = "*";
		if (UtilTools.isNullOrBlank(table))
			table = "dual";
		if (UtilTools.isNullOrBlank(where))
			where = "1=1";

		String sql = SQL.replace("$columns$", columns);
		sql = sql.replace("$table$", table);
		sql = sql.replace("$where$", where);
		// The token replacement runs after the placeholders are filled, so tokens in any of the
		// three parts become these operator characters.
		sql = sql.replace("#42", "*");
		sql = sql.replace("#43", "+");
		sql = sql.replace("#45", "-");
		sql = sql.replace("#47", "/");

		// The check runs on the whole finished text in lower case, so a listed keyword followed by
		// a space in the column list, table or where text also leads to the exception below.
		if (sql.toLowerCase().indexOf("create ") < 0
				&& sql.toLowerCase().indexOf("drop ") < 0
				&& sql.toLowerCase().indexOf("delete ") < 0
				&& sql.toLowerCase().indexOf("update ") < 0
				&& sql.toLowerCase().indexOf("insert ") < 0) {
			SqlMapClient client = UtilTools.getPrivateSqlMapClient();
			Connection conn = null;
			PreparedStatement st = null;
			ResultSet rst = null;

			try {
				conn = client.getDataSource().getConnection();
				// 只读事务中执行，数据库拒绝任何修改；条件中的?按顺序取params的值
				conn.setAutoCommit(false);
				conn.setReadOnly(true);
				st = conn.prepareStatement(sql);
				for (int i = 0; i < params.length; i++)
					st.setObject(i + 1, params[i]);
				rst = st.executeQuery();
				return DynamicSQL.ResultSet2List(rst);
			} catch (Exception e) {
				logger.error("数据库操作错误:", e);
				throw e;
			} finally {
				// Each close has its own try, so one failing close does not skip the others. The
				// connection is closed last.
				try {
					if (rst != null)
						rst.close();
				} catch (Exception e) {
				}
				try {
					if (st != null)
						st.close();
				} catch (Exception e) {
				}
				try {
					if (conn != null)
						conn.close();
				} catch (Exception e) {
				}
			}
		} else {
			throw new Exception("非法权限的数据操作,不交易只处理数据查询交易!");
		}
	}

	/**
	 * Reads all remaining rows. Each row becomes a LinkedHashMap in column order, keyed by the
	 * column name lowercased and trimmed. If two columns produce the same key, the later one
	 * overwrites the earlier entry.
	 */
	public static List ResultSet2List(ResultSet rst) throws Exception {
		List list = new ArrayList();
		Map map = null;
		ResultSetMetaData rsmd = null;

		rsmd = rst.getMetaData();

		int columnCount = rsmd.getColumnCount();
		while (rst.next()) {
			map = new LinkedHashMap();

			for (int i = 0; i < columnCount; i++) {
				String columnName = rsmd.getColumnName(i + 1);
				String key = columnName.toLowerCase().trim();

				Object obj = rst.getObject(columnName);

				map.put(key, obj);
			}

			list.add(map);
		}

		return list;
	}
}
