package com.welmelio.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A figure with two small labels beside it: the quantity's name at the top left and its unit at
 * the bottom right, in the figure's colour.
 */
public class LabeledTextView extends TextView {

	// index 0 the unit, 1 the quantity's name
	public final String[] mLabels = { "", "" };
	public final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEfficentText(CharSequence text) {
		setText(text);
	}

	public void setLableText(int index, String text) {
		mLabels[index] = text;
		invalidate();
	}

	public String getLableText(int index) {
		return mLabels[index];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mLabelPaint.setColor(getCurrentTextColor());
		mLabelPaint.setTextSize(getTextSize() / 4);
		canvas.drawText(mLabels[1], getPaddingLeft(), mLabelPaint.getTextSize(), mLabelPaint);
		canvas.drawText(mLabels[0], getWidth() - getPaddingRight() - mLabelPaint.measureText(mLabels[0]),
				getHeight() - mLabelPaint.descent(), mLabelPaint);
	}
}
