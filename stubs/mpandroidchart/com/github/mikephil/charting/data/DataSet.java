// Stands in for the MPAndroidChart 1.x class com.github.mikephil.charting.data.DataSet.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

public class DataSet {
	private final List<Entry> mYVals;
	private final String mLabel;
	private final List<Integer> mColors = new ArrayList<Integer>();

	public DataSet(List<Entry> yVals, String label) {
		mYVals = yVals;
		mLabel = label;
		mColors.add(Color.rgb(140, 234, 255));
	}

	public List<Entry> getYVals() {
		return mYVals;
	}

	public String getLabel() {
		return mLabel;
	}

	public float getYValueSum() {
		float sum = 0;
		for (Entry e : mYVals) {
			sum += Math.abs(e.getVal());
		}
		return sum;
	}

	public void setColors(int[] colors) {
		mColors.clear();
		for (int c : colors) {
			mColors.add(c);
		}
	}

	public void setColor(int color) {
		mColors.clear();
		mColors.add(color);
	}

	public int getColor(int index) {
		return mColors.get(index % mColors.size());
	}
}
