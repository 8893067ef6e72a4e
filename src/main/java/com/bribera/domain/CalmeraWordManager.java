/*
 * Per-user progress record for one word: whether it is in the new-words book, plus counters of
 * right answers, prompts and wrong answers.
 */
package com.bribera.domain;

public class CalmeraWordManager {

	private int id;
	private String userid;
	private String wordname;
	/**
	 * Held as text, not a boolean, so its value is whatever string the caller stores.
	 */
	private String isAddToNewWordsBood;
	/**
	 * The counters are plain ints with setters only and no increment method, so updating one means
	 * read, add and set back; nothing stops negative values.
	 */
	private int rightTimes;
	private int promptTimes;
	private int worongTimes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getWordname() {
		return wordname;
	}

	public void setWordname(String wordname) {
		this.wordname = wordname;
	}

	public String getIsAddToNewWordsBood() {
		return isAddToNewWordsBood;
	}

	public void setIsAddToNewWordsBood(String isAddToNewWordsBood) {
		this.isAddToNewWordsBood = isAddToNewWordsBood;
	}

	public int getRightTimes() {
		return rightTimes;
	}

	public void setRightTimes(int rightTimes) {
		this.rightTimes = rightTimes;
	}

	public int getPromptTimes() {
		return promptTimes;
	}

	public void setPromptTimes(int promptTimes) {
		this.promptTimes = promptTimes;
	}

	public int getWorongTimes() {
		return worongTimes;
	}

	public void setWorongTimes(int worongTimes) {
		this.worongTimes = worongTimes;
	}
}
