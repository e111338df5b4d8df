/*
 * Operations on the person table driven by PersonSQLBuilder conditions: count, select, delete and
 * selective update by example, plus selective insert of a Person record, each of which can fail
 * with SQLException.
 */
package com.fensavik.example.dao;

import com.fensavik.example.Person;
import com.fensavik.example.PersonSQLBuilder;
import com.fensavik.system.MiniserviceBaseDao;

import java.sql.SQLException;
import java.util.List;

public interface PersonDAO extends MiniserviceBaseDao {
	int countByExample(PersonSQLBuilder example) throws SQLException;

	List selectByExample(PersonSQLBuilder example) throws SQLException;

	void insertSelective(Person record) throws SQLException;

	int deleteByExample(PersonSQLBuilder example) throws SQLException;

	int updateByExampleSelective(Person record, PersonSQLBuilder example) throws SQLException;
}
