/*
 * Record of one learning session for a user: a date string, a type and three long values.
 */
package com.bribera.domain;

public class CalmeraLearnTime {

	private int id;
	private String userid;
	private String date;
	/**
	 * min, startTime and endTime are separate longs; nothing keeps min in step with endTime minus
	 * startTime, so callers must set all three.
	 */
	private long min;
	private long startTime;
	private long endTime;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getMin() {
		return min;
	}

	public void setMin(long min) {
		this.min = min;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
