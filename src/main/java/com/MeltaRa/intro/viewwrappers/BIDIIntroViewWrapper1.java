/*
 * Describes the first of the two screens added on the exact package match, so pressing back here
 * leaves the intro. It accepts every config, logs its page event when drawn, and supplies its
 * layout and button ids.
 */
package com.MeltaRa.intro.viewwrappers;

import com.MeltaRa.R;
import com.MeltaRa.intro.IntroConfigValues;
import com.MeltaRa.intro.IntroViewWrapper;
import com.MeltaRa.manager.SLFlurryManager;

public class BIDIIntroViewWrapper1 implements IntroViewWrapper
{
	private SLFlurryManager mFlurryManager;

	public BIDIIntroViewWrapper1(SLFlurryManager flurryManager)
	{
		mFlurryManager = flurryManager;
	}

	@Override public boolean shouldBeDisplayed(IntroConfigValues configValues)
	{
		if (configValues.isUpgrade()) {}
		// The result is true for every config, so this screen is always kept.
		return true;
	}

	@Override public void afterSetAsContentView(IntroConfigValues configValues)
	{
		mFlurryManager.logEvent("intro_bidi_page_1");
	}

	@Override public int getLayout()
	{
		return R.layout.bidi_intro_layout1;
	}

	@Override public int getNextButtonViewId()
	{
		return R.id.intro_next;
	}

	@Override public int getSkipButtonViewId()
	{
        return R.id.intro_skip;
	}
}
