// Stands in for the MPAndroidChart 1.x class com.github.mikephil.charting.data.PieData.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {
	private final List<String> mXVals;
	private final PieDataSet mDataSet;

	public PieData(List<String> xVals, PieDataSet dataSet) {
		mXVals = xVals;
		mDataSet = dataSet;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public PieDataSet getDataSet() {
		return mDataSet;
	}
}
