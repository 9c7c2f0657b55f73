/*
 * Settings screen with entries for a QR card, a coupon wallet and social login. onCreate wires
 * each row's click handler and hides entries that the build or platform does not support.
 * refreshSettings shows the login or logout row and the post-recommends setting to match the
 * current login state. The FacebookListener callbacks show toasts and call refreshSettings to keep
 * the rows in step.
 */
package com.MeltaRa;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.WebViewActivity;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookListener;
import com.MeltaRa.view.SLToggleButton;
import com.MeltaRa.view.SettingItemView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

public class MoreOld extends NavigationDrawerBaseActivity implements FacebookActivity, FacebookListener {
    @Inject
    static private org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(MoreOld.class);
    @Inject
    private SLFlurryManager mFlurryManager;
    private SLPreferenceManager mPreferenceManager;
    private SLToggleButton postRecommendsToggleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        mPreferenceManager = SLPreferenceManager.getInstance(this);

        // Log the key hashes of the Facebook sample app's signatures
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.facebook.samples.hellofacebook",
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest mda = MessageDigest.getInstance("SHA");
                mda.update(signature.toByteArray());
                LOGGER.debug("KeyHash:", Base64.encodeToString(mda.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        
        SettingItemView qrCardButton = (SettingItemView)findViewById(R.id.setting_qr_card);
        qrCardButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The intro screen opens until the preference records it as shown; after that the
        		// button goes straight to DisplayCode.
        		Class<?> clasz = mPreferenceManager.isQRcardIntroShown() ? DisplayCode.class : QRCardIntro.class;
        		
        		Intent intent = new Intent();
				intent.setClass(MoreOld.this, clasz);
				startActivity(intent);
			}
		});

        SettingItemView couponButton = (SettingItemView)findViewById(R.id.setting_coupons);
        couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCouponWallet();
            }
        });

        // The listener is attached before this check, so hiding the row is what keeps the wallet
        // out of reach when the build disables it.
        if (!mBuildConfigManager.isCouponWalletEnabled()) {
            couponButton.setVisibility(View.GONE);
        }
        
        postRecommendsToggleButton = ((SettingItemView)findViewById(R.id.fb_post_like_setting)).getToggleButton();
        // The layout item may have no toggle, so all toggle wiring is skipped when it is null.
        if ( postRecommendsToggleButton != null ) {
            postRecommendsToggleButton.setChecked(mPreferenceManager.getPostRecommendsIsOn());
            postRecommendsToggleButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		// When logged in, the state left by the click is stored as is and reported as
            		// a setting change event.
            		if ( isFacebookUserLoggedIn() ) {
            			mPreferenceManager.setDidFacebookLoginOnce(true);
            			
            			mPreferenceManager.setPostRecommendsIsOn(postRecommendsToggleButton.isChecked());
            			mFlurryManager.logSettingChangeEvent("fb_recommends_setting_changed", mPreferenceManager.getPostRecommendsIsOn());
            		} else {
            			// allow user to toggle button back on
            			if (postRecommendsToggleButton.isChecked()) {
            				// The click has already switched the button on; it is switched back
            				// off, the preference is cleared and a toast says login is required.
            				postRecommendsToggleButton.setChecked(false);
            				mPreferenceManager.setPostRecommendsIsOn(false);
                			Toast.makeText(MoreOld.this, MoreOld.this.getText(R.string.txt_fb_login_req_setting), Toast.LENGTH_LONG).show();
            			} else {
                			mPreferenceManager.setPostRecommendsIsOn(true);
            			}
            		}
            	}
			});
        }
        
        RelativeLayout facebookLogin = (RelativeLayout) findViewById(R.id.facebook_login);
        RelativeLayout facebookLogout = (RelativeLayout) findViewById(R.id.facebook_logout);
        facebookLogout.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		facebookLogout();
			}
		});
        
        facebookLogin.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		facebookLogin();
			}
		});
        
        // Without support this activity is not registered as a listener, and the login rows and
        // toggle are hidden.
        if (!isFacebookSupported()) {
        	facebookLogout.setVisibility(RelativeLayout.GONE);
        	facebookLogin.setVisibility(RelativeLayout.GONE);
        	postRecommendsToggleButton.setVisibility(SLToggleButton.GONE);
        } else {
        	registerFacebookListener(this);
        }	
        
        refreshSettings();
    }

    /**
     * Builds the wallet URL from SDKManager with the location manager and opens it inside
     * WebViewActivity in its internal display state, tagged with the page name couponwallet and
     * the localized title.
     */
    private void launchCouponWallet() {
        SLLocationManager locationManager = SLLocationManager.getInstance(this);
        SDKManager sdkManager = SDKManager.getInstance(this);
        String url = sdkManager.getCouponWalletUrl(locationManager);
        String title = getStringResource(R.string.title_coupon_wallet);

        Intent couponActivityIntent = new Intent();
        couponActivityIntent.setClass(this, WebViewActivity.class);
        couponActivityIntent.setData(Uri.parse(url));
        couponActivityIntent.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_INTERNAL);
        couponActivityIntent.putExtra(WebViewActivity.KEY_PAGE_NAME, "couponwallet");
        couponActivityIntent.putExtra(WebViewActivity.KEY_PAGE_TITLE, title);
        startActivity(couponActivityIntent);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Records a page view on every resume, so coming back from another screen counts again.
		mFlurryManager.logPageView("more");
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
    /**
     * Looks the rows up on each call instead of caching them, so the login callbacks can call it
     * any time after setContentView.
     */
    public void refreshSettings() {
        RelativeLayout facebookLogin = (RelativeLayout) findViewById(R.id.facebook_login);
        RelativeLayout facebookLogout = (RelativeLayout) findViewById(R.id.facebook_logout);
    	if (isFacebookUserLoggedIn()) {
    		facebookLogin.setVisibility(RelativeLayout.GONE);
    		facebookLogout.setVisibility(RelativeLayout.VISIBLE);

    		// display post recommends setting
    		findViewById(R.id.fb_post_like_setting).setVisibility(SettingItemView.VISIBLE);
    	} else {
    		facebookLogout.setVisibility(RelativeLayout.GONE);
    		facebookLogin.setVisibility(RelativeLayout.VISIBLE);

    		// hide post recommends setting
    		findViewById(R.id.fb_post_like_setting).setVisibility(SettingItemView.GONE);
    	}
    }


	@Override
	public void onFacebookError(Exception error) {
		// Only a toast is shown; the rows keep their current visibility.
		Toast.makeText(MoreOld.this, MoreOld.this.getText(R.string.txt_fb_login_unsuccessful), Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	public void onFacebookLogin() {
		// refreshSettings then swaps the login row for logout and shows the post-recommends
		// setting.
		Toast.makeText(MoreOld.this, MoreOld.this.getText(R.string.txt_fb_login_successful), Toast.LENGTH_LONG).show();
		refreshSettings();
	}

	
	@Override
	public void onFacebookLogout() {
		refreshSettings();
	}	
}
