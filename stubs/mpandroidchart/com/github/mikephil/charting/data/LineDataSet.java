// Stands in for the MPAndroidChart 1.x class com.github.mikephil.charting.data.LineDataSet.
package com.github.mikephil.charting.data;

import java.util.List;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class LineDataSet extends DataSet {
	private float mLineWidth = 1f;
	private float mCircleSize = 4f;
	private int mCircleColor = Color.rgb(140, 234, 255);
	private int mFillColor = Color.rgb(140, 234, 255);
	private int mFillAlpha = 85;
	private DashPathEffect mDashPathEffect;

	public LineDataSet(List<Entry> yVals, String label) {
		super(yVals, label);
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getCircleSize() {
		return mCircleSize;
	}

	public void setCircleSize(float size) {
		mCircleSize = size;
	}

	public int getCircleColor() {
		return mCircleColor;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}

	public int getFillAlpha() {
		return mFillAlpha;
	}

	public void setFillAlpha(int alpha) {
		mFillAlpha = alpha;
	}

	public DashPathEffect getDashPathEffect() {
		return mDashPathEffect;
	}

	public void enableDashedLine(float lineLength, float spaceLength, float phase) {
		mDashPathEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
	}
}
