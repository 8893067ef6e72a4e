/*
 * Per-user record of a package: its id, name, owner text, icon, description, end time and change
 * counter. Every value is stored through plain setters with no validation.
 */
package com.bribera.domain;

public class CalmeraPackage {

	private int id;
	private String packageid;
	private String userid;
	/**
	 * state defaults to 0, which equals Constants.PACKAGE_STATE_NOT_SELECT, so an unset package
	 * reads as not selected.
	 */
	private int state;
	private String packagename;
	private String packageBelong;
	private String packageicon;
	private String packagedes;
	private String endtime;
	/**
	 * changetime is a boxed Integer, so it can be null; unboxing it into an int while it is unset
	 * throws NullPointerException.
	 */
	private Integer changetime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getPackageBelong() {
		return packageBelong;
	}

	public void setPackageBelong(String packageBelong) {
		this.packageBelong = packageBelong;
	}

	public String getPackageicon() {
		return packageicon;
	}

	public void setPackageicon(String packageicon) {
		this.packageicon = packageicon;
	}

	public void setPackagedes(String packagedes) {
		this.packagedes = packagedes;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public Integer getChangetime() {
		return changetime;
	}

	public void setChangetime(Integer changetime) {
		this.changetime = changetime;
	}
}
