// Stands in for the MPAndroidChart 1.x view base com.github.mikephil.charting.charts.BarLineChartBase: plain grid background and borders.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public abstract class BarLineChartBase<T> extends Chart<T> {

	public enum BorderPosition {
		LEFT, RIGHT, TOP, BOTTOM
	}

	protected boolean mStartAtZero = true;
	protected boolean mHighlightIndicatorEnabled = true;
	protected boolean mDrawVerticalGrid = true;
	protected boolean mDrawGridBackground = true;
	protected BorderPosition[] mBorderPositions = new BorderPosition[] { BorderPosition.BOTTOM, BorderPosition.LEFT };

	public BarLineChartBase(Context context) {
		super(context);
	}

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStartAtZero(boolean enabled) {
		mStartAtZero = enabled;
	}

	/**
	 * Only stored and never read, so no highlight indicator is drawn in this stub, whereas in
	 * MPAndroidChart this switches the indicator shown at a highlighted value.
	 */
	public void setHighlightIndicatorEnabled(boolean enabled) {
		mHighlightIndicatorEnabled = enabled;
	}

	public void setDrawVerticalGrid(boolean enabled) {
		mDrawVerticalGrid = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setBorderPositions(BorderPosition[] positions) {
		mBorderPositions = positions;
	}

	protected void drawFrame(Canvas canvas, float left, float top, float right, float bottom, int xCount) {
		mPaint.setStyle(Paint.Style.FILL);
		if (mDrawGridBackground) {
			mPaint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(left, top, right, bottom, mPaint);
		}
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(1f);
		for (int i = 0; mDrawVerticalGrid && i < xCount; i++) {
			float x = xCount == 1 ? left : left + (right - left) * i / (xCount - 1);
			canvas.drawLine(x, top, x, bottom, mPaint);
		}
		for (BorderPosition p : mBorderPositions) {
			if (p == BorderPosition.LEFT) {
				canvas.drawLine(left, top, left, bottom, mPaint);
			} else if (p == BorderPosition.RIGHT) {
				canvas.drawLine(right, top, right, bottom, mPaint);
			} else if (p == BorderPosition.TOP) {
				canvas.drawLine(left, top, right, top, mPaint);
			} else {
				canvas.drawLine(left, bottom, right, bottom, mPaint);
			}
		}
	}
}
