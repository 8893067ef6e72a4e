/*
 * onTouchEvent hands each finger lift to selectAt, which turns the touch point into a character
 * offset through the Layout and then widens it with isWordChar. The index given with the callback
 * is passed back unchanged on every report.
 */
package com.bribera.util;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView that reports the word tapped (start and end offsets in its text) to its callback,
 * or the paragraph when the tap hits no word.
 */
public class TextPage extends TextView {
	private TextPageSelectTextCallBack callBack;
	private int index;

	public TextPage(Context context) {
		super(context);
	}

	public TextPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextpageSelectTextCallBack(TextPageSelectTextCallBack callBack, int index) {
		this.callBack = callBack;
		this.index = index;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (callBack == null) {
			return super.onTouchEvent(event);
		}
		// With a callback set, every event is consumed and only ACTION_UP acts, so the base
		// TextView touch handling is skipped entirely.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			selectAt(event.getX(), event.getY());
		}
		return true;
	}

	private void selectAt(float x, float y) {
		Layout layout = getLayout();
		CharSequence text = getText();
		// Shifts the touch point into layout coordinates by removing padding and adding scroll.
		x = x - getTotalPaddingLeft() + getScrollX();
		y = y - getTotalPaddingTop() + getScrollY();
		int offset = -1;
		if (layout != null && text.length() > 0 && y >= 0 && y < layout.getHeight()) {
			int line = layout.getLineForVertical((int) y);
			if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
				offset = layout.getOffsetForHorizontal(line, x);
				// getOffsetForHorizontal gives the nearest caret boundary; stepping back one when
				// the touch lies left of that boundary, or at the line end, names the character
				// under the finger.
				if (offset > layout.getLineStart(line)
						&& (offset >= layout.getLineEnd(line) || x < layout.getPrimaryHorizontal(offset))) {
					offset--;
				}
			}
		}
		if (offset < 0 || offset >= text.length() || !isWordChar(text.charAt(offset))) {
			callBack.selectParagraph(index);
			return;
		}
		int start = offset;
		int end = offset + 1;
		while (start > 0 && isWordChar(text.charAt(start - 1))) {
			start--;
		}
		while (end < text.length() && isWordChar(text.charAt(end))) {
			end++;
		}
		// Trimming non-letters turns a tap on 'rock-' into rock, while a run of only hyphens or
		// apostrophes trims to nothing and falls back to the paragraph.
		while (start < end && !Character.isLetter(text.charAt(start))) {
			start++;
		}
		while (end > start && !Character.isLetter(text.charAt(end - 1))) {
			end--;
		}
		if (start == end) {
			callBack.selectParagraph(index);
			return;
		}
		callBack.selectTextEvent(text.subSequence(start, end).toString(), this, start, end, index);
	}

	private static boolean isWordChar(char c) {
		return Character.isLetter(c) || c == '\'' || c == '\u2019' || c == '-';
	}
}
