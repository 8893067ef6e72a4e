// Stands in for the MPAndroidChart 1.x base view com.github.mikephil.charting.charts.Chart: keeps the data and draws it plainly, without animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Legend;

public abstract class Chart<T> extends View {
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected T mData;
	protected String mDescription = "Description";
	protected String mNoDataTextDescription;
	protected String mUnit = "";
	protected boolean mDrawYValues = true;
	protected boolean mTouchEnabled = true;
	protected Entry[] mHighlighted;
	private final Legend mLegend = new Legend();

	public Chart(Context context) {
		this(context, null);
	}

	public Chart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Chart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public T getData() {
		return mData;
	}

	public void setData(T data) {
		mData = data;
		invalidate();
	}

	public Legend getLegend() {
		return mLegend;
	}

	public void setDescription(String desc) {
		mDescription = desc;
		invalidate();
	}

	public void setNoDataTextDescription(String text) {
		mNoDataTextDescription = text;
	}

	public void setUnit(String unit) {
		mUnit = unit;
	}

	public void setDrawYValues(boolean enabled) {
		mDrawYValues = enabled;
	}

	/**
	 * Only stores the flag. The stub has no touch handling at all, whereas MPAndroidChart uses
	 * this setting to turn its touch gestures on or off.
	 */
	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	/**
	 * The entries are kept and a redraw is asked for, but neither LineChart nor PieChart here
	 * reads mHighlighted, so nothing is marked, unlike MPAndroidChart, which draws the highlight.
	 */
	public void highlightValues(Entry[] highs) {
		mHighlighted = highs;
		invalidate();
	}

	public void animateX(int durationMillis) {
		invalidate();
	}

	public void animateXY(int durationMillisX, int durationMillisY) {
		invalidate();
	}

	protected String format(float value) {
		return (value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value)) + mUnit;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		if (mData == null) {
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
			if (mNoDataTextDescription != null) {
				canvas.drawText(mNoDataTextDescription, getWidth() / 2f, getHeight() / 2f + mPaint.getTextSize() * 1.5f, mPaint);
			}
			return;
		}
		drawData(canvas);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(mDescription, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), mPaint);
	}

	protected abstract void drawData(Canvas canvas);
}
