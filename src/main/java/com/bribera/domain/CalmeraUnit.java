/*
 * Data holder for one unit of a book: numeric id, book id, unit id, name, description and icon,
 * all stored as given without checks.
 */
package com.bribera.domain;

public class CalmeraUnit {

	private int id;
	private String bookid;
	/**
	 * unitid is text and separate from the numeric id; nothing here keeps the two related.
	 */
	private String unitid;
	private String unitname;
	private String unitdes;
	private String uniticon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getUnitid() {
		return unitid;
	}

	public void setUnitid(String unitid) {
		this.unitid = unitid;
	}

	public String getUnitname() {
		return unitname;
	}

	public void setUnitname(String unitname) {
		this.unitname = unitname;
	}

	public String getUnitdes() {
		return unitdes;
	}

	public void setUnitdes(String unitdes) {
		this.unitdes = unitdes;
	}

	public void setUniticon(String uniticon) {
		this.uniticon = uniticon;
	}
}
