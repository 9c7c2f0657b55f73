/*
 * A relative-layout tile built around a square hub image that anchors three more children. A
 * shadow sits behind it on the left or right, a picture is pinned to its bottom-left and an
 * auto-shrinking bold label to its top-left. The styleable attribute picks the side: only "right"
 * (any case) means right, and any other or missing value means left. The square's onMeasure
 * derives padding and size limits for the picture and label from its own width, keeping them in
 * proportion to it.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.MeltaRa.R;

public class SLHubItemView extends RelativeLayout {

	private ImageView mShadowView;
	private ImageView mPedalView;
	private SLAutoShrinkTextView mTextView;
	private boolean isPositionLeft;
	/**
	 * A fixed id so the other children's alignment rules can refer to the square.
	 */
	private static final int ID_SQUARE = 1;
	private static final String POSITION_RIGHT = "right";

	public SLHubItemView(Context context) {
		super(context);
		init(context, null);
	}

	public SLHubItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SLHubItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attributeSet) {
		SquareImageView squareImageView = new SquareImageView(context);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(squareImageView, layoutParams);

		mShadowView = new ImageView(context);
		mShadowView.setAdjustViewBounds(true);
		mShadowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		TypedArray array = context.obtainStyledAttributes(attributeSet,
				R.styleable.SLHubItemView);
		// Yields null when the attribute is absent or attrs is null, and equalsIgnoreCase(null) is
		// false, so the side falls back to left.
		String position = array.getString(0);
		isPositionLeft = !POSITION_RIGHT.equalsIgnoreCase(position);
		array.recycle();
		if (isPositionLeft) {
			mShadowView.setImageResource(R.drawable.hub_shadow_left);
		} else {
			mShadowView.setImageResource(R.drawable.hub_shadow_right);
		}
		layoutParams.addRule(ALIGN_LEFT, ID_SQUARE);
		layoutParams.addRule(ALIGN_RIGHT, ID_SQUARE);
		layoutParams.addRule(ALIGN_TOP, ID_SQUARE);
		// Index 0 puts the shadow first in drawing order, behind the other children.
		addView(mShadowView, 0, layoutParams);

		mPedalView = new ImageView(context);
		mPedalView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mPedalView.setAdjustViewBounds(true);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_LEFT, ID_SQUARE);
		layoutParams.addRule(ALIGN_BOTTOM, ID_SQUARE);
		addView(mPedalView, layoutParams);

		mTextView = new SLAutoShrinkTextView(context);
		mTextView.setTextAppearance(context, R.style.SLTextAppearanceLarge);
		mTextView.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_TOP, ID_SQUARE);
		layoutParams.addRule(ALIGN_LEFT, ID_SQUARE);
		addView(mTextView, layoutParams);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}

	public void setImage(int resourceId) {
		mPedalView.setImageResource(resourceId);
	}

	public String getText() {
		// The cast holds only while the label's CharSequence is a String instance.
		return (String) mTextView.getText();
	}

	/**
	 * An inner class, so its measuring can reach mPedalView, mTextView and isPositionLeft of the
	 * enclosing tile.
	 */
	private class SquareImageView extends ImageView {
		public SquareImageView(Context context) {
			super(context);
			setImageResource(R.drawable.hub_features);
			setId(ID_SQUARE);
			setScaleType(ScaleType.FIT_END);
			setAdjustViewBounds(true);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// can't place following statement before super.onMeasure
			// since getMeasuredWidth uses measure value
			// and you can't use setMeasuredDimension if you want to change the
			// measured dimension
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			final int w = getMeasuredWidth() - getPaddingLeft()
					- getPaddingRight();
			final int h = getMeasuredHeight() - getPaddingTop()
					- getPaddingBottom();

			// With w = 300: wDiv15 = 20, maxHeight = 100 and fillX = 12. On the left side the
			// square gets right padding 12 and bottom padding 33, the picture left padding 20, and
			// the label padding 20 left and 10 top.
			final int wDiv15 = w / 15;
			final int maxHeight = w / 3;
			final int maxHeightDiv8 = maxHeight / 8;

			mPedalView.setMaxHeight(maxHeight);

			int fillX = maxHeightDiv8;
			if (isPositionLeft) {
				setPadding(0, 0, fillX, maxHeight / 3);
				mPedalView.setPadding(wDiv15, 0, 0, 0);
				mTextView.setPadding(wDiv15, wDiv15 / 2, 0, 0);
			} else {
				setPadding(fillX, 0, 0, maxHeight / 3);
				mPedalView.setPadding(fillX + wDiv15, 0, 0, 0);
				mTextView.setPadding(fillX + wDiv15, wDiv15 / 2, 0, 0);
			}

			// The label may use the width minus 1.5 times wDiv15 and half the content height; w =
			// 300 gives 270.
			mTextView.setWidthHeightLimits(w - wDiv15 - wDiv15 / 2, h / 2);

			// Measures again so the new padding takes effect in this pass.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
