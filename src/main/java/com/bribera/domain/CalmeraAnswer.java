/*
 * Serializable holder for one answer set: four option texts a to d, a type and the right answer,
 * all Strings stored exactly as given, with no check that right names one of the options.
 */
package com.bribera.domain;

import java.io.Serializable;

public class CalmeraAnswer implements Serializable {

	private String a;
	private String b;
	private String c;
	private String d;
	private String type;
	private String right;

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getB() {
		return b;
	}

	public void setB(String b) {
		this.b = b;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getD() {
		return d;
	}

	public void setD(String d) {
		this.d = d;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}
}
