package com.MeltaRa.navDrawer;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.MeltaRa.R;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLLaunchManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;

import java.io.InputStream;

/**
 * Shows the terms and conditions in a web view. In first-launch mode it offers Agree and Disagree;
 * otherwise it shows a single OK button for reading only.
 */
public class EulaActivity extends NavigationDrawerBaseActivity implements View.OnClickListener {

    // constants for the various launch modes
    public final static String KEY_LAUNCH_MODE = "launch_mode";

    // class members
    private Button mButtonAgree;
    private Button mButtonDisagree;
    private Button mButtonConfirm;

    private SLFlurryManager mFlurryManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        // set up the navigation drawer
        super.onCreateDrawer(savedInstanceState, this);

        mFlurryManager = new SLFlurryManager(this);
        // Defaults to first-launch mode, so a launch without the extra still asks the user to
        // agree.
        boolean isFirstLaunch = true;
        try {
            isFirstLaunch = (getIntent().getBooleanExtra(KEY_LAUNCH_MODE, true));
        } catch (NullPointerException e) {
            // do nothing
        }

        // EULA presentation modes
        if (isFirstLaunch) {
            // allow user to agree or disagree with the EULA
            mButtonAgree = (Button) findViewById(R.id.eulabtnagree);
            // Only the buttons of the current mode are looked up. The other button fields stay
            // null, which updateLangText relies on.
            mButtonAgree.setOnClickListener(this);
            mButtonDisagree = (Button) findViewById(R.id.eulabtndisagr);
            mButtonDisagree.setOnClickListener(this);
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.eula_confirm_button_layout);
            buttonLayout.setVisibility(View.GONE);
        } else {
            // allow user to read the EULA, click 'OK' when they're done
            mButtonConfirm = (Button) findViewById(R.id.eulabtnconfirm);
            mButtonConfirm.setOnClickListener(this);
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.eula_agree_button_layout);
            buttonLayout.setVisibility(View.GONE);
        }

        // initialize the web view
        WebView eulaWebView = (WebView) findViewById(R.id.eula_webview);
        eulaWebView.getSettings().setLoadWithOverviewMode(true);
        eulaWebView.getSettings().setUseWideViewPort(true);
        // Scale 1 together with overview mode and a wide viewport opens the page zoomed out to the
        // screen width. Built-in zoom lets the user enlarge it.
        eulaWebView.setInitialScale(1);
        eulaWebView.getSettings().setBuiltInZoomControls(true);
        String tAndCUrl = getStringResource(R.string.conf_app_tandc_url);
        // load the terms and conditions via a web view
        eulaWebView.setWebViewClient(new WebViewClient());
        eulaWebView.loadUrl(tAndCUrl);

        // title
        setTitle(getStringResource(R.string.screen_license_title));
    }

    /**
     * Update the display text of the EULA activity according to the language manager.
     */
    private void updateLangText() {
        // handle button setting
        if (mButtonAgree != null) {
            mButtonAgree.setText(getStringResource(R.string.cmd_agree));
        }
        if (mButtonDisagree != null) {
            mButtonDisagree.setText(getStringResource(R.string.cmd_disagree));
        }
        if (mButtonConfirm != null) {
            mButtonConfirm.setText(getStringResource(R.string.cmd_ok));
        }
    }

    /**
     * Retrieve the text present in the EULA text file.
     * Does not handle missing EULA file.
     * Does not handle missing EULA content.
     */
    private String getEulaContent() {
        String result = "";

        try {
            InputStream stream = getResources().openRawResource(R.raw.eula);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            String original = new String(buffer, "UTF-8");
            // Converts CRLF line endings to LF. Any exception while reading leaves the result as
            // an empty string.
            result = original.replaceAll("\r\n", "\n"); // replace Carriage Returns with Line Feeds as they are on Android
        } catch (Exception e) {
            // do nothing
        }

        return result;
    }

    /**
     * Called when a button is clicked within the activity
     * If "Agree" was clicked, mark EULA as agree and start the application
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every button closes the screen. Only Agree first stores the agreement and launches the
        // first page; Disagree and OK just finish.
        if (id==R.id.eulabtnagree) {
            // user agreed to the EULA, store the agreement and start the application
            SLPreferenceManager prefsManager = SLPreferenceManager.getInstance(this);
            prefsManager.setEulaAgreed();
            SLLaunchManager.launchFirstPage(this);
        }

        finish();
    }

    /**
     * Called when the activity is about to be presented to the user
     */
    @Override
    protected void onResume() {
        super.onResume();

        mFlurryManager.logPageView("eula");

        // Button texts are reapplied on every resume so a language change made elsewhere shows up.
        updateLangText();
    }
}
