/*
 * Runs SurveyActivity's submit path against the StandInServer and against raw sockets. A full
 * answer must reach the userprofile action with the fix's vertical accuracy and close the screen,
 * while an empty answer only shows a prompt. A reply without a body must close the progress dialog
 * with an error toast, and back on the progress dialog must cancel without one. The socket tests
 * send requests through the proxy port set in submitThrough, and call StandInServer.start again
 * afterwards.
 */
package com.MeltaRa.navDrawer;

import static com.MeltaRa.QRCardTest.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLPreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.UserProfileService;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void submittedAnswersAreRecordedByTheResolverAndTheSurveyCloses() throws Exception {
        // a recent GPS fix: the request carries its vertical accuracy, not its altitude; the location
        // manager is dropped first, as it keeps the first test app's system service
        java.lang.reflect.Field first = SLLocationManager.class.getDeclaredField("mLocationManager");
        first.setAccessible(true);
        first.set(null, null);
        SLLocationManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        // Stamped with the current time so the fix is recent; its vertical accuracy of 6f later
        // shows up as the vtAcc parameter "6.0".
        fix.setAccuracy(10f);
        fix.setAltitude(120);
        fix.setVerticalAccuracyMeters(6f);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Concurrent, because the server's handler fills it on a thread other than the test's.
        final Map<String, String> sent = new ConcurrentHashMap<String, String>();
        // Wraps the userprofile action: each request's query parameters are copied into sent, then
        // UserProfileService handles it as usual, so the store still gets the user.
        StandInServer.registerAction("userprofile", ex -> {
            sent.putAll(StandInServer.query(ex));
            new UserProfileService().handle(ex);
        });
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        ((RadioButton) survey.findViewById(R.id.gendermale)).setChecked(true);
        ((RadioButton) survey.findViewById(R.id.surveyage1)).setChecked(true);
        ((RadioButton) survey.findViewById(R.id.surveyage3)).setChecked(true);
        // Age buttons are exclusive: checking age 3 unchecks age 1, so only age 3 is sent.
        assertFalse(((RadioButton) survey.findViewById(R.id.surveyage1)).isChecked());
        survey.findViewById(R.id.surveybtnsubmit).performClick();
        // Waits up to 10 s (200 rounds of 50 ms) for the reply to come back and finish the
        // activity.
        for (int i = 0; i < 200 && !survey.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(survey.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        // Submitting sets the app launch count to -1, the value the web view test uses for an
        // answered survey.
        assertEquals(-1, SLPreferenceManager.getInstance(survey).getAppLaunchCount(0));
        Map<String, String> user = StandInServer.store.user(SDKManager.getInstance(survey).getUserId());
        assertEquals("txt_gender_male", user.get("gender"));
        assertEquals("txt_survey_ages_3", user.get("agerange"));
        assertEquals("6.0", sent.get("vtAcc"));
        // Puts the plain handler back so later tests do not keep feeding this test's map.
        StandInServer.registerAction("userprofile", new UserProfileService());
    }

    @Test
    public void submittingNothingAsksForAnAnswer() {
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        // With no button checked, submit shows a dialog with msg_survey_nodata and leaves the
        // screen open.
        survey.findViewById(R.id.surveybtnsubmit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(), survey.getString(R.string.msg_survey_nodata)));
        assertFalse(survey.isFinishing());
    }

    @Test
    public void aReplyWithoutBodyClosesTheProgressAndShowsTheError() throws Exception {
        // Port 0 takes any free port on the loopback address. One thread accepts a single
        // connection, reads the request once (up to 8192 bytes) and answers 204 with no body,
        // closing the connection.
        final ServerSocket noContent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = noContent.accept()) {
                s.getInputStream().read(new byte[8192]);
                s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            } catch (IOException ignored) {
            }
        }).start();
        try {
            SurveyActivity survey = submitThrough(noContent);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Polls up to 5 s for the progress dialog to close.
            for (int i = 0; i < 100 && progress.isShowing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            assertFalse(progress.isShowing());
            // A reply with no body is reported with the network-response error toast.
            assertEquals(survey.getString(R.string.msg_network_error_resp), ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs even when an assertion fails, so the socket is closed and StandInServer.start
            // called again.
            noContent.close();
            StandInServer.start();
        }
    }

    @Test
    public void backOnTheProgressDialogCancelsTheRequest() throws Exception {
        // Nothing ever reads from or answers on this socket, so the request stays pending until
        // cancelled.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            SurveyActivity survey = submitThrough(silent);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());

            // Back on the progress dialog cancels. After 300 ms and a looper idle the dialog is
            // gone, the survey stays open and no toast appears, so a cancel is not reported as an
            // error.
            progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();

            assertFalse(progress.isShowing());
            assertFalse(survey.isFinishing());
            assertEquals(null, ShadowToast.getLatestToast());
        } finally {
            silent.close();
            StandInServer.start();
        }
    }

    /** Routes the app's requests to the given socket and submits one answer. */
    private static SurveyActivity submitThrough(ServerSocket server) {
        // Only the proxy port property is set, to the socket's port. The single female answer gets
        // past the empty-answer prompt, and the idle lets the progress dialog show before
        // returning.
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        ((RadioButton) survey.findViewById(R.id.genderfemale)).setChecked(true);
        survey.findViewById(R.id.surveybtnsubmit).performClick();
        ShadowLooper.idleMainLooper();
        return survey;
    }
}
