/*
 * Gates app startup behind an optional consent dialog and the camera and location permissions,
 * then starts optional services and routes to the next screen. onCreate calls
 * checkPushSpringTermsAccepted, which either shows the consent Dialog or goes straight to
 * requestAppPermissions. Acceptance of that Dialog arrives through onAcceptanceClick. A grant,
 * whether already held or returned through onRequestPermissionsResult, leads to resumeAppFlow,
 * which starts the services and then picks EulaActivity, IntroductionActivity or SLLaunchManager.
 * Each service start method reads its own string resource flag.
 */
package com.MeltaRa;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.e;
import android.util.Log;
import android.widget.Toast;

import com.MeltaRa.app.AppManager;
import com.MeltaRa.device.GimbalService;
import com.MeltaRa.history.RegistrationManager;
import com.MeltaRa.intro.IntroductionActivity;
import com.MeltaRa.manager.PushSpringGooglePlayConnector;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLLaunchManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.EulaActivity;
import com.f.a.k;
import com.f.a.l;
import com.gimbal.android.c_2;
import com.gimbal.android.f;
import com.gimbal.android.g;
import com.google.android.gms.common.d_2;
import com.newrelic.agent.android.NewRelic;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.talvato.android.quinoa.lib.Sense360;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Main is a wrapper activity to handle EULA and Intro screen transitions.
 * The logic is to show the EULA screen first if it's the first time the app starts.
 * If the EULA has been accepted, then check if the app just got upgraded. If so show the
 * Intro screen, otherwise load the specified default activity.
 */
public class Main extends e implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, l {

	private static final int SPLASH_DURATION = 0;
	/**
	 * Set on every onCreate, so context() uses the most recently created instance; it stays null
	 * until the first Main is created.
	 */
	private static Main mApp = null;

	/**
	 * Finishing right after starting keeps Main off the back stack, so Back from the target screen
	 * does not return here.
	 */
	private void switch2Activity(Class<?> activity) {
		startActivity(new Intent(this, activity));
		finish();
	}

	private SLPreferenceManager mPreferenceManager;
	private boolean mShowEula;
	/**
	 * Static so it outlives this activity: once the upgrade intro has been shown in a process,
	 * later Main instances in that process skip it even while hasAppVersionCodeChanged is still
	 * true.
	 */
	private static boolean mIntroShown = false;
	private SLFlurryManager mFlurryManager;
	/**
	 * Keeps the Dialog returned when consent is needed so onAcceptanceClick can dismiss it; it
	 * stays null when consent was already stored or the flag is off.
	 */
	private Dialog serviceAgreementDialog = null;
	private c_2 communicationManager;
	private g placeManager;
	private f placeEventListener;
	private com.gimbal.android.b_2 communicationListener;
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = this;
		mFlurryManager = ((AppManager)getApplication()).getInstance().getmFlurryManager();

