/*
 * Drives the launch path under Robolectric: Main asks for consent, requests camera and
 * fine-location permissions, then starts EulaActivity or, for an upgraded install that already
 * agreed, IntroductionActivity, and each of those hands over to ScannerActivity. A test seeds the
 * state it needs, then builds Main and follows the chain by building each next activity from the
 * intent the previous one started. The looper is idled before each started intent is read, so work
 * queued on the main thread during clicks and callbacks runs first.
 */
package com.MeltaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.MeltaRa.intro.IntroductionActivity;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.EulaActivity;
import com.MeltaRa.scanner.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main, the consent and permission steps, the EULA and the introduction. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    /**
     * Order matters: the request is compared element by element, and result arrays are matched by
     * position, so index 0 is the camera and index 1 is fine location.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * A result array parallel to PERMISSIONS, with both entries granted.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /**
     * The Robolectric application; preferences seeded through it before Main is built decide which
     * launch steps Main skips.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void serversUp() {
        // the SDKs Main starts call their servers: the stand-ins answer them
        standin.StandInServer.start();
    }

    /**
     * Writes the same flag that the first test checks after the consent dialog's positive click,
     * so Main goes on past the consent step; commit writes synchronously, so the value is in place
     * before Main is built.
     */
    private void consentGiven() {
        app.getSharedPreferences("PUSHSPRING_PREFS", 0).edit().putBoolean("userConsents", true).commit();
    }

    /**
     * Idles the main looper, then pops the next started intent. It returns null when nothing was
     * started, and it returns each intent only once, so successive calls see successive screens.
     */
    private Intent nextStarted(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search for a TextView showing exactly the given text. isShown requires the view
     * and all its ancestors to be visible, so a page that is in the tree but hidden does not
     * count. contentEquals lets styled CharSequence text match a plain String.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void firstRun_consentAndPermissions_thenEulaAgree_startsScanner() {
        // setup runs create, start and resume, so the consent dialog is already on screen when the
        // test reads it.
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        // The positive button is the agreement; idling lets its effects, the stored flag and the
        // permission request, take place before they are checked.
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("PUSHSPRING_PREFS", 0).getBoolean("userConsents", false));

        // Main's own request is read back so its requestCode can be echoed in the simulated result
        // below.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // The shadow grant keeps later permission checks consistent with the GRANTED array handed
        // to the callback.
        shadowOf(app).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS, GRANTED);

        Intent toEula = nextStarted(main);
        assertEquals(EulaActivity.class.getName(), toEula.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(com.nortafen.m2m.M2MBeaconMonitor.isStarted());

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, toEula).setup().get();
        // On a first run the agree button is visible and the confirm button is not.
        assertTrue(eula.findViewById(R.id.eulabtnagree).isShown());
        assertFalse(eula.findViewById(R.id.eulabtnconfirm).isShown());
        eula.findViewById(R.id.eulabtnagree).performClick();

        assertEquals(ScannerActivity.class.getName(), nextStarted(eula).getComponent().getClassName());
        assertTrue(eula.isFinishing());
        // Agreeing must both start the scanner and persist the agreement in SLPreferenceManager.
        assertTrue(SLPreferenceManager.getInstance(app).getEulaAgreed());
    }

    @Test
    public void eulaDisagree_closesWithoutAgreeing() {
        consentGiven();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent toEula = nextStarted(main);

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, toEula).setup().get();
        eula.findViewById(R.id.eulabtndisagr).performClick();

        // Disagreeing must close the screen, start nothing and leave the agreement unset.
        assertTrue(eula.isFinishing());
        assertNull(nextStarted(eula));
        assertFalse(SLPreferenceManager.getInstance(app).getEulaAgreed());
    }

    @Test
    public void upgrade_showsIntroPages_thenScanner() {
        consentGiven();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // a previous version agreed to the EULA
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("eula_agreed", true).putInt("app_version_code", BuildConfig.VERSION_CODE - 1).commit();

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With consent, permissions, an earlier version code and a stored agreement, Main must
        // choose the introduction over the EULA and mark the intent as an upgrade.
        Intent toIntro = nextStarted(main);
        assertEquals(IntroductionActivity.class.getName(), toIntro.getComponent().getClassName());
        assertTrue(toIntro.getBooleanExtra(IntroductionActivity.EXTRA_IS_UPGRADE, false));

        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, toIntro).setup().get();
        View root = intro.getWindow().getDecorView();
        // Page trace: the first page shows the shop-smarter title and next goes to
        // save-everywhere. Back then returns to the first page instead of leaving, and two more
        // nexts reach the shop-save page.
        assertTrue(shows(root, intro.getString(R.string.intro_shop_smarter_title)));
        intro.findViewById(R.id.intro_next).performClick();
        root = intro.getWindow().getDecorView();
        assertTrue(shows(root, intro.getString(R.string.intro_save_everywhere_title)));
        intro.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        root = intro.getWindow().getDecorView();
        assertTrue(shows(root, intro.getString(R.string.intro_shop_smarter_title)));
        intro.findViewById(R.id.intro_next).performClick();
        intro.findViewById(R.id.intro_next).performClick();
        assertTrue(shows(intro.getWindow().getDecorView(), intro.getString(R.string.intro_shop_save_title)));
        // The shop-save page is the last one: reaching it starts nothing, and only the following
        // next click leaves for the scanner and finishes the introduction.
        assertNull(nextStarted(intro));
        intro.findViewById(R.id.intro_next).performClick();

        assertEquals(ScannerActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void cameraDenied_retryDialog_thenSettingsDialog() {
        consentGiven();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // denied once: Android offers a rationale, the app asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main.onRequestPermissionsResult(first.requestCode, PERMISSIONS, denied);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // When Android would show a rationale, Main shows the camera-required message with an
        // allow button. Pressing it must make a new permission request, which is checked by object
        // identity against the first one.
        assertEquals(main.getString(R.string.msg_camera_per_required), shadowOf(retry).getMessage().toString());
        assertEquals(main.getString(R.string.cmd_allow), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first != shadowOf(main).getLastRequestedPermission());

        // denied for good: only the settings page or exit
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        main.onRequestPermissionsResult(first.requestCode, PERMISSIONS, denied);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        // Once no rationale is offered, the other message appears. Its positive button must open
        // this app's details page in system settings, addressed by a package URI, and must finish
        // Main.
        assertEquals(main.getString(R.string.msg_camera_per_required_settings), shadowOf(explain).getMessage().toString());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationDenied_toastAndGoesOn() {
        consentGiven();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // A denied location permission costs only a toast: the launch still moves on to the EULA.
        assertEquals(main.getString(R.string.msg_location_perm_required), ShadowToast.getTextOfLatestToast());
        assertEquals(EulaActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
