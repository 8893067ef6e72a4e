package com.bribera.util;

/**
 * One lyric line: start time in ms, English text and its Chinese translation.
 */
public class LrcBean {
	public int beginTime;
	public String lrcBody;
	public String lrccn;
}
