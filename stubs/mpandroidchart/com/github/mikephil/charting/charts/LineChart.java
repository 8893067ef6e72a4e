// Stands in for the MPAndroidChart 1.x view com.github.mikephil.charting.charts.LineChart: a plain polyline per data set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawData(Canvas canvas) {
		float text = mPaint.getTextSize();
		float left = getPaddingLeft() + text;
		float top = getPaddingTop() + text;
		float right = getWidth() - getPaddingRight() - text;
		float bottom = getHeight() - getPaddingBottom() - text * 2;
		int xCount = mData.getXVals().size();
		float min = mStartAtZero ? 0f : Float.MAX_VALUE;
		float max = mStartAtZero ? 0f : -Float.MAX_VALUE;
		for (LineDataSet set : mData.getDataSets()) {
			for (Entry e : set.getYVals()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
				xCount = Math.max(xCount, e.getXIndex() + 1);
			}
		}
		if (right <= left || bottom <= top || xCount == 0) {
			return;
		}
		drawFrame(canvas, left, top, right, bottom, xCount);
		float range = max > min ? max - min : 1f;
		float step = xCount > 1 ? (right - left) / (xCount - 1) : 0f;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
		for (int i = 0; i < mData.getXVals().size(); i++) {
			canvas.drawText(mData.getXVals().get(i), left + step * i, bottom + text * 1.2f, mPaint);
		}
		for (LineDataSet set : mData.getDataSets()) {
			float lastX = 0, lastY = 0;
			for (int i = 0; i < set.getYVals().size(); i++) {
				Entry e = set.getYVals().get(i);
				float x = left + step * e.getXIndex();
				float y = bottom - (e.getVal() - min) / range * (bottom - top);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(set.getColor(0));
				mPaint.setStrokeWidth(set.getLineWidth());
				mPaint.setPathEffect(set.getDashPathEffect());
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, mPaint);
				}
				mPaint.setPathEffect(null);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(set.getCircleColor());
				canvas.drawCircle(x, y, set.getCircleSize(), mPaint);
				if (mDrawYValues) {
					canvas.drawText(format(e.getVal()), x, y - set.getCircleSize() - 2, mPaint);
				}
				lastX = x;
				lastY = y;
			}
		}
		mPaint.setStrokeWidth(0f);
	}
}
