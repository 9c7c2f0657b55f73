package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Shrinks its text until the measured content fits the limits from setWidthHeightLimits. A limit
 * of 0 or less turns shrinking off.
 */
public class SLAutoShrinkTextView extends SLTextView {

	private static final float MIN_TEXT_SIZE = 1; // pixel
	/**
	 * Size set from outside, and every limits change restarts from it. Shrinking calls
	 * super.setTextSize so this value is never overwritten.
	 */
	private float mDefaultTextSize;

	private int mWidthLimit = 0;
	private int mHeightLimit = 0;

	public SLAutoShrinkTextView(Context context) {
		super(context);
		mDefaultTextSize = getTextSize();
	}

	public SLAutoShrinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDefaultTextSize = getTextSize();
	}

	public SLAutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDefaultTextSize = getTextSize();
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		mDefaultTextSize = getTextSize();
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		mDefaultTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mDefaultTextSize = getTextSize();
	}

	public void setWidthHeightLimits(int wInPx, int hInPx) {
		mWidthLimit = wInPx;
		mHeightLimit = hInPx;

		// reset text size to default size.
		// Since this change does not change the View dimension,
		// it does not automatically trigger next onMeasure().
		// But, this change must be updated in next onMeasure().
		// So, invoke setTextSize() to trigger onMeasure().
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
	}

	@Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mWidthLimit <= 0 || mHeightLimit <= 0)
			return;

		final int textHeight = getTotalPaddingTop() + getTotalPaddingBottom();
		final int textWidth = getTotalPaddingLeft() + getTotalPaddingRight();

		int targetHeight = getMeasuredHeight() - textHeight;

		// Each pass either jumps to the content height or drops 1 px. It stops at MIN_TEXT_SIZE
		// even if the text is still too large.
		while (targetHeight > mHeightLimit
				|| getMeasuredWidth() - textWidth > mWidthLimit) {
			float textSize = getTextSize();
			if (textSize <= MIN_TEXT_SIZE)
				return;

			// E.g. 60 px text in 40 px of content height goes straight to 40 px, then down in 1 px
			// steps.
			if (textSize > targetHeight) {
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetHeight);
			} else {
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize
						- MIN_TEXT_SIZE);
			}

			// setTextSize does not immediately trigger onMeasure.
			// So, measure again here.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			targetHeight = getMeasuredHeight() - textHeight;
		}
    }
}
