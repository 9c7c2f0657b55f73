/*
 * Backs up scan history from a dialog bound to HistoryActivity. When a user profile arrives, it
 * sends a request to the resolver URL. A 2xx response with no exception sets the backup flag,
 * refreshes the list, stores the adapter's history URL and shows a toast. Several methods cast the
 * context to HistoryActivity, so the dialog must be built with that activity.
 */
package com.MeltaRa.history;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareServiceListener;
import com.MeltaRa.sharing.facebook.FacebookListener;
import com.MeltaRa.view.dialog.SLDialog;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveHistoryDialog extends SLDialog implements View.OnClickListener, NetworkModuleListener, ShareServiceListener, FacebookListener {

  private static Logger LOGGER = LoggerFactory.getLogger(SaveHistoryDialog.class);
  private String mHistoryUrl;
  private Context mContext;
  private SLPreferenceManager mSLPreferenceManager;
  private NetworkModule mNetworkModule;

  public SaveHistoryDialog(Context pContext) {
    super(pContext, R.style.DialogDownInUpOutAnimation);
        
    this.mContext = pContext;
    mNetworkModule = new NetworkModule(pContext);
    this.mSLPreferenceManager = SLPreferenceManager.getInstance(this.mContext);

    setContentView(R.layout.history_dialog);
  }

  /**
   * Every clicked view dismisses the dialog, since the switch has only a default branch.
   */
  public void onClick(View view) {
    int viewId = view.getId();
    switch (viewId) {
      default:
        dismiss();
        break;
    }
  }

  @Override
  public void cancel() {
    // The Facebook link-history preference is cleared before the cancel goes through;
    // onFacebookLogin clears it too.
    mSLPreferenceManager.setFacebookLinkScanHistory(false);
    super.cancel();
  }

  @Override
  public void onFacebookError(Exception e) {
    Toast.makeText(mContext, mContext.getString(R.string.scans_not_backed_up), Toast.LENGTH_LONG).show();
    if(e != null) {
      LOGGER.debug("facebook exception -> " + e.toString());
    }
  }

  @Override
  public void onFacebookLogin() {
    mSLPreferenceManager.setFacebookLinkScanHistory(false);
    if (!mSLPreferenceManager.getFaceBookProfileSent()) {}
  }

  @Override
  public void onFacebookLogout() {}

  
  @Override
  public void onFacebookAuthSuccess() {}

  public String backupScanHistory() {
    ( ((HistoryActivity)mContext)).mListAdapter.notifyRefresh();
    // Read after notifyRefresh; the same URL is stored for getHistoryUrl and returned.
    mHistoryUrl = (((HistoryActivity)mContext)).mListAdapter.getHistListUrl();
    SLFlurryManager flurryManager = new SLFlurryManager(mContext);
    flurryManager.logPageView("history_backup_completed");
    ( (HistoryActivity)mContext).runOnUiThread(new Runnable() {
      public void run() {
        Toast toast = Toast.makeText(mContext, R.string.scan_history_saved, Toast.LENGTH_LONG);
        toast.show();
      }
    });
    return mHistoryUrl;
  }

  @Override
  public void onProfileAvailable(int errorCode, Object retVal) {
    // retVal must be a String; it is appended as is, right after action=userprofile, so it has to
    // carry its own separators.
    String profile = (String)retVal;
    // The listener is set before sending, so the response arrives in receiveResponse.
    mNetworkModule.setListener(SaveHistoryDialog.this);
    String requestUrl = SDKManager.getExistingInstance().getResolverUrlSB() + "&appid=" + SDKManager.getExistingInstance().getAppId() + "&action=userprofile" + profile;
    mNetworkModule.sendRequest(requestUrl);
  }

  @Override
  public void onShareFinished(int errorCode, ShareData shareData) {

  }

  @Override
  public void receiveResponse(InputStream inputStream, Exception exception,
                          int statusCode) {
    // The backup flag is set and the backup runs only for a response without exception and with a
    // success status code.
    if (exception != null || statusCode < 200 || statusCode >= 300) {
      // For example, status 204 passes on to the backup, while 302, 500 or any exception end here
      // with a toast.
      LOGGER.debug("history backup failed -> status " + statusCode + (exception != null ? ", " + exception.toString() : ""));
      ( (HistoryActivity)mContext).runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(mContext, mContext.getString(R.string.scans_not_backed_up), Toast.LENGTH_LONG).show();
        }
      });
      return;
    }
    // The flag is set before backupScanHistory refreshes the list and reads the URL.
    mSLPreferenceManager.setBackupScansFlag(true);   
    backupScanHistory();
  }

  public String getHistoryUrl() {
    return mHistoryUrl;
  }

  public void setHistoryUrl(String mHistoryUrl) {
    this.mHistoryUrl = mHistoryUrl;
  }
}
