/*
 * Base activity for the app's screens. It takes the build-config and Flurry managers from the
 * application in onCreate and opens and closes a session in onStart and onStop. When a subclass
 * calls onCreateDrawer after setContentView, it builds a navigation drawer in code: a panel laid
 * over the content, toggled by the action bar's home button and closed by Back. Drawer entries go
 * first to the subclass's onOptionsItemSelected and otherwise start the screen they name. It also
 * offers string and launch helpers, a view-tree cleanup, and a sign-in whose token is kept in
 * SLPreferenceManager.
 */
package com.MeltaRa.navDrawer.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.facebook.FacebookListener;

import java.util.UUID;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's screens: RoboGuice injection, the shared managers, the navigation drawer
 * (opened from the action bar), string and launch helpers, and the Facebook sign-in.
 */
public class NavigationDrawerBaseActivity extends RoboActivity {

	private static final String EXTRA_BROWSER_PROMPT_CONFIG = "browser_prompt_config";

	protected SLBuildConfigManager mBuildConfigManager;
	protected SLFlurryManager mFlurryManager;

	private FacebookListener mFacebookListener;
	private Activity mDrawerActivity;
	private View mDrawerPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses use mBuildConfigManager and mFlurryManager from here on, so super.onCreate
		// must run before they touch them.
		AppManager app = ((AppManager) getApplication()).getInstance();
		mBuildConfigManager = app.getmBuildConfigManager();
		mFlurryManager = app.getmFlurryManager();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each screen holds a session between onStart and onStop; onStop ends it before calling
		// super.
		mFlurryManager.startSession(this);
	}

	@Override
	protected void onStop() {
		mFlurryManager.endSession(this);
		super.onStop();
	}

	/** The framework's fragment manager in the support library's shape. */
	public android.support.v4.a.n getSupportFragmentManager() {
		return new android.support.v4.a.n(getFragmentManager());
	}

	// ------------------------------------------------------------------ drawer

	/**
	 * Builds the navigation drawer over the content already set, opened and closed by the action
	 * bar's home button. Called after setContentView.
	 */
	public void onCreateDrawer(Bundle savedInstanceState, Activity activity) {
		// Kept so drawer clicks can go to the concrete screen's menu handling and be compared with
		// its class.
		mDrawerActivity = activity;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
		}
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// A second call returns here, so the panel is added only once, although the action bar
		// setup above runs on every call.
		if (content == null || mDrawerPanel != null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		// The PopupMenu is never shown; it only supplies an empty Menu for the drawer's menu
		// resource to be inflated into.
		Menu menu = new PopupMenu(this, content).getMenu();
		getMenuInflater().inflate(R.menu.nav_drawer, menu);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			// Search and gallery are kept only when the host's class name is exactly
			// ScannerActivity, so a subclass of it would not get them.
			if ((item.getItemId() == R.id.search || item.getItemId() == R.id.gallery)
					&& !"com.MeltaRa.scanner.ScannerActivity".equals(activity.getClass().getName())) {
				continue; // only the scanner handles search and gallery
			}
			TextView entry = new TextView(this);
			entry.setId(item.getItemId());
			entry.setText(item.getTitle());
			entry.setTextSize(18);
			entry.setTextColor(Color.rgb(33, 33, 33));
			// At density 2.0 each entry gets 32 px of padding left and right and 28 px top and
			// bottom.
			entry.setPadding((int) (16 * density), (int) (14 * density), (int) (16 * density), (int) (14 * density));
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The drawer is closed before dispatching, so any screen the entry starts
					// opens with the drawer already hidden.
					closeDrawer();
					onDrawerItemSelected(item);
				}
			});
			list.addView(entry);
		}
		ScrollView panel = new ScrollView(this);
		panel.setBackgroundColor(Color.WHITE);
		// Added last to the content frame and given elevation, so the panel draws over the
		// screen's own views.
		panel.setElevation(8 * density);
		panel.addView(list);
		panel.setVisibility(View.GONE);
		// 280 dp wide, full height and anchored at the start edge; at density 3.0 that is 840 px.
		content.addView(panel, new FrameLayout.LayoutParams((int) (280 * density),
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
		mDrawerPanel = panel;
	}

	private boolean isDrawerOpen() {
		return mDrawerPanel != null && mDrawerPanel.getVisibility() == View.VISIBLE;
	}

	private void openDrawer() {
		if (mDrawerPanel != null) {
			// bringToFront keeps the panel above views added to the content after it was built.
			mDrawerPanel.bringToFront();
			mDrawerPanel.setVisibility(View.VISIBLE);
		}
	}

	private void closeDrawer() {
		if (mDrawerPanel != null) {
			mDrawerPanel.setVisibility(View.GONE);
		}
	}

	/** The action bar's home button (shown once the drawer is built) toggles the drawer. */
	@Override
	public boolean onNavigateUp() {
		// Until onCreateDrawer has built the panel, the home button does ordinary up navigation.
		if (mDrawerPanel == null) {
			return super.onNavigateUp();
		}
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			openDrawer();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a second Back leaves the screen.
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A drawer entry goes to the screen's own menu handling first (the scanner handles search
	 * and gallery), then opens the screen it names.
	 */
	private void onDrawerItemSelected(MenuItem item) {
		// If the screen's own handler returns true, nothing more happens here.
		if (mDrawerActivity.onOptionsItemSelected(item)) {
			return;
		}
		int id = item.getItemId();
		Intent intent = new Intent();
		if (id == R.id.nav_hub) {
			intent.setClassName(this, "com.MeltaRa.hub.HubActivity");
		} else if (id == R.id.nav_history) {
			intent.setClassName(this, "com.MeltaRa.history.HistoryActivity");
			// The extra is the string "false", not a boolean.
			intent.putExtra("hist_update", "false");
		} else if (id == R.id.nav_create_code) {
			// The create-code entry opens the QR card intro until that intro has been marked
			// shown, and the display-code screen after that.
			intent.setClassName(this, SLPreferenceManager.getInstance(this).isQRcardIntroShown()
					? "com.MeltaRa.DisplayCode" : "com.MeltaRa.QRCardIntro");
		} else if (id == R.id.nav_live_feed) {
			intent.setClassName(this, "com.MeltaRa.navDrawer.FeedListActivity");
		} else if (id == R.id.nav_settings) {
			intent.setClassName(this, "com.MeltaRa.setting.SettingsActivity");
			// Passes the build config's web-prompt setting under browser_prompt_config.
			intent.putExtra(EXTRA_BROWSER_PROMPT_CONFIG,
					mBuildConfigManager.isWebPromptEnabled());
		} else if (id == R.id.nav_help) {
			intent.setClassName(this, "com.MeltaRa.navDrawer.HelpActivity");
			// Uses the same literal values that HelpActivity defines as KEY_TYPE and TYPE_FAQ.
			intent.putExtra("type", "help_faq");
		} else if (id == R.id.nav_about) {
			intent.setClassName(this, "com.MeltaRa.navDrawer.AboutActivity");
		} else if (id == R.id.nav_developer) {
			intent.setClassName(this, "com.MeltaRa.DeveloperPreferencesActivity");
		} else {
			// the scanner
			intent.setClassName(this, "com.MeltaRa.scanner.ScannerActivity");
		}
		// No screen is started when the entry names the screen already showing, so tapping the
		// current screen only closes the drawer.
		if (!intent.getComponent().getClassName().equals(mDrawerActivity.getClass().getName())) {
			startActivity(intent);
		}
	}

	// ------------------------------------------------------------------ helpers

	public String getStringResource(int resId) {
		return getString(resId);
	}

	/** The string resource, or the default when it is missing or empty. */
	public String getStringResource(int resId, String defaultValue) {
		try {
			String value = getString(resId);
			// getString throws NotFoundException for an unknown id; that case and an empty string
			// both return the default.
			return value.length() > 0 ? value : defaultValue;
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}

	public void launchActivity(Class<?> activityClass) {
		startActivity(new Intent(this, activityClass));
	}

	public void launchActivity(Class<?> activityClass, String key, boolean value) {
		Intent intent = new Intent(this, activityClass);
		intent.putExtra(key, value);
		startActivity(intent);
	}

	public void launchActivity(Class<?> activityClass, String key, String value) {
		Intent intent = new Intent(this, activityClass);
		intent.putExtra(key, value);
		startActivity(intent);
	}

	/** Drops the view tree's background drawables and children so they can be collected. */
	public void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			// Clearing the callback means the drawable no longer refers to its view, so the view
			// and its context can be collected.
			view.getBackground().setCallback(null);
		}
		// AdapterViews are skipped because AdapterView does not support removeAllViews.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// Children are unbound before the group is emptied, so each subtree is walked while it
			// is still attached.
			group.removeAllViews();
		}
	}

	// ------------------------------------------------------------------ Facebook sign-in

	public void registerFacebookListener(FacebookListener listener) {
		mFacebookListener = listener;
	}

	public boolean isFacebookSupported() {
		return true;
	}

	public boolean isFacebookUserLoggedIn() {
		String token = SLPreferenceManager.getInstance(this).getFaceBookToken();
		// An empty token counts as signed out, the same as null.
		return token != null && token.length() > 0;
	}

	/** Signs in (a local stand-in for the Facebook login): stores a session token. */
	public void facebookLogin() {
		SLPreferenceManager prefs = SLPreferenceManager.getInstance(this);
		// The token is a random UUID generated on the device.
		prefs.setFaceBookToken(UUID.randomUUID().toString());
		prefs.setDidFacebookLoginOnce(true);
		// A registered listener replaces the activity's own onFacebookLogin hook; only one of the
		// two runs.
		if (mFacebookListener != null) {
			mFacebookListener.onFacebookLogin();
		} else {
			onFacebookLogin();
		}
	}

	public void facebookLogout() {
		// Storing null removes the token key, so isFacebookUserLoggedIn then returns false.
		SLPreferenceManager.getInstance(this).setFaceBookToken(null);
		if (mFacebookListener != null) {
			mFacebookListener.onFacebookLogout();
		} else {
			onFacebookLogout();
		}
	}

	/**
	 * Empty hooks for subclasses to override; login and logout reach them only when no
	 * FacebookListener is registered.
	 */
	public void onFacebookLogin() {
	}

	public void onFacebookLogout() {
	}

	public void onFacebookError(Exception e) {
	}
}
