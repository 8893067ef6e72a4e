/*
 * Plain data holder for one package entry. Its private fields are exposed through getters and
 * setters with no validation or constructor, so each String starts null and each int starts at 0
 * until set.
 */
package com.bribera.domain;

public class CalmeraAllPackage {

	private int id;
	private String packageid;
	private String packagename;
	/**
	 * price is kept as text, so any sum or comparison needs parsing first and must cope with null.
	 */
	private String price;
	private String description;
	private int finish;
	private int appinit;
	private String packageicon;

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

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFinish(int finish) {
		this.finish = finish;
	}

	public int getAppinit() {
		return appinit;
	}

	public void setAppinit(int appinit) {
		this.appinit = appinit;
	}

	public String getPackageicon() {
		return packageicon;
	}

	public void setPackageicon(String packageicon) {
		this.packageicon = packageicon;
	}
}
