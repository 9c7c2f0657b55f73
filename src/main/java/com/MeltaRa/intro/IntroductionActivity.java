/*
 * Runs the intro flow. onCreate builds the screen wrappers, and the app's package name picks which
 * of them go into the group. Each resume draws the screen under the cursor and wires its next and
 * skip buttons. Next moves forward, or exits on the last screen, and back moves back, or exits
 * from the first screen. Every exit goes through closeIntroduction, which logs an event, opens the
 * first page and finishes.
 */
package com.MeltaRa.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.intro.viewwrappers.ATTIntroViewWrapper;
import com.MeltaRa.intro.viewwrappers.BIDIIntroViewWrapper1;
import com.MeltaRa.intro.viewwrappers.BIDIIntroViewWrapper2;
import com.MeltaRa.intro.viewwrappers.SaveEverywhereIntroViewWrapper;
import com.MeltaRa.intro.viewwrappers.ShopSaveIntroViewWrapper;
import com.MeltaRa.intro.viewwrappers.ShopSmarterIntroViewWrapper;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLLaunchManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookListener;

public class IntroductionActivity extends NavigationDrawerBaseActivity implements FacebookActivity, FacebookListener
{
    public static final String EXTRA_IS_UPGRADE = "is.upgrade";

    /**
     * refreshIntroViewGroup replaces this group, so its cursor starts again at index 0 each time.
     */
    private IntroViewGroup<IntroViewWrapper> mViewGroup;

    private SLFlurryManager mFlurryManager;
    private boolean mIsUpgrade;
    private IntroConfigValues mIntroConfig;

    SaveEverywhereIntroViewWrapper saveEverywhereIntroViewWrapper;
    ShopSmarterIntroViewWrapper shopSmarterIntroViewWrapper;
    ShopSaveIntroViewWrapper shopSaveIntroViewWrapper;
    BIDIIntroViewWrapper1 bidiIntro1;
    BIDIIntroViewWrapper2 bidiIntro2;
    ATTIntroViewWrapper attIntro;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFlurryManager = ((AppManager) getApplication()).getInstance().getmFlurryManager();

        shopSmarterIntroViewWrapper = new ShopSmarterIntroViewWrapper(mFlurryManager);
        saveEverywhereIntroViewWrapper = new SaveEverywhereIntroViewWrapper(mFlurryManager);
        shopSaveIntroViewWrapper = new ShopSaveIntroViewWrapper(mFlurryManager);
        bidiIntro1 = new BIDIIntroViewWrapper1(mFlurryManager);
        bidiIntro2 = new BIDIIntroViewWrapper2(mFlurryManager);
        attIntro = new ATTIntroViewWrapper(mFlurryManager);

        // This is read before refreshIntroViewGroup because the config built there passes the flag
        // to every screen's filter.
        mIsUpgrade = getIntent().getBooleanExtra(EXTRA_IS_UPGRADE, false);

        refreshIntroViewGroup();
    }

    public void refreshIntroViewGroup()
    {
        // Each call builds a new config and a new group, so the old cursor position is lost. The
        // wrapper objects made in onCreate are reused.
        mIntroConfig = new IntroConfigValues(isFacebookSupported(), mIsUpgrade, SLPreferenceManager.getInstance(this).didFacebookLoginOnce());
        mViewGroup = new IntroViewGroup<IntroViewWrapper>(mIntroConfig);

        String packageName = getApplicationContext().getPackageName();
        // One package is matched exactly and the other by prefix. Any other package gets the three
        // default screens, shown in the order they are added.
        if (packageName.equals("com.bidi"))
        {
            mViewGroup.add(bidiIntro1);
            mViewGroup.add(bidiIntro2);
        }
        else if (packageName.startsWith("com.mtag.att"))
        {
            mViewGroup.add(attIntro);
        }
        else // default
        {
            mViewGroup.add(shopSmarterIntroViewWrapper);
            mViewGroup.add(saveEverywhereIntroViewWrapper);
            mViewGroup.add(shopSaveIntroViewWrapper);
        }
    }

    public IntroViewWrapper getCurrentIntroView()
    {
        return mViewGroup.getCurrentView();
    }

    public IntroViewGroup getIntroViewGroup()
    {
        return mViewGroup;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mFlurryManager.logPageView("intro");
        // This runs on every resume, so coming back to the activity redraws the screen under the
        // cursor instead of starting over.
        setContentViewForCurrentIntroView(mViewGroup.getCurrentView());
    }

    private void setContentViewForCurrentIntroView(final IntroViewWrapper introViewWrapper)
    {
        // If no screen passed its filter, the flow exits at once instead of using the null current
        // view.
        if(mViewGroup.size() <= 0) closeIntroduction();
        else
        {
            // Listeners are attached again after each setContentView because the new layout
            // replaces the old views. The layout must contain both button ids, since the result of
            // findViewById is used without a check.
            setContentView(introViewWrapper.getLayout());

            introViewWrapper.afterSetAsContentView(mIntroConfig);

            //next button listener
            findViewById(introViewWrapper.getNextButtonViewId()).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Example with the three default screens: at index 2, size minus one is 2, so
                    // this closes the intro instead of advancing.
                    if (mViewGroup.isOnLastScreen())
                    {
                        closeIntroduction();
                    }
                    else
                    {
                        setContentViewForCurrentIntroView(mViewGroup.next());
                    }
                }
            });

            //skip button listener
            findViewById(introViewWrapper.getSkipButtonViewId()).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeIntroduction();
                }
            });
        }        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean earlyOut = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back on the first screen leaves the intro, and otherwise it steps back one screen.
            // Either way the method returns true, so the default back handling is skipped.
            if (mViewGroup.getCurrentIndex() == 0)
            {
                closeIntroduction();
            }
            else
            {
                IntroViewWrapper wrapper = mViewGroup.back();
                setContentViewForCurrentIntroView(wrapper);
            }
            earlyOut = true;
        }
        else
        {
            earlyOut = super.onKeyDown(keyCode, event);
        }
        return earlyOut;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFacebookError(Exception e)
    {
        Toast.makeText(this, getText(R.string.txt_fb_login_unsuccessful), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFacebookLogin()
    {
        SLPreferenceManager pref = SLPreferenceManager.getInstance(this);
        mFlurryManager.logEvent("intro_fb_login_complete");
        if(!pref.getFaceBookProfileSent())
        {
            pref.setAppLaunchCount(-1);
        }
        closeIntroduction();
    }

    public void closeIntroduction()
    {
        // This event is logged on every exit, including the last screen's next button and a
        // finished login.
        mFlurryManager.logEvent("intro_skipped");
        SLLaunchManager.launchFirstPage(this);
        // finish comes after the launch so the intro does not stay on the back stack under the
        // first page.
        finish();
    }
}
