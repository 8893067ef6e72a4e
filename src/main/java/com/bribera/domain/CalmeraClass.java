/*
 * Data holder for one class entry, keyed by a numeric id and by string ids for book, unit, class
 * and package. It holds title, resource URL text, description, availability and size as Strings,
 * all stored as given with no checks.
 */
package com.bribera.domain;

public class CalmeraClass {

	private int id;
	private String bookid;
	private String unitid;
	private String classid;
	private String title;
	private String resurl;
	private String classdes;
	private String packageid;
	private String availabitity;
	private String size;
	/**
	 * type is an int here, while the type fields of CalmeraClassManager and CalmeraLearnTime are
	 * Strings, so the String constants Constants.CALMERA_TYPE_* cannot be compared with it
	 * directly.
	 */
	private int type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setUnitid(String unitid) {
		this.unitid = unitid;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getResurl() {
		return resurl;
	}

	public void setResurl(String resurl) {
		this.resurl = resurl;
	}

	public String getClassdes() {
		return classdes;
	}

	public void setClassdes(String classdes) {
		this.classdes = classdes;
	}

	public void setPackageid(String packageid) {
		this.packageid = packageid;
	}

	public String getAvailabitity() {
		return availabitity;
	}

	public void setAvailabitity(String availabitity) {
		this.availabitity = availabitity;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setType(int type) {
		this.type = type;
	}
}
