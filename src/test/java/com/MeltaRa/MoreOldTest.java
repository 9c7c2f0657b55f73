/*
 * Checks rows of the MoreOld screen: each test builds the activity, clicks a row by id, then reads
 * the intent it started or the visibility and preference changes that follow.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.WebViewActivity;
import com.MeltaRa.view.SLToggleButton;
import com.MeltaRa.view.SettingItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreOldTest {

    /**
     * Pops the next started intent and returns its class name; if nothing was started, the call
     * chain throws a NullPointerException and the test fails.
     */
    private static String started(MoreOld more) {
        return shadowOf(more).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void qrCardRowShowsTheIntroOnceThenTheCard() {
        MoreOld more = Robolectric.buildActivity(MoreOld.class).setup().get();
        // Before the intro is marked shown, the QR card row leads to QRCardIntro; once
        // setQRcardIntroShown is called, the same row goes straight to DisplayCode.
        more.findViewById(R.id.setting_qr_card).performClick();
        assertEquals(QRCardIntro.class.getName(), started(more));

        SLPreferenceManager.getInstance(more).setQRcardIntroShown();
        more.findViewById(R.id.setting_qr_card).performClick();
        assertEquals(DisplayCode.class.getName(), started(more));
    }

    @Test
    public void couponWalletOpensInTheAppsWebView() {
        MoreOld more = Robolectric.buildActivity(MoreOld.class).setup().get();
        more.findViewById(R.id.setting_coupons).performClick();
        Intent web = shadowOf(more).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Only the prefix is fixed: the page is the configured wallet URL with a licenseid query
        // parameter, and that parameter's value is not checked.
        assertTrue(web.getDataString().startsWith(more.getString(R.string.conf_app_wallet_url) + "?licenseid="));
        assertEquals("couponwallet", web.getStringExtra(WebViewActivity.KEY_PAGE_NAME));
    }

    @Test
    public void facebookLoginShowsLogoutAndTheRecommendsToggle() {
        MoreOld more = Robolectric.buildActivity(MoreOld.class).setup().get();
        View recommends = more.findViewById(R.id.fb_post_like_setting);
        // The recommends row stays hidden until the login row succeeds, and logging out hides it
        // again.
        assertEquals(View.GONE, recommends.getVisibility());

        more.findViewById(R.id.facebook_login).performClick();
        assertEquals(more.getString(R.string.txt_fb_login_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, more.findViewById(R.id.facebook_login).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.facebook_logout).getVisibility());
        assertEquals(View.VISIBLE, recommends.getVisibility());

        SLToggleButton toggle = ((SettingItemView) recommends).getToggleButton();
        // Comparing with the negated start state makes the check hold whichever way the toggle
        // began, and ties the click to the stored preference.
        boolean wasOn = toggle.isChecked();
        toggle.performClick();
        assertEquals(!wasOn, SLPreferenceManager.getInstance(more).getPostRecommendsIsOn());

        more.findViewById(R.id.facebook_logout).performClick();
        assertEquals(View.VISIBLE, more.findViewById(R.id.facebook_login).getVisibility());
        assertEquals(View.GONE, recommends.getVisibility());
    }
}
