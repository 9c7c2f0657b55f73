/*
 * Shows ShareDialog over a plain activity and checks which intent each share button starts, with
 * the text and link from the ShareData set in setUp. The sign-in test goes further. It asks the
 * server started by StandInServer.start() for the redirect a browser would get, and opens
 * TwitterView with that callback. It then posts through the view and checks that the server
 * recorded the status and the follow, along with the flags SLPreferenceManager keeps.
 */
package com.MeltaRa.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.twitter.TwitterView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import standin.TwitterApiService;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * The expected email body and composed post both embed this constant verbatim, so changing it
     * only needs this line.
     */
    private static final String LINK = "http://barcodes.example/share?barcode=012345678905";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // each test is a fresh app process: drop the share manager the previous test's app made
        java.lang.reflect.Field instance = ShareManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        StandInServer.start();
        SDKManager.getInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareData data = new ShareData();
        data.setLink(LINK);
        data.setText("Fizzy Cola & Lime 12 oz Can");
        data.setAppPageName("history");
        // Stored through a static setter before pick() builds any dialog; the expected email body
        // and post text below are built from this link and text.
        ShareDialog.setShareData(data);
    }

    /**
     * Builds and shows a new dialog on each call, clicks one button and returns the activity start
     * it caused, or null if none was queued.
     */
    private Intent pick(int buttonId) {
        ShareDialog dialog = new ShareDialog(activity);
        dialog.show();
        dialog.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void emailOpensAChooserWithSubjectAndTheLinkInTheBody() {
        Intent chooser = pick(R.id.share_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT, so type, subject and body are read
        // from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Check out my scan", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scanned this with the Scanner app: " + LINK, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookIsSharedThroughTwitterSignIn() {
        // The share_facebook button is expected to start the same browser sign-in as
        // share_twitter, identified by the authenticate URL prefix.
        Intent browser = pick(R.id.share_facebook);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://api.twitter.com/oauth/authenticate?oauth_token="));
    }

    @Test
    public void twitterSignsInThroughTheCallbackThenTweetsAndFollowsTheBrand() throws Exception {
        Intent browser = pick(R.id.share_twitter);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // the user signs in as "ann" in the browser; the service redirects to the app's callback
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString() + "&screen_name=ann").openConnection();
        // Redirects are not followed, so the 302 and its Location header, which holds the app's
        // callback URL, can be read directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
        c.disconnect();
        assertTrue(callback.getDataString().startsWith("meltara://twitter-callback?"));
        // Resolving through the package manager checks that the manifest routes the callback URL
        // to TwitterView as the first match.
        List<ResolveInfo> targets = activity.getPackageManager().queryIntentActivities(callback, 0);
        assertEquals(TwitterView.class.getName(), targets.get(0).activityInfo.name);

        // Starting TwitterView with the callback intent is expected to store the sign-in token in
        // the preferences before the assertions run.
        TwitterView view = Robolectric.buildActivity(TwitterView.class, callback).setup().get();
        SLPreferenceManager prefs = SLPreferenceManager.getInstance(activity);
        assertNotNull(prefs.getTwitterToken());
        String tweet = ((EditText) view.findViewById(R.id.shareEditText)).getText().toString();
        // The composed text is the share text, then the link, then the app tag, each separated by
        // single spaces.
        assertEquals("Fizzy Cola & Lime 12 oz Can Just scanned this: " + LINK + " Scanned with the Scanner app", tweet);
        assertTrue(((CheckBox) view.findViewById(R.id.chk_followbrand)).isChecked());

        view.findViewById(R.id.tweetBtn).performClick();
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, and idles the main looper
        // each time so work posted back to it can run.
        for (int i = 0; i < 100 && !view.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(view.isFinishing());
        // Exactly one status for "ann" means the tap posted once, and that status must equal the
        // text shown in the editor.
        assertEquals(1, TwitterApiService.statusesOf("ann").size());
        assertEquals(tweet, TwitterApiService.statusesOf("ann").get(0));
        assertTrue(TwitterApiService.followingOf("ann").contains("MeltaRaScanner"));
        assertTrue(prefs.isTwitterBrandFollowed());
        // Waits up to the same 5 seconds, but only sleeps between checks without idling the main
        // looper.
        for (int i = 0; i < 100 && !prefs.getTwitterProfileSent(); i++) {
            Thread.sleep(50);
        }
        assertTrue(prefs.getTwitterProfileSent());
    }
}
