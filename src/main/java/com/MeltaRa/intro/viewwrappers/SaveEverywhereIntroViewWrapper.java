/*
 * Describes the middle one of the three default screens. It accepts every config, logs an event
 * each time it is drawn, and supplies the layout and shared button ids the activity wires.
 */
package com.MeltaRa.intro.viewwrappers;

import com.MeltaRa.R;
import com.MeltaRa.intro.IntroConfigValues;
import com.MeltaRa.intro.IntroViewWrapper;
import com.MeltaRa.manager.SLFlurryManager;

public class SaveEverywhereIntroViewWrapper implements IntroViewWrapper
{
    private SLFlurryManager mFlurryManager;

	public SaveEverywhereIntroViewWrapper(SLFlurryManager flurryManager)
	{
		mFlurryManager = flurryManager;
	}

	@Override
	public boolean shouldBeDisplayed(IntroConfigValues configValues)
	{
        if (configValues.isUpgrade()) {}
        // The result is true whatever the config, so IntroViewGroup.add always stores it.
        return true;
	}

    @Override
    public void afterSetAsContentView(IntroConfigValues configValues)
    {
        mFlurryManager.logEvent("intro_save_everywhere");
    }

    @Override
	public int getLayout()
	{
		return R.layout.intro_save_everywhere;
	}

	@Override
	public int getNextButtonViewId()
	{
		// These ids are shared with the other wrappers, so this layout must define both of them.
		return R.id.intro_next;
	}

	@Override
	public int getSkipButtonViewId()
	{
        return R.id.intro_skip;
	}
}
