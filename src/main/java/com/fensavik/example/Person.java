/*
 * Model of one person row with id, name and age; age is an Integer, so an absent value stays null
 * instead of 0.
 */
package com.fensavik.example;

import com.fensavik.core.BaseMapModel;

/**
 * 示例表person的模型
 */
public class Person extends BaseMapModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private Integer age;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}
}
