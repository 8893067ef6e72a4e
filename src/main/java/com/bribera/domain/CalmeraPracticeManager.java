/*
 * Serializable practice entry with question text, number, type and its CalmeraAnswer; because
 * CalmeraAnswer is also Serializable, serializing an entry carries the answer along.
 */
package com.bribera.domain;

import java.io.Serializable;

public class CalmeraPracticeManager implements Serializable {

	private String que;
	private String num;
	private String type;
	private CalmeraAnswer asw;

	public String getQue() {
		return que;
	}

	public void setQue(String que) {
		this.que = que;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setType(String type) {
		this.type = type;
	}

	public CalmeraAnswer getAsw() {
		return asw;
	}

	public void setAsw(CalmeraAnswer asw) {
		this.asw = asw;
	}
}
