/*
 * Builds query conditions for the person table: callers open Criteria groups with createCriteria
 * or or(), chain and-methods that each record a condition text and a value, and set ordering and
 * row-range bounds. The builder is passed as the parameter object to the person statements in
 * PersonDAOImpl, which read the groups through getOredCriteria.
 */
package com.fensavik.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表person的查询条件
 */
public class PersonSQLBuilder {
	protected String orderByClause;
	protected Integer oracleStart;
	protected Integer oracleEnd;
	protected List oredCriteria;

	public PersonSQLBuilder() {
		oredCriteria = new ArrayList();
	}

	protected PersonSQLBuilder(PersonSQLBuilder example) {
		// The criteria list is shared, not copied, so conditions added through either object show
		// up in both; oracleStart and oracleEnd are not carried over.
		this.orderByClause = example.orderByClause;
		this.oredCriteria = example.oredCriteria;
	}

	public String getOrderByClause() {
		return orderByClause;
	}

	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	public Integer getOracleStart() {
		return oracleStart;
	}

	public void setOracleStart(Integer oracleStart) {
		this.oracleStart = oracleStart;
	}

	public Integer getOracleEnd() {
		return oracleEnd;
	}

	public void setOracleEnd(Integer oracleEnd) {
		this.oracleEnd = oracleEnd;
	}

	public List getOredCriteria() {
		return oredCriteria;
	}

	public Criteria or() {
		// Always adds a new group, even if earlier groups exist.
		Criteria criteria = new Criteria();
		oredCriteria.add(criteria);
		return criteria;
	}

	public Criteria createCriteria() {
		Criteria criteria = new Criteria();
		// Only the first group is registered; calling createCriteria again on a non-empty builder
		// returns a Criteria that is not in oredCriteria, so its conditions are not part of the
		// query.
		if (oredCriteria.size() == 0) {
			oredCriteria.add(criteria);
		}
		return criteria;
	}

	public static class Criteria {
		protected List criteriaWithSingleValue = new ArrayList();

		public boolean isValid() {
			// A group with no conditions reports itself invalid.
			return criteriaWithSingleValue.size() > 0;
		}

		public List getCriteriaWithSingleValue() {
			return criteriaWithSingleValue;
		}

		protected void addCriterion(String condition, Object value) {
			// Each condition is a map with the keys condition and value; for example,
			// andAgeGreaterThanOrEqualTo(18) stores condition age >= with value 18.
			Map map = new HashMap();
			map.put("condition", condition);
			map.put("value", value);
			criteriaWithSingleValue.add(map);
		}

		public Criteria andIdEqualTo(String value) {
			addCriterion("id =", value);
			return this;
		}

		public Criteria andIdLike(String value) {
			// The value is stored as given, so any wildcard such as %li% must be part of it.
			addCriterion("id like", value);
			return this;
		}

		public Criteria andIdGreaterThanOrEqualTo(String value) {
			addCriterion("id >=", value);
			return this;
		}

		public Criteria andIdLessThanOrEqualTo(String value) {
			addCriterion("id <=", value);
			return this;
		}

		public Criteria andNameEqualTo(String value) {
			addCriterion("name =", value);
			return this;
		}

		public Criteria andNameLike(String value) {
			addCriterion("name like", value);
			return this;
		}

		public Criteria andNameGreaterThanOrEqualTo(String value) {
			addCriterion("name >=", value);
			return this;
		}

		public Criteria andNameLessThanOrEqualTo(String value) {
			addCriterion("name <=", value);
			return this;
		}

		public Criteria andAgeEqualTo(Integer value) {
			addCriterion("age =", value);
			return this;
		}

		public Criteria andAgeGreaterThanOrEqualTo(Integer value) {
			addCriterion("age >=", value);
			return this;
		}

		public Criteria andAgeLessThanOrEqualTo(Integer value) {
			addCriterion("age <=", value);
			return this;
		}
	}
}
