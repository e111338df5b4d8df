/*
 * Implements PersonDAO by running named statements of the person namespace on the SqlMapClient
 * given to the constructor, passing the builder or record straight through as the parameter
 * object.
 */
package com.fensavik.example.dao;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.fensavik.example.Person;
import com.fensavik.example.PersonSQLBuilder;

import java.sql.SQLException;
import java.util.List;

public class PersonDAOImpl implements PersonDAO {
	private SqlMapClient sqlMapClient;

	public PersonDAOImpl(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	public int countByExample(PersonSQLBuilder example) throws SQLException {
		// The count statement has to yield an Integer, which is unboxed here.
		Integer count = (Integer) sqlMapClient.queryForObject("person.countByExample", example);
		return count.intValue();
	}

	public List selectByExample(PersonSQLBuilder example) throws SQLException {
		return sqlMapClient.queryForList("person.selectByExample", example);
	}

	public void insertSelective(Person record) throws SQLException {
		sqlMapClient.insert("person.insertSelective", record);
	}

	public int deleteByExample(PersonSQLBuilder example) throws SQLException {
		return sqlMapClient.delete("person.deleteByExample", example);
	}

	public int updateByExampleSelective(Person record, PersonSQLBuilder example) throws SQLException {
		// Wraps record and example so that one parameter object carries both the new values and
		// the conditions.
		UpdateByExampleParms parms = new UpdateByExampleParms(record, example);
		return sqlMapClient.update("person.updateByExampleSelective", parms);
	}

	/**
	 * Inherits the example's order clause and shared criteria list through the copy constructor,
	 * and adds the record.
	 */
	protected static class UpdateByExampleParms extends PersonSQLBuilder {
		private Object record;

		public UpdateByExampleParms(Object record, PersonSQLBuilder example) {
			super(example);
			this.record = record;
		}

		public Object getRecord() {
			return record;
		}
	}
}
