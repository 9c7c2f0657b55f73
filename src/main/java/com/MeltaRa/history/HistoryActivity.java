/*
 * Shows the scan history list through a ScanListDBAdapter backed by a database opened by name. A
 * segmented control switches between all scans and favorites, and the empty-list message follows
 * that filter. The database is opened in onCreate and in each onResume, and closed in onPause.
 * MyDBListener reports failures as messages to HistoryHandler, which shows a failure dialog;
 * dismissing that dialog finishes the activity unless it is paused. onPause drops queued messages
 * and the dialog, so nothing from a paused session fires later, and it stops ads, location and
 * sharing alongside the database.
 */
package com.MeltaRa.history;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.ads.AmobeeAdManager;
import com.MeltaRa.ads.MMAdManager;
import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.intro.viewwrappers.old.BackupScanIntroViewWrapper;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.CustomListActivityBase;
import com.MeltaRa.lists.ListDBManager;
import com.MeltaRa.lists.ScanListDBAdapter;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.lists.ScanListItem;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLLaunchManager;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareDialog;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.view.SLTitleBarView;
import com.MeltaRa.view.dialog.HistoryContextMenuDialog;
import com.MeltaRa.view.dialog.SLAlertDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryActivity extends CustomListActivityBase implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FacebookActivity, SLTitleBarView.PedalButtonCallback {

  private static Logger LOGGER = LoggerFactory.getLogger(HistoryActivity.class);

  /**
   * Dialog ids for showDialog and onCreateDialog: 300 opens the share dialog from a row's share
   * button, and 301 opens the database-failure alert.
   */
  private static final int DIALOG_CUSTOM_CONSTEXT_MENU = 300;
  private static final int DIALOG_DB_FAILURE = 301;

  /**
   * Public because SaveHistoryDialog reaches it through a cast of its context, to refresh the list
   * and read the history URL.
   */
  public ScanListDBAdapter mListAdapter; 
  private SLTitleBarView mTitlebar;
  private RelativeLayout mAdHolder;
  private ScanListDBManager mDBManager;
  private LanguageManager mLanguageManager;
  private SLBuildConfigManager mBuildConfigManager;
  private SLFlurryManager mFlurryManager;
  private HistoryContextMenuDialog mDeleteHistoryMenuDialog;
  
  private SLAdManager mAdManager = null;
  private SaveHistoryDialog mSaveHistoryDialog = null;
  
  /**
   * The Handler binds to the looper of the thread that constructs the activity, so failure
   * callbacks are handled there rather than where they are reported.
   */
  private HistoryHandler mHandler = new HistoryHandler();
  private MyDBListener mDBListener = new MyDBListener();
  /**
   * Set true in onPause before the failure dialog is removed, so that dialog's dismiss listener
   * does not finish an activity that is only going to the background.
   */
  private boolean mPaused = false;

  private static final int MSG_SHOW_DB_DIALOG = 101;
  private static final int MSG_FINISH_ACTIVITY = 102; 
  
  /**
   * Compared against the adapter's current segment filter; only FAVORITES_FILTER switches the
   * empty-list view to its favorites variant.
   */
  public static final int NO_FILTER = 0;
  public static final int FAVORITES_FILTER = 1;
  
  /**
   * Intent extra key and its values; onCreate asks the adapter to update only when the extra
   * equals HIST_UPDATE_FAIL.
   */
  public static final String HIST_UPDATE = "hist_update";
  public static final String HIST_UPDATE_FAIL = "false";
  public static final String HIST_UPDATE_TRUE = "true";
  /**
   * Class name of the launching screen, taken from the CALLER_ACTIVITY extra; it stays null when
   * the extra is absent, and onBackPressed uses it.
   */
  private String CALLER_ACTIVITY;

  @Override
  public void onContentChanged() {
    super.onContentChanged();
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent callerIntent = this.getIntent();
    if (callerIntent != null) {
      CALLER_ACTIVITY = callerIntent.getStringExtra("CALLER_ACTIVITY");
    }
    // The cast assumes the application class is AppManager; all four managers come from its
    // instance.
    final AppManager appManager = ((AppManager)getApplication()).getInstance();
    mDBManager = appManager.getmDBManager();
    mBuildConfigManager = appManager.getmBuildConfigManager();
    mFlurryManager = appManager.getmFlurryManager();
    mLanguageManager = appManager.getmLanguageManager();
    
    // The listener turns database failures into a queued dialog message; onResume opens the
    // database again after onPause has closed it.
    mDBManager.open("scan_history_db",  this.mDBListener);
    setContentView(R.layout.history);

    
    Bundle extras = getIntent().getExtras();
    boolean needToUpdate = false;
    // A recreated activity never asks for the update, so a restore does not repeat it even though
    // getIntent still carries the extra.
    if(isActivityRecreatedFromSavedInstance()) {
      needToUpdate = false;
    } else if (extras != null) {
      final String histUpdate = extras.getString(HIST_UPDATE);
      needToUpdate = HIST_UPDATE_FAIL.equals(histUpdate);
    }

    // The share callback puts the row's share data on ShareDialog before showing dialog 300, which
    // onCreateDialog builds as a ShareDialog.
    mListAdapter = new ScanListDBAdapter(this, mDBManager, needToUpdate, new ShareButton.ShareButtonListener() {
      public void onShareButtonClick(ShareButton caller) {
        ShareDialog.setShareData(caller.getShareData());
        showDialog(DIALOG_CUSTOM_CONSTEXT_MENU);
      }
    });
    this.setListAdapter(mListAdapter);
    
    // Matches the empty-list view to whichever filter the adapter starts with.
    setEmptyListMessageView(mListAdapter.getCurrentlySelectedSegmentFilter() == FAVORITES_FILTER);
        
    // The list serves taps, which go to the adapter, and long presses, which open a
    // HistoryContextMenuDialog.
    this.registerForContextMenu(getListView());
    this.getListView().setOnItemClickListener(this);
    this.getListView().setOnItemLongClickListener(this);
    
    mTitlebar = (SLTitleBarView) this.findViewById(R.id.titlebar_view);
    mTitlebar.setPedalButtonCallback(this);

    mAdHolder = (RelativeLayout) this.findViewById(R.id.history_adViewLayout);

    // Ad value 1 selects the MM manager and 2 the Amobee manager; any other value leaves
    // mAdManager null, and every later ad call is skipped by a null check.
    if (mBuildConfigManager.getAdValue() == 1) {
      mAdManager = MMAdManager.newInstance(this, false);
    } else if (mBuildConfigManager.getAdValue() == 2) {
      mAdManager = AmobeeAdManager.newInstance(this, false, 1);
    }  
    if (mAdManager != null) {
      mAdManager.addAdView2Holder(mAdHolder, 14, this);
    }

    SegmentedGroup segFilterGroup = (SegmentedGroup) findViewById(R.id.filterSelectSegment);
    segFilterGroup.a(-1, Color.parseColor("#2462a5"));
    // The adapter's filter is updated first and then read back, so the empty message follows the
    // adapter's state rather than checkedId itself.
    segFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {        
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {  
        mListAdapter.listFilterChanged(checkedId);
        boolean isFavorites = mListAdapter.getCurrentlySelectedSegmentFilter() == FAVORITES_FILTER;
        setEmptyListMessageView(isFavorites);
      }
    });
  }

  /**
   * With favoritesSelected false, the favorites image and title are GONE, so they take no layout
   * space, and the body falls back to the plain history text.
   */
  private void setEmptyListMessageView(boolean favoritesSelected) {
    ImageView favIntroImg = (ImageView)findViewById(R.id.favoritesIntroImg);
    TextView favIntratitleTxt = (TextView)findViewById(R.id.favoritesIntroTextTitle);
    TextView intraBodyTxt = (TextView)findViewById(R.id.historyEmptyTextBody);
    if(favoritesSelected) {
      favIntroImg.setVisibility(View.VISIBLE);
      favIntratitleTxt.setVisibility(View.VISIBLE);
      intraBodyTxt.setText(R.string.msg_history_empty_favorites_detail);
    } else {
      favIntroImg.setVisibility(View.GONE);
      favIntratitleTxt.setVisibility(View.GONE);
      intraBodyTxt.setText(R.string.msg_history_empty_detail);           
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Cleared first, so a failure dialog raised after resuming finishes the activity when it is
    // dismissed.
    mPaused = false;
    mFlurryManager.logPageView("history");
    if (mAdManager != null) {
    	mAdManager.resume();
    }
    
    // The adapter resumes before the database is reopened, and the cursor is refreshed last, once
    // the database closed in onPause is open again.
    mListAdapter.refreshHistListUrl();
    mListAdapter.resume();
    mDBManager.open("scan_history_db",  this.mDBListener);
    SLLocationManager locationManager = SLLocationManager.getInstance(this);
    locationManager.start();
    mListAdapter.refreshCursor();    
	}

  public void backupScansIfNeeded() {
  }
  
  @Override
  protected void onPause() {
    if (mAdManager != null) {
      mAdManager.pause();
    }

    mListAdapter.pause();
    // Closed on every pause; onResume reopens it.
    mDBManager.close();
    SLLocationManager locationManager = SLLocationManager.getInstance(this);
    locationManager.stop();

    ShareManager.getInstance(this).release();
    
    mPaused = true;
    // Runs after mPaused is set: a queued MSG_SHOW_DB_DIALOG can no longer show the dialog, and
    // the dismiss caused by removeDialog does not send MSG_FINISH_ACTIVITY.
    mHandler.removePendingMessages();
    removeDialog(DIALOG_DB_FAILURE);
    super.onPause();
  }
  
  
  
  @Override
  protected void onDestroy() {
    if(mAdManager != null) {
      mAdManager.finish();
    }
    
    // Closes the adapter's cursor only when one is present.
    if(mListAdapter.getCursor() != null){
      mListAdapter.getCursor().close();
    }
    
    super.onDestroy();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onWindowFocusChanged(boolean)
   */
  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    // Refreshes only when the window gains focus, such as after a dialog or another screen
    // covering it goes away.
    if (hasFocus) {
      mListAdapter.refreshHistoryListIfNeeded();
    }
    super.onWindowFocusChanged(hasFocus);
  }

    /**
     * Builds a dialog the first time showDialog is called with its id; ids other than 300 and 301
     * go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        if (id == DIALOG_CUSTOM_CONSTEXT_MENU) {
          dialog = new ShareDialog(this);
        } else if (id == DIALOG_DB_FAILURE){
          SLAlertDialog alertDialog = new SLAlertDialog(this);
          dialog= alertDialog;
          // Each text comes from LanguageManager, with a literal default passed alongside the
          // resource id.
          alertDialog.setTitle(mLanguageManager.getString(R.string.title_DB_failure, "Database Failure"));
          alertDialog.setMessage(mLanguageManager.getString(R.string.msg_DB_failure, "Please reopen this page."));
          alertDialog.setNegativeButton(mLanguageManager.getString(R.string.cmd_ok, "OK"), null);
          alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
          // Finishing goes through the handler and only while not paused; onPause's removeDialog
          // also dismisses this dialog, and mPaused is already true by then.
          if (!mPaused) {
            mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
          }
              }
          });
        } else {
          dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

  //================================================================================
  // option menu
  //================================================================================
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.hist_optionmenu, menu);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;

      switch (item.getItemId()) {
      case R.id.delete_all:
          // delete_all is handled entirely by the adapter; other items go to the superclass.
          mListAdapter.deleteAll();
          result = true;
          break;

      default:
          result = super.onOptionsItemSelected(item);
          break;
      }
      return result;
  }        

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
	}

  @Override
  public void onEnteringScreenFromTitleBarPedal() {
    // Coming back through the title bar asks the adapter to refresh.
    mListAdapter.notifyRefresh();
  }

  /**
   * @return the mSaveHistoryDialog
   */
  public SaveHistoryDialog getSaveHistoryDialog() {
    return mSaveHistoryDialog;
  }

  /**
   * @param saveHistoryDialog the mSaveHistoryDialog to set
   */
  public void setSaveHistoryDialog(SaveHistoryDialog saveHistoryDialog) {
    this.mSaveHistoryDialog = saveHistoryDialog;
  }

  @Override
  public void onBackPressed() {
    // Default back handling runs first; when the caller was the backup-scan intro screen, the
    // first page is then launched and this activity finished.
    super.onBackPressed();
    if (CALLER_ACTIVITY != null && CALLER_ACTIVITY.equals(BackupScanIntroViewWrapper.class.getName())) {
      SLLaunchManager.launchFirstPage(this);
      this.finish();
    }
  }
  
  /**
   * Only posts a message, so the failure dialog is shown when HistoryHandler drains the queue
   * rather than inside the database callback.
   */
  private class MyDBListener implements ListDBManager.OnDBFailureListener {

    @Override
    public void onDBFailure() {
      mHandler.sendEmptyMessage(MSG_SHOW_DB_DIALOG);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      // A new dialog is made for each long press and kept in the field that
      // getDeleteHistoryMenuDialog returns.
      mDeleteHistoryMenuDialog = new HistoryContextMenuDialog(this, mListAdapter, view, true);
      mDeleteHistoryMenuDialog.show();
      return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Assumes every row view is a ScanListItem; the adapter decides what a tap does.
    mListAdapter.onItemClick((ScanListItem) view);
  }

  /**
   * @return the mDeleteHistoryMenuDialog
   */
  public HistoryContextMenuDialog getDeleteHistoryMenuDialog() {
    return mDeleteHistoryMenuDialog;
  }
  
  
  private class HistoryHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_SHOW_DB_DIALOG:
          showDialog(DIALOG_DB_FAILURE);
          break;
        case MSG_FINISH_ACTIVITY:
          finish();
          break;
        default:
          break;
      }
    }
    
    /**
     * Called from onPause to drop both message types still queued.
     */
    public void removePendingMessages() {
      removeMessages(MSG_SHOW_DB_DIALOG);
      removeMessages(MSG_FINISH_ACTIVITY);      
    }
  }
}
