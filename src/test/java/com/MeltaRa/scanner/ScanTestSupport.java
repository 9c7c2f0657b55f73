/*
 * Test helpers that drive ScannerActivity under Robolectric the way the system and a user would.
 * startScanner must run first: it starts StandInServer, grants the camera and takes the activity
 * through setup. startPreview then hands the camera manager a surface so preview frames can be fed
 * in, and frameWith builds such frames. waitFor, dialogWith, click and typeCode work through the
 * main looper and the dialogs Robolectric records, while texts and find walk the view tree depth
 * first.
 */
package com.MeltaRa.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.MeltaRa.BarcodeScanner.SLCameraManager;
import com.MeltaRa.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.StandInServer;

/** Drives the scanner screen as a user and the system would: camera surface, frames, menu, dialogs. */
public class ScanTestSupport {

    /** Starts the stand-in server and the scanner screen with the camera allowed. */
    public static ActivityController<ScannerActivity> startScanner() {
        StandInServer.start();
        // The grant comes before the activity is built, so the camera permission is already held
        // when setup runs the activity through create, start and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScannerActivity.class).setup();
    }

    /** Hands the camera manager a surface, as the system does once the preview view is laid out. */
    public static Camera startPreview(ScannerActivity activity) {
        SLCameraManager manager = activity.getScannerView().getSLCameraMananger();
        final Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Format 0 and a 640 by 480 size are passed as for a laid-out view; the assertion below
        // fails unless this opened the camera and started its preview.
        manager.surfaceChanged(holder, 0, 640, 480);
        Camera camera = manager.getCameraDevice();
        assertTrue("preview started", camera != null && shadowOf(camera).isPreviewing());
        return camera;
    }

    /** An NV21 preview frame of the camera's preview size showing the code, centred, on white. */
    public static byte[] frameWith(Camera camera, String text, BarcodeFormat format) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 is a full-size luma plane followed by interleaved chroma of half that size, so 640
        // by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) 0xE0);
        // Chroma 128 carries no colour, which leaves a grey picture whose luma 0xE0 forms the
        // light background.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // QR codes are requested square and h/2 wide; other formats get two fifths of the width,
        // for example 256 by 240 in a 640 by 480 frame.
        int cw = format == BarcodeFormat.QR_CODE ? h / 2 : w * 2 / 5;
        BitMatrix m = new MultiFormatWriter().encode(text, format, cw, h / 2);
        // Centres the matrix at the size it was actually encoded, which can differ from the size
        // asked for; 256 by 240 in 640 by 480 gives left 192 and top 120.
        int left = (w - m.getWidth()) / 2, top = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Dark modules become luma 0x10 and light ones 0xF0, so the code's own margin is
                // lighter than the 0xE0 background.
                frame[(top + y) * w + left + x] = (byte) (m.get(x, y) ? 0x10 : 0xF0);
            }
        }
        return frame;
    }

    /** Runs the main looper until the condition holds (other threads are working meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Up to 200 rounds with 50 ms sleeps give other threads about ten seconds. The looper is
        // idled before each check, so results they have posted are delivered before the condition
        // is tested.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The showing dialog whose texts include the given one, or null. */
    public static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Robolectric keeps dismissed dialogs in its list, hence the isShowing check. The text
            // must equal a whole view text; being part of one is not enough.
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // EditText extends TextView but is skipped, so typed input never counts as dialog text;
        // buttons are TextViews, so their labels are included.
        if (v instanceof TextView && !(v instanceof EditText)) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Clicks the dialog's button with this label. */
    public static void click(Dialog d, String label) {
        Button b = find(d.getWindow().getDecorView(), Button.class, label);
        assertTrue("button " + label, b != null);
        b.performClick();
        // Idling runs whatever the click posted, such as a dismissal or a started activity, before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        // When a text is given, the match is cast to TextView, so the type must then be a kind of
        // TextView. A null text takes the first view of the type in pre-order.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Menu "search": types the code into the manual search dialog and presses OK. */
    public static void typeCode(ScannerActivity activity, String code) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = dialogWith(activity.getString(R.string.screen_search_title));
        find(d.getWindow().getDecorView(), EditText.class, null).setText(code);
        click(d, activity.getString(R.string.cmd_ok));
    }
}
