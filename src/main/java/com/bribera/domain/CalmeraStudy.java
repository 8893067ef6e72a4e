/*
 * Data holder linking a book id, a class id and a user id under one numeric id; all values are
 * stored as given, with Strings starting null.
 */
package com.bribera.domain;

public class CalmeraStudy {

	private int id;
	private String bookid;
	private String classid;
	private String userid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
