package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nortafen.m2m.internal.M2MJsInterface;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.M2MWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 5: a check-in's queue_interstitial action shows the offer in M2MWebViewActivity, driven by the page's m2m:// calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerActionsTest {

    @Test
    public void checkInQueuesTheInterstitialThatOpensTheOffer() throws Exception {
        // A fresh process keeps singletons left by earlier tests from leaking in, and the listener
        // passed to startSdk records engagementReceived.
        Application app = M2MTestSupport.freshProcess();
        RecordingListener sdk = M2MTestSupport.startSdk(app, "app-uuid-actions");
        RecordingListener checkIn = new RecordingListener();
        // The check-in gets its own listener, apart from the SDK-level one, so its notAvailable
        // flag and errors can be checked later.
        M2MBeaconMonitor.checkIn("1001", checkIn);
        M2MTestSupport.await(() -> sdk.engagementReceived);

        // the page (from the config action's interstitial_url) finishes loading and is handed the offer
        M2MWebView webView = M2MWebView.getInstance(app);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://m2m-api.acme.example/m2m/interstitial.html?os_type=android"));
        // Robolectric doesn't run the page, so onPageFinished is called by hand, with the URL the
        // WebView last loaded. Without this call the javascript:preload( load never arrives.
        webView.getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        M2MTestSupport.await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:preload("));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("cm-bread"));
        // The lambda stores into a one-element array. getNextStartedActivity takes the intent off
        // the queue, so the poll both waits for the launch and keeps the intent.
        final Intent[] launched = new Intent[1];
        M2MTestSupport.await(() -> (launched[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(M2MWebViewActivity.class.getName(), launched[0].getComponent().getClassName());
        assertFalse(checkIn.notAvailable);

        // The activity is built from the very intent the SDK launched, so it starts as the SDK
        // would have started it.
        ActivityController<M2MWebViewActivity> shown = Robolectric.buildActivity(M2MWebViewActivity.class, launched[0]).setup();
        // The SDK registered this interface under the name M2MWebView, and calling callUri here
        // acts as the page's script would.
        M2MJsInterface page = (M2MJsInterface) shadowOf(webView).getJavascriptInterface("M2MWebView");
        page.callUri("m2m://interstitial/didFinishPreload");
        M2MTestSupport.await(() -> "javascript:prepareToShow()".equals(shadowOf(webView).getLastLoadedUrl()));
        page.callUri("m2m://interstitial/didFinishPrepareToShow");
        // The WebView only becomes VISIBLE after didFinishPrepareToShow, so this wait proves the
        // show step ran.
        M2MTestSupport.await(() -> webView.getVisibility() == android.view.View.VISIBLE);

        // The url parameter is percent-encoded, and the intent's data string asserted below is its
        // decoded form. The browser_close target both opens the URL and finishes the shown
        // activity.
        page.callUri("m2m://interstitial/click?target=browser_close&url=https%3A%2F%2Fwww.example.com%2Fcorner-market%2Fbread");
        final Intent[] opened = new Intent[1];
        M2MTestSupport.await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("https://www.example.com/corner-market/bread", opened[0].getDataString());
        assertTrue(shown.get().isFinishing());

        // a check-in at a place the server doesn't know reports its error to that check-in's listener
        M2MBeaconMonitor.checkIn("9999", checkIn);
        // This waits until the check-in listener has recorded at least one error, and then reads
        // the first one.
        M2MTestSupport.await(() -> !checkIn.errors.isEmpty());
        // The error arrives as JSON, with error_code nested under an "error" object.
        assertEquals(-404, checkIn.errors.get(0).getJSONObject("error").getInt("error_code"));
    }

    /**
     * A background location entry for place 1002 leads to a posted notification whose title and
     * text together make up the place's message.
     */
    @Test
    public void anEntryNotifiedInTheBackgroundPostsTheStoresLocalPush() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        M2MTestSupport.startSdk(app, "app-uuid-push");
        // the notification opens the app's launcher activity
        Intent info = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO).setPackage(app.getPackageName());
        // This registers an activity in this package for ACTION_MAIN with CATEGORY_INFO, so the
        // SDK finds a launcher activity for the notification to open.
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = android.app.Activity.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(info, launcher);
        // The app is marked as not in the foreground before the entry is notified, since this flow
        // is the background one.
        com.nortafen.m2m.internal.State.getInstance().setForeground(app, false);

        // The net task is built directly and run synchronously on the test thread.
        com.nortafen.m2m.internal.network.LocationNotifyNetTask entry = new com.nortafen.m2m.internal.network.LocationNotifyNetTask();
        entry.locationId = "1002";
        entry.run();

        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        M2MTestSupport.await(() -> shadowOf(nm).getNotification(323000002) != null);
        android.app.Notification push = shadowOf(nm).getNotification(323000002);
        // the message is split into a short title and the rest
        assertEquals("Hillside Pharmacy: flu shots without appointment",
                shadowOf(push).getContentTitle().toString() + shadowOf(push).getContentText());
    }
}
