// Stands in for the HoloCircularProgressBar library view com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar.
package com.pascalwelsch.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HoloCircularProgressBar extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mProgress;
	private int mProgressColor = Color.rgb(51, 181, 229);
	private int mProgressBackgroundColor = Color.rgb(204, 204, 204);
	private int mWheelSize;
	private boolean mThumbEnabled = true;
	private boolean mMarkerEnabled = true;

	public HoloCircularProgressBar(Context context) {
		this(context, null);
	}

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Custom XML attributes in attrs are not read in this stub, so colours, wheel size and the
	 * thumb and marker flags start at the fixed values above; the library view reads them from the
	 * layout.
	 */
	public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mWheelSize = (int) (10 * context.getResources().getDisplayMetrics().density);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = mWheelSize / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - half;
		if (mThumbEnabled) {
			radius -= half;
		}
		if (radius <= 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mWheelSize);
		mPaint.setColor(mProgressBackgroundColor);
		canvas.drawArc(mRect, 270, 360, false, mPaint);
		mPaint.setColor(mProgressColor);
		canvas.drawArc(mRect, 270, 360 * mProgress, false, mPaint);
		if (mMarkerEnabled) {
			canvas.drawLine(cx, cy - radius - mWheelSize, cx, cy - radius + mWheelSize, mPaint);
		}
		if (mThumbEnabled) {
			double angle = Math.toRadians(360 * mProgress - 90);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), mWheelSize, mPaint);
		}
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	public void setProgressColor(int color) {
		mProgressColor = color;
		invalidate();
	}

	public void setProgressBackgroundColor(int color) {
		mProgressBackgroundColor = color;
		invalidate();
	}

	public void setWheelSize(int dimension) {
		mWheelSize = dimension;
		invalidate();
	}

	public void setThumbEnabled(boolean enabled) {
		mThumbEnabled = enabled;
		invalidate();
	}

	public void setMarkerEnabled(boolean enabled) {
		mMarkerEnabled = enabled;
		invalidate();
	}
}
