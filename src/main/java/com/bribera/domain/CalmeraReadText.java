/*
 * Pairs two strings, cn and en, with plain accessors and no checks.
 */
package com.bribera.domain;

public class CalmeraReadText {

	private String cn;
	private String en;

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getEn() {
		return en;
	}

	public void setEn(String en) {
		this.en = en;
	}
}
