/*
 * Robolectric tests that run ScannerActivity's jobs end to end through ScanTestSupport: a QR code
 * in a camera frame, good and bad gallery images, a typed code, camera standby and failure, and
 * the location, rating and update prompts shown at start. Results are read from dialogs, toasts,
 * started activities, preferences and the last scan StandInServer's store recorded for the current
 * user. Preferences and published values are set before startScanner because the activity reads
 * them while starting.
 */
package com.MeltaRa.scanner;

import static com.MeltaRa.scanner.ScanTestSupport.click;
import static com.MeltaRa.scanner.ScanTestSupport.dialogWith;
import static com.MeltaRa.scanner.ScanTestSupport.frameWith;
import static com.MeltaRa.scanner.ScanTestSupport.startPreview;
import static com.MeltaRa.scanner.ScanTestSupport.startScanner;
import static com.MeltaRa.scanner.ScanTestSupport.typeCode;
import static com.MeltaRa.scanner.ScanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.MeltaRa.R;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.BarcodeScanner.MeltaRaDecoderView;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppUpdateService;
import standin.StandInServer;
import standin.Store;

/** The scanner screen's jobs, driven as a user and the system would. */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {

    /** The scanner hands the browser-prompt setting to the executor's static; leave it off for other screens' tests. */
    @After
    public void browserPromptOff() {
        SLActionExecutor.setShowBrowserPrompt(false);
    }

    /**
     * Returns the newest scan StandInServer's store holds for this user, or null if none has been
     * recorded yet.
     */
    private static Store.Scan lastScan(Context c) {
        List<Store.Scan> scans = StandInServer.store.scans(SDKManager.getInstance(c).getUserId());
        return scans.isEmpty() ? null : scans.get(scans.size() - 1);
    }

    @Test
    public void cameraFrameWithQrIsDecodedPromptedAndResolved() throws Exception {
        ScannerActivity a = startScanner().get();
        Camera camera = startPreview(a);
        // The prompt is not there as soon as the frame is delivered, so the test waits for it.
        shadowOf(camera).invokePreviewCallback(frameWith(camera, "Hello from the camera", BarcodeFormat.QR_CODE));

        waitFor("barcode prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello from the camera", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the note", () -> dialogWith("Hello from the camera") != null);
        // The scan is recorded with a type made of Z followed by the format name.
        assertEquals("ZQR_CODE", lastScan(a).barcodeType);
        assertEquals("Hello from the camera", lastScan(a).barcode);
    }

    /**
     * Native graphics mode gives real bitmap pixels, so the PNG written by pickImage decodes back
     * to the drawn code.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void galleryImageIsDecodedAndResolvedOnReturn() throws Exception {
        ActivityController<ScannerActivity> c = startScanner();
        ScannerActivity a = c.get();
        // A 400 by 160 EAN-13 becomes a 440 by 200 picture once pickImage adds its 20-pixel
        // margins.
        BitMatrix m = new MultiFormatWriter().encode("4006381333931", BarcodeFormat.EAN_13, 400, 160);
        pickImage(c, m);

        waitFor("barcode prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("4006381333931", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A one-slot array lets the lambda keep the intent it takes. getNextStartedActivity
        // consumes each intent, so started activities without data are skipped until one with data
        // arrives.
        final Intent[] started = new Intent[1];
        waitFor("product page", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null
                && started[0].getData() != null);
        assertEquals("http://barcodes.example/products/dark-choc-100g", started[0].getDataString());
        assertEquals("ZEAN_13", lastScan(a).barcodeType);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void galleryImageWithoutCodeShowsTheError() throws Exception {
        ActivityController<ScannerActivity> c = startScanner();
        // An all-false matrix draws a plain white picture with no code, and the error dialog is
        // expected as soon as pickFile returns.
        pickImage(c, new BitMatrix(200, 200));
        assertNotNull(dialogWith(c.get().getString(R.string.title_gallery_error)));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void galleryFileThatIsNotAnImageShowsTheError() throws Exception {
        ActivityController<ScannerActivity> c = startScanner();
        pickFile(c, "not an image".getBytes());
        assertNotNull(dialogWith(c.get().getString(R.string.title_gallery_error)));
    }

    /** The picked image shows the matrix. */
    private static void pickImage(ActivityController<ScannerActivity> c, BitMatrix m) {
        // Leaves 20 white pixels on every side, giving the code a quiet zone inside the picture.
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth() + 40, m.getHeight() + 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    bitmap.setPixel(x + 20, y + 20, Color.BLACK);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the black and white pixels reach the scanner unchanged.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        pickFile(c, png.toByteArray());
    }

    /** The drawer's "Scan from gallery", the picker returns a file of these bytes, the scanner resumes. */
    private static void pickFile(ActivityController<ScannerActivity> c, byte[] bytes) {
        ScannerActivity a = c.get();
        a.findViewById(R.id.gallery).performClick();
        // The click must have started a pick for result; its intent is matched again when the
        // result is delivered.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // From here on, opening this content URI yields a fresh stream over the given bytes.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));

        // The activity is paused while the picker is in front, and the result arrives before it
        // resumes, which is the order the system uses.
        c.pause();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        c.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedCodeIsResolvedAsText() {
        ScannerActivity a = startScanner().get();
        // An empty code must send nothing; this is checked by no progress dialog having been
        // shown.
        typeCode(a, "");
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("nothing sent", d instanceof ProgressDialog);
        }

        typeCode(a, "Meet at gate 4");
        waitFor("the note", () -> dialogWith("Meet at gate 4") != null);
        // Typed input is recorded with the type text rather than a barcode format.
        assertEquals("text", lastScan(a).barcodeType);
    }

    @Test
    public void standbyAfterIdleAndTapResumesWithHelp() throws Exception {
        ScannerActivity a = startScanner().get();
        Camera camera = startPreview(a);
        ScannerView view = a.getScannerView();
        // The standby timestamp is private to MeltaRaDecoderView, which the scanner view extends,
        // so reflection sets it to 61 seconds ago.
        Field standbyTime = MeltaRaDecoderView.class.getDeclaredField("mStandbyTime");
        standbyTime.setAccessible(true);
        standbyTime.setLong(view, System.currentTimeMillis() - 61000);

        // An all-zero frame holds no code; it only gives the view a frame on which to notice the
        // idle time.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        View standby = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 2);
        waitFor("standby", () -> standby.getVisibility() == View.VISIBLE);
        assertTrue(ScanTestSupport.texts(standby).get(0).startsWith(a.getString(R.string.msg_camera_standby)));
        // Standby releases the camera as well as showing the overlay, which is found as the view's
        // second-to-last child.
        assertTrue(shadowOf(camera).isReleased());

        // A touch at 10,10 on the overlay wakes the scanner. The overlay goes, a camera device is
        // previewing again, and after two seconds of looper time the help toast has been shown.
        standby.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, standby.getVisibility());
        assertTrue(shadowOf(view.getSLCameraMananger().getCameraDevice()).isPreviewing());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_scanner_help)));
    }

    @Test
    public void cameraFailureToastsAndFinishes() {
        ScannerActivity a = startScanner().get();
        // The failure callback is called directly, and the idle below lets queued work run before
        // the toast and finishing are checked.
        a.onCameraFailure();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_camera_error)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationSettingsPromptShowsOnce() {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is turned off while the permission is granted, which is the case in which the
        // settings prompt appears.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        String text = app.getString(R.string.txt_location_settings);

        ScannerActivity first = startScanner().get();
        assertNotNull(dialogWith(text));
        // Pressing OK opens the system location settings and stores locationNotification in the
        // default preferences, so the second start below shows no prompt.
        click(dialogWith(text), first.getString(R.string.cmd_ok));
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(first).getNextStartedActivity().getAction());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("locationNotification"));

        startScanner();
        assertNull(dialogWith(text));
    }

    @Test
    public void rateDialogAfterDaysAndScans() {
        Context app = RuntimeEnvironment.getApplication();
        String day = "MM/dd/yyyy";
        // An install date ten days back and a modified date twenty days back, both in MM/dd/yyyy
        // form, together with three scans, make the rating dialog appear at start.
        app.getSharedPreferences("rate_app_cfg", 0).edit().putBoolean("OnlyOnce", true)
                .putString("install_date", new DateTime().minusDays(10).toString(day))
                .putString("modified_date", new DateTime().minusDays(20).toString(day)).commit();
        SLPreferenceManager.getInstance(app).setAppScanCount(3);

        ScannerActivity a = startScanner().get();
        String title = a.getString(R.string.screen_rating_title);
        assertNotNull(dialogWith(title));
        click(dialogWith(title), a.getString(R.string.cmd_rating_now));
        assertEquals(Uri.parse("market://details?id=com.MeltaRa"), shadowOf(a).getNextStartedActivity().getData());
        // Rating now opens the store listing and sets the scan count to -1; the 0 passed here is
        // only the default for a missing value.
        assertEquals(-1, SLPreferenceManager.getInstance(app).getAppScanCount(0));
    }

    @Test
    public void updateCheckShowsTheUpdateDialogOnlyFor426() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // With 812 published, no dialog may appear, so there is no condition to wait for; a fixed
        // 1.5 second sleep gives the check time to run before the looper is idled.
        AppUpdateService.published().setProperty("latestVersion", "812");
        SLPreferenceManager.getInstance(app).setNeedUpdateCheck(true);
        startScanner();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The check flag is set again for the second start, because the check clears it, as the
        // final assertion shows.
        AppUpdateService.published().setProperty("latestVersion", "813");
        SLPreferenceManager.getInstance(app).setNeedUpdateCheck(true);
        startScanner();
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cmd_update_meltara), shadowOf(d).getTitle().toString());
        // The published 813 is shown to the user as version 8.1.3.
        assertEquals("Version 8.1.3 is available.", shadowOf(d).getMessage().toString());
        assertFalse(SLPreferenceManager.getInstance(app).getNeedUpdateCheck());
    }
}