		checkPushSpringTermsAccepted();
	}

	private void checkPushSpringTermsAccepted() {
		Log.d("SL_PUSHSPRING", "checkPushSpringTermsAccepted");
		// The flag is a string resource compared case-insensitively with "true"; any other value,
		// such as "yes", counts as disabled and skips the consent step.
		if ("true".equalsIgnoreCase(getBaseContext().getString(R.string.conf_pushspring_enabled))) {

			SharedPreferences aSharedPreferences = getApplicationContext().getSharedPreferences(
					"PUSHSPRING_PREFS", 0);
			// Consent lives in a private preferences file (mode 0 is MODE_PRIVATE) shared with
			// onAcceptanceClick; the false default makes a fresh install see the dialog.
			boolean userConsents = aSharedPreferences.getBoolean("userConsents",false);
			if(!userConsents){
                String urlString = context().getResources().getString(R.string.conf_app_privacypolicy_url);
                try {
                    // The permission request waits for onAcceptanceClick. If the privacy URL is
                    // malformed, only the stack trace is printed and neither the dialog nor
                    // requestAppPermissions runs, so startup does not advance.
                    serviceAgreementDialog = k.a(this, this, new URL(urlString), getString(R.string.pushspring_disclosure));
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
			}else{
				requestAppPermissions();
			}

        }else{
			Log.d("SL_PUSHSPRING","PushSpring disabled");
			requestAppPermissions();
		}
		Log.d("SL_PUSHSPRING","checkPushSpringTermsAccepted done");
	}

	/**
	 * Callback from the implemented l interface; serviceAgreementDialog is set here because
	 * acceptance comes from the dialog created in checkPushSpringTermsAccepted.
	 */
	@Override
	public void onAcceptanceClick() {
		Log.d("SL_PUSHSPRING","user accepted terms");
		serviceAgreementDialog.dismiss();

		SharedPreferences aSharedPreferences = getApplicationContext().getSharedPreferences(
				"PUSHSPRING_PREFS", 0);
		SharedPreferences.Editor aSharedPreferencesEditor = aSharedPreferences.edit();
		aSharedPreferencesEditor.putBoolean("userConsents",true);
		// apply writes asynchronously, so the flow continues at once; the stored true makes later
		// launches skip the dialog.
		aSharedPreferencesEditor.apply();
		requestAppPermissions();
	}

	private void startPushSpring() {
		Log.d("SL_PUSHSPRING", "starting PushSpring services");

		if ("true".equalsIgnoreCase(getBaseContext().getString(R.string.conf_pushspring_enabled))) {
			new PushSpringGooglePlayConnector();
			final k pushSpring = k.a();

			final String pushspringApiKey = getBaseContext().getString(R.string.conf_pushspring_api_key);

			// The advertising info must be fetched off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						com.google.android.gms.ads.b.a_2.a_3 adInfo = com.google.android.gms.ads.b.a_2.a(getApplicationContext());
						pushSpring.a(mApp,
								pushspringApiKey,
								adInfo.a(),
								adInfo.b());
						k.a().a(
								true);
						pushSpring.d();
						Log.d("SL_PUSHSPRING", "started PushSpring background service");
						mFlurryManager.logEvent("pushspring service running");

					} catch (IOException | d_2 | com.google.android.gms.common.e e) {
						// Reached when the try block throws one of the three caught types; the
						// error is only logged and nothing retries, so the service stays off for
						// this launch.
						Log.e("TestUsageCollection", "Unable to get the advertising info for this context", e);
					}
				}
			}).start();
		} else {
			Log.d("SL_PUSHSPRING", "pushspring disabled");
		}

	}

	private void startGimbal() {
		Log.d("SL_GIMBAL", "startGimbal");
		if ("true".equalsIgnoreCase(getBaseContext().getString(R.string.conf_gimbal_enabled))) {
			Log.d("SL_GIMBAL", "starting gimbal service");
			mFlurryManager.logEvent("gimbal service running");
			startService(new Intent(this, GimbalService.class));
		} else {
			Log.d("SL_GIMBAL", "Gimbal is disabled");
		}
		Log.d("SL_GIMBAL", "startGimbal done");
	}


	private void startInMarket() {
		if ("true".equalsIgnoreCase(getBaseContext().getString(R.string.conf_inmarket_enabled))) {
			M2MBeaconMonitor.initApplication(getApplicationContext(), getBaseContext().getString(R.string.conf_inmarket_app_uuid));
			M2MBeaconMonitor.startMonitoring();
			mFlurryManager.logEvent(SLFlurryManager.INMARKET_STARTED);
		} else {
			Log.d("SL_INMARKET", "inmarket is disabled");
		}
	}


	private void startSense360(){
		if ("true".equalsIgnoreCase(getBaseContext().getString(R.string.conf_sense360_enabled))) {
			// The result is only logged; any value lets resumeAppFlow continue.
			int result = Sense360.start(getApplicationContext(), false);
			Log.d("SL_Sense360", "Result of Sense360.start() = " + result);
		}
	}


	private void startNewRelic() {
		Log.d("SL_NEW_RELIC", "new relic enter");
		if ("true".equalsIgnoreCase(getBaseContext().getString(R.string.conf_newrelic_enable))) {
			Log.d("SL_NEW_RELIC", "new relic enabled and starting");
			mFlurryManager.logEvent("newrelic service running");
			String newrelicToken = getBaseContext().getString(R.string.conf_newrelic_token);
			// An empty token resource skips startup with a log line instead of passing an empty
			// token to withApplicationToken.
			if (!newrelicToken.isEmpty()) {
				NewRelic.withApplicationToken(newrelicToken).start(this.getApplication());
			} else {
				Log.d("SL_NEW_RELIC", "could not start new relic, auth token missing");
			}
		} else {
			Log.d("SL_NEW_RELIC", "new relic disabled");
		}
		Log.d("SL_NEW_RELIC", "new relic done");
	}


	private void register(){
		RegistrationManager registrationManager = new RegistrationManager();
		registrationManager.register(this);
	}

	/**
	 * Entered from the consent path, from onAcceptanceClick and from the allow button of
	 * permissionRequiredDialogue. With both permissions held it continues synchronously; otherwise
	 * the answer arrives later in onRequestPermissionsResult.
	 */
	private void requestAppPermissions() {
		Log.d("SL_PERMS","Begin requestAppPermissions");
		int cameraPerm = android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA");
		int locationPerm = android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
		Log.d("SL_PERMS","CAMERA: " + cameraPerm);
		Log.d("SL_PERMS","FINE_LOCATION: " + locationPerm);

		if (cameraPerm != PackageManager.PERMISSION_GRANTED
				|| locationPerm != PackageManager.PERMISSION_GRANTED) {
			Log.d("SL_PERMS","Asking for permissions");
			// Both permissions are requested together; CAMERA sits at index 0 and location at
			// index 1, which onRequestPermissionsResult relies on.
			android.support.v4.app.ActivityCompat.requestPermissions(Main.this,
					new String[]{"android.permission.CAMERA",
							"android.permission.ACCESS_FINE_LOCATION"
					},
					REQUEST_CODE_ASK_PERMISSIONS);
		} else {
			resumeAppFlow();
		}
		Log.d("SL_PERMS","End requestAppPermissions");
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// Index 0 is CAMERA, so the camera alone decides whether startup continues; an
				// empty array, as from an interrupted request, counts as denial. Example: camera
				// granted and location denied gives a toast, then resumeAppFlow.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (grantResults.length > 1
							&& grantResults[1] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(Main.this, getString(R.string.msg_location_perm_required), Toast.LENGTH_LONG).show();
					}
					resumeAppFlow();
				} else {
					Log.d("SL_PERMS","Permissions denied.  Ask Again!");
					// True after an ordinary denial, so the user may be asked again; false after
					// "don't ask again", so the user is sent to the app settings.
					if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
						permissionRequiredDialogue();
					} else {
						explain(getString(R.string.msg_camera_per_required_settings));
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Both buttons finish Main; the settings button first opens this package's app-details screen
	 * through a package: URI, so the user must relaunch after changing the permission.
	 */
	private void explain(String msg){
		android.support.v7.app.d_2.a_2 dialog = new android.support.v7.app.d_2.a_2(Main.this);
		dialog.a(false);
		dialog.b(msg);
		dialog.a(R.string.cmd_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.parse("package:" + getPackageName());
				intent.setData(uri);
				startActivity(intent);
				finish();

			}
		});
		dialog.b(R.string.cmd_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,int paramInt) {
				finish();
			}
		});

		dialog.b().show();
		Log.d("SL_PERMS","Permissions denied.");

	}


	/**
	 * Allow calls requestAppPermissions again, so the prompt can repeat until the camera is
	 * granted or the user picks exit, which finishes Main.
	 */
	private void permissionRequiredDialogue(){
		android.support.v7.app.d_2.a_2 dialog = new android.support.v7.app.d_2.a_2(Main.this);
		dialog.a(false);
		dialog.b(getString(R.string.msg_camera_per_required));
		dialog.a(R.string.cmd_allow, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				requestAppPermissions();
			}
		});
		dialog.b(R.string.cmd_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,int paramInt) {
				finish();
			}
		});

		dialog.b().show();
		Log.d("SL_PERMS","Permissions denied.");

	}

	/**
	 * checkEULA must come first because it sets mShowEula, and mPreferenceManager is assigned here
	 * before checkScannerTarget uses it. The services start before routing, so they run whichever
	 * screen follows.
	 */
	private void resumeAppFlow() {
		mPreferenceManager = SLPreferenceManager.getInstance(this);
		Log.d("Main onCreate", "enter onCreate");
		mPreferenceManager.setNeedUpdateCheck(true);


		Log.d("SL_PERMS","Permissions granted");
		checkEULA();

		startNewRelic();
		checkScannerTarget();
		startSense360();
		startGimbal();
		startInMarket();
		startPushSpring();

		// The agreement is not yet accepted: show EulaActivity when conf_eula_enabled is true in
		// any case, otherwise record the agreement and show the intro without the is.upgrade
		// extra.
		if (mShowEula){
			if ("true".equals(getResources().getString(R.string.conf_eula_enabled).toLowerCase())) {
				switch2Activity(EulaActivity.class);
			} else {
				mPreferenceManager.setEulaAgreed();
				startActivity(new Intent(this, IntroductionActivity.class));
				finish();
			}
		}else if (mPreferenceManager.hasAppVersionCodeChanged && !mIntroShown) {
			// Just upgraded. Show intro
			mPreferenceManager.setAppScanCount(0);
            mPreferenceManager.setAppRateCount(0);

			mIntroShown = true;
			Intent intent = new Intent(this, IntroductionActivity.class);
			intent.putExtra("is.upgrade", true);
			startActivity(intent);
			finish();
		} else {
			SLLaunchManager.launchFirstPage(this);
		}

	}

	/**
	 * @return the application context of the last created Main instance.
	 */
	public static Context context() {
		// Throws NullPointerException if no Main has run onCreate yet, since mApp starts null.
		return mApp.getApplicationContext();
	}


	/**
	 * When isScannerTargetFirstTime is true, a stored target_laser, compared case-insensitively,
	 * becomes target_corners; other names stay unchanged.
	 */
	private void checkScannerTarget(){
		if(mPreferenceManager.isScannerTargetFirstTime()){
			String targetName = mPreferenceManager.getScannerTargetName();
			if(targetName.equalsIgnoreCase("target_laser")){
				mPreferenceManager.setScannerTargetName("target_corners");
			}
		}
	}

	/**
	 * Launches are counted only after acceptance, so a run that shows the agreement is not
	 * counted. Example: a stored 3 becomes 4; a negative stored value is left as is by the >= 0
	 * check.
	 */
	private void checkEULA() {
		boolean isEulaAgreed = mPreferenceManager.getEulaAgreed();
		mShowEula = !isEulaAgreed;

		// If EULA has already been accepted. Update app launch count.
		if (isEulaAgreed) {
			int launchCount = mPreferenceManager.getAppLaunchCount(1);

			if(launchCount >= 0) {
				mPreferenceManager.setAppLaunchCount(++launchCount);
			}
		}
	}

	// //////////////////////////////////////////////////////
	// Activity events handlers
	// //////////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Runtime.getRuntime().gc();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install belongs in attachBaseContext so secondary dex files are available
		// before onCreate loads classes from them.
		android.support.multidex.MultiDex.install(this);
	}
}
