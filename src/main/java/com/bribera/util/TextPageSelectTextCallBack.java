/*
 * Callback for text selected on a TextPage and for a chosen paragraph.
 */
package com.bribera.util;

public interface TextPageSelectTextCallBack {
	void selectTextEvent(String content, TextPage tp, int start, int end, int index);

	void selectParagraph(int paragraph);
}
