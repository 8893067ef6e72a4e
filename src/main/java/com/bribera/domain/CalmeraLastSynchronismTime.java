/*
 * Holds an id, a user id and a last time; lasttime is a String, so comparing two of them needs
 * parsing first.
 */
package com.bribera.domain;

public class CalmeraLastSynchronismTime {

	private int id;
	private String userid;
	private String lasttime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getLasttime() {
		return lasttime;
	}

	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}
}
