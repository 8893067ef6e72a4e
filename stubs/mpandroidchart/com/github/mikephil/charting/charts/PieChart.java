// Stands in for the MPAndroidChart 1.x view com.github.mikephil.charting.charts.PieChart: plain slices proportional to the values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {
	private final RectF mRect = new RectF();
	private int mHoleColor = Color.WHITE;
	private float mHoleRadius = 50f;
	private boolean mDrawHole = true;
	private String mCenterText;
	private boolean mDrawCenterText = true;
	private boolean mDrawXValues = true;
	private boolean mUsePercentValues;
	private float mRotationAngle = 270f;
	private boolean mRotationEnabled = true;

	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHoleColor(int color) {
		mHoleColor = color;
	}

	public void setHoleRadius(float percent) {
		mHoleRadius = percent;
	}

	public void setDrawHoleEnabled(boolean enabled) {
		mDrawHole = enabled;
	}

	public void setCenterText(String text) {
		mCenterText = text;
	}

	public void setDrawCenterText(boolean enabled) {
		mDrawCenterText = enabled;
	}

	public void setDrawXValues(boolean enabled) {
		mDrawXValues = enabled;
	}

	public void setUsePercentValues(boolean enabled) {
		mUsePercentValues = enabled;
	}

	public void setRotationAngle(float angle) {
		mRotationAngle = angle;
	}

	/**
	 * Only stored. This stub handles no touch, so the pie can never be turned by dragging, unlike
	 * MPAndroidChart, where enabling this lets the user rotate it.
	 */
	public void setRotationEnabled(boolean enabled) {
		mRotationEnabled = enabled;
	}

	@Override
	protected void drawData(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		if (radius <= 0) {
			return;
		}
		mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		PieDataSet set = mData.getDataSet();
		float sum = set.getYValueSum();
		float angle = mRotationAngle;
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; sum > 0 && i < set.getYVals().size(); i++) {
			Entry e = set.getYVals().get(i);
			float sweep = Math.abs(e.getVal()) / sum * 360f;
			mPaint.setColor(set.getColor(i));
			canvas.drawArc(mRect, angle + set.getSliceSpace() / 2f, Math.max(0f, sweep - set.getSliceSpace()), true, mPaint);
			double mid = Math.toRadians(angle + sweep / 2f);
			float tr = mDrawHole ? radius * (1 + mHoleRadius / 100f) / 2f : radius * 0.6f;
			float tx = cx + (float) (tr * Math.cos(mid));
			float ty = cy + (float) (tr * Math.sin(mid));
			mPaint.setColor(Color.WHITE);
			if (mDrawYValues) {
				canvas.drawText(mUsePercentValues ? format(Math.abs(e.getVal()) / sum * 100f) + " %" : format(e.getVal()), tx, ty, mPaint);
			}
			if (mDrawXValues && e.getXIndex() < mData.getXVals().size()) {
				canvas.drawText(mData.getXVals().get(e.getXIndex()), tx, ty + mPaint.getTextSize(), mPaint);
			}
			angle += sweep;
		}
		if (mDrawHole) {
			mPaint.setColor(mHoleColor);
			canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
		}
		if (mDrawCenterText && mCenterText != null) {
			mPaint.setColor(Color.BLACK);
			canvas.drawText(mCenterText, cx, cy, mPaint);
		}
	}
}
