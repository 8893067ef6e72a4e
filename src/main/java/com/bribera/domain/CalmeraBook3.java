/*
 * Mutable record of one book tied to a package id and a user id. Each field is set on its own
 * through its setter and nothing is checked, so Strings start null and ints start at 0.
 */
package com.bribera.domain;

public class CalmeraBook3 {

	private int id;
	private String bookid;
	private String packageid;
	private String userid;
	/**
	 * If compared with Constants.BOOK_STATE_NOT_SELECT (2) or BOOK_STATE_SELECT (3), a state left
	 * at its default 0 matches neither.
	 */
	private int state;
	private String bookname;
	private String bookicon;
	private String publishTime;
	private String description;
	private String press;
	/**
	 * wordsize and publishTime are held as text, so sorting or arithmetic on them needs parsing.
	 */
	private String wordsize;
	private String wordurl;
	private int wordstate;
	private String ISBN;
	/**
	 * changetime is a primitive int here, unlike CalmeraPackage.changetime, which is an Integer
	 * and can be null.
	 */
	private int changetime;
	private String availability;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getPackageid() {
		return packageid;
	}

	public void setPackageid(String packageid) {
		this.packageid = packageid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public void setBookicon(String bookicon) {
		this.bookicon = bookicon;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPress() {
		return press;
	}

	public void setPress(String press) {
		this.press = press;
	}

	public void setWordsize(String wordsize) {
		this.wordsize = wordsize;
	}

	public String getWordurl() {
		return wordurl;
	}

	public void setWordurl(String wordurl) {
		this.wordurl = wordurl;
	}

	public int getWordstate() {
		return wordstate;
	}

	public void setWordstate(int wordstate) {
		this.wordstate = wordstate;
	}

	public void setISBN(String ISBN) {
		this.ISBN = ISBN;
	}

	public void setChangetime(int changetime) {
		this.changetime = changetime;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}
}
