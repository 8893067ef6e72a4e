// Stands in for the MPAndroidChart 1.x class com.github.mikephil.charting.utils.Legend (settings only; this plain chart draws no legend).
package com.github.mikephil.charting.utils;

public class Legend {
	public enum LegendPosition {
		BELOW_CHART_LEFT, RIGHT_OF_CHART
	}

	public enum LegendForm {
		SQUARE, CIRCLE, LINE
	}

	private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
	private LegendForm mForm = LegendForm.SQUARE;
	private float mXEntrySpace = 6f;
	private float mYEntrySpace = 5f;

	public LegendPosition getPosition() {
		return mPosition;
	}

	public void setPosition(LegendPosition position) {
		mPosition = position;
	}

	public LegendForm getForm() {
		return mForm;
	}

	public void setForm(LegendForm form) {
		mForm = form;
	}

	public float getXEntrySpace() {
		return mXEntrySpace;
	}

	public void setXEntrySpace(float space) {
		mXEntrySpace = space;
	}

	public float getYEntrySpace() {
		return mYEntrySpace;
	}

	public void setYEntrySpace(float space) {
		mYEntrySpace = space;
	}
}
