package com.MeltaRa.intro;

/**
 * One page of the introduction: its layout, its next/skip buttons and what it does once shown.
 */
public interface IntroViewWrapper {

	boolean shouldBeDisplayed(IntroConfigValues configValues);

	void afterSetAsContentView(IntroConfigValues configValues);

	int getLayout();

	int getNextButtonViewId();

	int getSkipButtonViewId();
}
