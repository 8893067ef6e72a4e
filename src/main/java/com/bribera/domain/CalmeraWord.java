/*
 * Data holder for one word entry: the word name, a class id, the forms wordpl, wordpast, worddone,
 * wording, wordthird, worder and wordest, an example sentence, two voice strings, pham and phen,
 * and a meaning. No field is derived from another; each form is stored exactly as set, so a
 * missing one stays null rather than being built from wordname.
 */
package com.bribera.domain;

public class CalmeraWord {

	private int id;
	private String wordname;
	/**
	 * classid is a String, the same type as classid in CalmeraClass and CalmeraWordClass.
	 */
	private String classid;
	private String wordpl;
	private String wordpast;
	private String worddone;
	private String wording;
	private String wordthird;
	private String worder;
	private String wordest;
	private String sentence;
	/**
	 * voice and localvoice are two independent strings; nothing here chooses between them or keeps
	 * them in step.
	 */
	private String voice;
	private String localvoice;
	/**
	 * pham and phen are stored as raw text with no format check.
	 */
	private String pham;
	private String phen;
	private String meaning;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getWordname() {
		return wordname;
	}

	public void setWordname(String wordname) {
		this.wordname = wordname;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public void setWordpl(String wordpl) {
		this.wordpl = wordpl;
	}

	public String getWordpast() {
		return wordpast;
	}

	public void setWordpast(String wordpast) {
		this.wordpast = wordpast;
	}

	public String getWorddone() {
		return worddone;
	}

	public void setWorddone(String worddone) {
		this.worddone = worddone;
	}

	public String getWording() {
		return wording;
	}

	public void setWording(String wording) {
		this.wording = wording;
	}

	public void setWordthird(String wordthird) {
		this.wordthird = wordthird;
	}

	public String getWorder() {
		return worder;
	}

	public void setWorder(String worder) {
		this.worder = worder;
	}

	public String getWordest() {
		return wordest;
	}

	public void setWordest(String wordest) {
		this.wordest = wordest;
	}

	public String getSentence() {
		return sentence;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getLocalvoice() {
		return localvoice;
	}

	public void setLocalvoice(String localvoice) {
		this.localvoice = localvoice;
	}

	public String getPham() {
		return pham;
	}

	public void setPham(String pham) {
		this.pham = pham;
	}

	public String getPhen() {
		return phen;
	}

	public void setPhen(String phen) {
		this.phen = phen;
	}

	public String getMeaning() {
		return meaning;
	}

	public void setMeaning(String meaning) {
		this.meaning = meaning;
	}
}
