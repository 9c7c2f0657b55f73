/*
 * Drives the app for up to 20 rounds. Each round runs the main looper and answers any pending
 * consent dialog or permission request. It then follows the next activity the app started in its
 * own package. The walk ends early when a round neither starts an activity nor answers anything,
 * and current then holds the screen that is reported. The static answered field carries over
 * between rounds so a request is answered only once. Text goes to standard output, and the picture
 * is written as a PNG next to the compiled test classes.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in servers, the
 * launcher activity, a user who accepts the consent dialog and allows the permissions, each
 * activity that the current one starts; then prints the screen it stays on and saves its picture.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // StandInServer.start() returns the port it listens on; here it is only printed.
        int port = StandInServer.start();
        System.out.println("stand-in servers on 127.0.0.1:" + port);

        Application app = RuntimeEnvironment.getApplication();
        // Finds the launcher activity through the package manager, as the home screen would,
        // instead of naming a class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        // If several activities match, the first one the package manager returns is used.
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity current = open(launch);
        for (int step = 0; step < 20; step++) {
            settle();
            // The non-short-circuit | makes sure the dialog and the permission request are both
            // answered in the same round, even when the first returns true.
            boolean acted = acceptDialog() | allowPermissions(current);
            settle();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each started
            // activity is followed at most once.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component or for another package are not opened; the loop then
            // continues only if something was answered this round.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("-> " + next.getComponent().getClassName());
                current = open(next);
            } else if (!acted) {
                break;
            }
        }

        System.out.println("Screen: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        View root = current.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        // A dialog still showing is read too, since its views live in a window of their own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + screenshot(current, root));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked; the intent's component is taken to name an Activity subclass.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // on screen as after a real launch.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Lets the main thread and the app's background requests run for a while. */
    private static void settle() throws InterruptedException {
        // Ten idles with 100 ms sleeps give background threads about one second of real time to
        // post back; the final idle runs whatever they posted during the last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Accept on a consent dialog, as a user would. */
    private static boolean acceptDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            android.widget.Button accept = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            // Only a positive button labelled exactly Accept is pressed; any other alert stays up
            // and is reported with the screen.
            if (accept != null && "Accept".contentEquals(accept.getText())) {
                System.out.println("[user] taps Accept");
                accept.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Compared by identity, because getLastRequestedPermission keeps returning the same request
     * after it has been answered.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /** Answers a pending permission request with Allow for each permission. */
    private static boolean allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        System.out.println("[user] allows " + String.join(", ", request.requestedPermissions));
        // Grants at the application shadow first, so permission checks made inside the callback
        // already see them as granted.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        // Calls the activity's callback directly with every result set to PERMISSION_GRANTED, as
        // the system does after the user allows.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Trims the text and turns line breaks into spaces so each text prints on one
                // line.
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static File screenshot(Activity activity, View root) throws Exception {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the decor view at the full display size so draw() paints a
        // laid-out tree, whatever layout ran before.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // the build folder: test-classes' parent
        File buildDir = new File(StartApp.class.getResource("StartApp.class").toURI()).getParentFile().getParentFile();
        // The folder is found from a file URI, so the test class must be loaded from a directory;
        // new File(URI) accepts only file URIs.
        File png = new File(buildDir, "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
