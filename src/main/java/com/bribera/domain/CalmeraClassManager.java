/*
 * Per-user record for one class. It stores type, learning state, download state, a float progress
 * and a text score, each set independently with no range checks.
 */
package com.bribera.domain;

public class CalmeraClassManager {

	private int id;
	private String bookid;
	private String classid;
	private String userid;
	private String type;
	/**
	 * state and downloadstate default to 0, which equals Constants.CALMERA_CLASS_STATE_NOT_LEAREN
	 * and CALMERA_CLASS_DOWNLOAD_STATE_NOT_DOWNLOAD, so a fresh instance already reads as those
	 * values.
	 */
	private int state;
	private int downloadstate;
	private float progress;
	private String score;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getDownloadstate() {
		return downloadstate;
	}

	public void setDownloadstate(int downloadstate) {
		this.downloadstate = downloadstate;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
}
