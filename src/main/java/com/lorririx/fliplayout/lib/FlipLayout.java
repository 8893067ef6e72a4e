/*
 * Frame layout that keeps its first child visible and its second hidden, or the reverse, according
 * to a flipped flag. It registers itself as its own click listener, and each click while clickable
 * toggles the flag and updates visibility between the listener's start and end calls. The initial
 * side is applied once inflation has added the children.
 */
package com.lorririx.fliplayout.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Two children, front (first) and back (second); a click flips to the other side and tells the
 * listener. setClickable(false) locks it.
 */
public class FlipLayout extends FrameLayout implements View.OnClickListener {

	/**
	 * Callbacks around one click: onClick and onFlipStart before the side changes, onFlipEnd after
	 * it.
	 */
	public interface OnFlipListener {
		void onClick(FlipLayout view);

		void onFlipStart(FlipLayout view);

		void onFlipEnd(FlipLayout view);
	}

	private OnFlipListener listener;
	/**
	 * Starts false, so the front side shows first.
	 */
	private boolean flipped;

	public FlipLayout(Context context) {
		super(context);
		// Each constructor sets this view as its own click listener, so a later setOnClickListener
		// on it replaces the flipping.
		setOnClickListener(this);
	}

	public FlipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public FlipLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children from XML exist only once inflation ends, so the first side is applied here.
		showSide();
	}

	public void setOnFlipListener(OnFlipListener listener) {
		this.listener = listener;
	}

	public View getFrontView() {
		// Returns null when the layout has no children; getBackView returns null with fewer than
		// two.
		return getChildAt(0);
	}

	public View getBackView() {
		return getChildAt(1);
	}

	@Override
	public void onClick(View v) {
		// Dispatch only reaches here for a clickable view, so this check covers a direct call
		// while locked.
		if (!isClickable()) {
			return;
		}
		if (listener != null) {
			listener.onClick(this);
			listener.onFlipStart(this);
		}
		// The flag is toggled between the start and end callbacks, so onFlipEnd sees the new side.
		flipped = !flipped;
		showSide();
		if (listener != null) {
			listener.onFlipEnd(this);
		}
	}

	private void showSide() {
		// Null checks let a layout with one child, or none, flip without failing.
		if (getFrontView() != null) {
			getFrontView().setVisibility(flipped ? View.GONE : View.VISIBLE);
		}
		if (getBackView() != null) {
			getBackView().setVisibility(flipped ? View.VISIBLE : View.GONE);
		}
	}
}
