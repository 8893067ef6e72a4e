/*
 * Record of a word class for a user: type, package id, book id, class id, name, state and an int
 * size. Values are stored as given.
 */
package com.bribera.domain;

public class CalmeraWordClass {

	private int id;
	private String type;
	private String pacakageid;
	private String bookid;
	private String classid;
	private String className;
	private String userid;
	/**
	 * state is a String, so comparing it with Constants.WORD_CLASS_SELECTED or
	 * WORD_CLASS_NOT_SELECT needs equals; while it is null it matches neither.
	 */
	private String state;
	private int size;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPacakageid(String pacakageid) {
		this.pacakageid = pacakageid;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
