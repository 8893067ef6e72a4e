/*
 * Profile data for one user: ids, names, icon, ticket text, contact details, school details, three
 * String fields with list in their names, and a long date. Each field is set independently with no
 * validation, so Strings start null and date starts at 0.
 */
package com.bribera.domain;

public class CalmeraUserInfo {

	private int id;
	private String userid;
	private String username;
	private String nikiname;
	private String usericon;
	/**
	 * ticket and tickettimeString are separate Strings; nothing here checks one against the other
	 * or expires the ticket.
	 */
	private String ticket;
	private String tickettimeString;
	private String phone;
	private String email;
	private String location;
	private String school;
	private String grade;
	/**
	 * Despite their names these three fields are single Strings, so any list structure inside them
	 * is built and parsed by callers, not here.
	 */
	private String viplistString;
	private String packagelistString;
	private String samleListString;
	/**
	 * date is a long, while tickettimeString is a String, so the two time values use different
	 * types and cannot be compared directly.
	 */
	private long date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNikiname() {
		return nikiname;
	}

	public void setNikiname(String nikiname) {
		this.nikiname = nikiname;
	}

	public String getUsericon() {
		return usericon;
	}

	public void setUsericon(String usericon) {
		this.usericon = usericon;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public void setTickettimeString(String tickettimeString) {
		this.tickettimeString = tickettimeString;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setViplistString(String viplistString) {
		this.viplistString = viplistString;
	}

	public String getPackagelistString() {
		return packagelistString;
	}

	public void setPackagelistString(String packagelistString) {
		this.packagelistString = packagelistString;
	}

	public String getSamleListString() {
		return samleListString;
	}

	public void setSamleListString(String samleListString) {
		this.samleListString = samleListString;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
