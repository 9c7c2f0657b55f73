/*
 * A frame layout showing an iris image with a bold, auto-shrinking upper-case scan label along its
 * bottom. A touch-down plays the iris animation and starts the Transit activity after
 * AMIATION_TIME milliseconds. initAnimation must run first, because touches animate and navigate
 * only while irisAnimation is set; releaseAnimation clears it and shows static_image_res as the
 * background. onMeasure sizes the label from this view's own measured size.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.MeltaRa.R;
import com.MeltaRa.Transit;
import com.MeltaRa.language.LanguageManager;

public class HubIrisView extends FrameLayout implements View.OnTouchListener {
	/**
	 * Delay in milliseconds between the touch-down and starting Transit.
	 */
	private static final int AMIATION_TIME = 700; // MS
	private AnimationDrawable irisAnimation;
	private ImageView mIrisImage;
	private LanguageManager mLanguageManager;
	private SLAutoShrinkTextView mTextView;
	/**
	 * The static frame shown by releaseAnimation. It is the first frame after initAnimation and
	 * becomes iris_anim9 once a touch starts the animation.
	 */
	private int static_image_res;
	/**
	 * Created with the constructing thread's looper, so posted runnables run on that thread.
	 */
	private Handler mHandler;

	public HubIrisView(Context context) {
		super(context);
		init(context);
	}

	public HubIrisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HubIrisView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHandler = new Handler();
		mLanguageManager = new LanguageManager(context);
		mIrisImage = new ImageView(context);
		mIrisImage.setImageResource(R.drawable.iris_frame);
		mIrisImage.setAdjustViewBounds(true);
		addView(mIrisImage, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		mTextView = new SLAutoShrinkTextView(context);
		mTextView.setTextAppearance(context, R.style.SLTextAppearanceXLarge);
		mTextView.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setText(mLanguageManager.getString(R.string.cmd_scan, "Scan")
				.toUpperCase());
		addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER));

		setOnTouchListener(this);
	}

	public void initAnimation() {
		mIrisImage.setBackgroundResource(R.drawable.iris_animation);
		// The iris_animation resource must be an animation-list, or this cast throws.
		irisAnimation = (AnimationDrawable) mIrisImage.getBackground();
		static_image_res = R.drawable.iris_anim0;
	}

	public void releaseAnimation() {
		mIrisImage.setBackgroundResource(static_image_res);
		irisAnimation = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// can't place following statement before super.onMeasure
		// since getMeasuredWidth uses measure value
		// and you can't use setMeasuredDimension if you want to change the
		// measured dimension
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// These sizes come from the first measure pass. The label may use 9/20 of the width and
		// 1/3 of the height, with bottom padding h/15; a 400x400 view gives padding 26 and limits
		// 180x133.
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		mTextView.setPadding(0, 0, 0, h / 15);
		mTextView.setWidthHeightLimits(w * 9 / 20, h / 3);

		// Measures again so the label is sized against its new padding and limits.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (irisAnimation != null) {
				irisAnimation.start();
				static_image_res = R.drawable.iris_anim9;

				// Dropping pending callbacks means repeated touch-downs leave a single start of
				// Transit, timed from the latest touch.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Context context = getContext();
						context.startActivity(new Intent(context, Transit.class));
					}
				}, AMIATION_TIME);
			}
			// Every ACTION_DOWN is reported as consumed even when no animation is set, and every
			// other action returns false.
			consumed = true;
		}
		return consumed;
	}

}
