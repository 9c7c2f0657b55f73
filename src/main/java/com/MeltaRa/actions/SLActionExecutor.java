/*
 * Runs the actions decoded from a scanned barcode. Leading system actions show a toast, a single
 * remaining action launches an intent or shows a dialog, and several remaining actions open the
 * Menu activity. Work is posted to ActionHandler, so it runs later on the Looper of the thread
 * that constructed the singleton. Every getInstance call replaces the shared static context,
 * listener and SDK flag, so later intents start from the most recent caller's context. Completion
 * is reported through ActionListener.actionFinished, either right after an action or, for the web
 * prompt and note dialogs, when the dialog is dismissed.
 */
package com.MeltaRa.actions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.view.View;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.BarcodeHelper;
import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.CalendarActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.ContactActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.EmailActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.MMSActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.NoteActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.SMSActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.SystemInfoActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.TelActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.WebActionData;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.Menu;
import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.navDrawer.ProductActivity;
import com.MeltaRa.navDrawer.WebViewActivity;
import com.MeltaRa.utils.ViewUtils;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLActionExecutor {
	private static Logger LOGGER = LoggerFactory.getLogger(SLActionExecutor.class);
	// Message to indicate an Action is executed. 
	private static final int MSG_DO_SYSTEM_ACTION = 101;
	private static final int MSG_DO_SINGLE_SL_ACTION = 102;
	private static final int MSG_DO_MENU_ACTION = 103;
	/**
	 * Posted from dialog callbacks so that mCurrentDialog is cleared on the handler's thread after
	 * the callback returns, rather than while the dialog is still being handled.
	 */
	private static final int MSG_REMOVE_DIALOG = 104;
	
    public static String scannerSource = "none";
	
	/**
	 * Static and overwritten by each getInstance call. showUrlContents casts it to Activity and
	 * the share-URL lookups cast it to ContextWrapper, so callers normally pass an Activity.
	 */
	private static Context mContext;
	private LanguageManager mLanguageManager;
	private SLFlurryManager mFlurryManager;
	/**
	 * Static like mContext, so only the listener from the latest getInstance call receives
	 * actionFinished.
	 */
	private static ActionListener mListener;
	private static boolean mIsCallableSDK = false;
	/**
	 * When true, web actions from barcodes that are not 1D ask for confirmation before opening;
	 * the setting is shared by every caller because the field is static.
	 */
	private static boolean mShowBrowserPrompt = false;
	/**
	 * Barcode value and type from the latest doActions call; they feed the share URL, the display
	 * state and the 1D checks in later steps.
	 */
	private String mCurrentBarcodeValue;
	private String mCurrentBtype;
	/**
	 * Must be set before MSG_DO_SINGLE_SL_ACTION is posted, because the message carries no payload
	 * and handleCurrentAction reads this field.
	 */
	private ActionData mCurrentActionData;
	/**
	 * Saved so the prompt's Go button, which runs after doWebAction has returned, still knows
	 * which URL to open and where to open it.
	 */
	private String mCurrentWebUrl;
	private boolean mCurrentWebUrlInWebview;
	private ActionData mCurrentSystemActionData;
	/**
	 * Created with the instance, so the Handler binds to the Looper of the thread that first calls
	 * getInstance.
	 */
	private ActionHandler mHandler = new ActionHandler();
	/**
	 * Kept so showCurrentDialog and dismissCurrentDialog can reach the prompt or note dialog; set
	 * to null once MSG_REMOVE_DIALOG is handled.
	 */
	private SLAlertDialog mCurrentDialog;
	private static SLActionExecutor mInstance;
	
	private class OnDialogDismissListener implements DialogInterface.OnDismissListener {
		/**
		 * Dialog-based actions skip the immediate actionFinished call in handleCurrentAction, so
		 * this dismissal is where they report completion.
		 */
		public void onDismiss(DialogInterface dialog) {
			notifyActionFinish();
		}
		
	}
	
    // Runs the queued actions on the thread that created this executor.
    private class ActionHandler extends Handler {     
        @Override
		public void handleMessage(Message msg) {
        	// A system action travels as the message object, while single and menu actions rely on
        	// fields set before posting.
        	switch (msg.what) {
        	case MSG_DO_SYSTEM_ACTION: {
        		mCurrentSystemActionData = (ActionData) msg.obj;
        		handleCurrentSystemAction();
        		break;
        	}
        	case MSG_DO_SINGLE_SL_ACTION: {
        		handleCurrentAction();
        		break;
        	}
        	case MSG_DO_MENU_ACTION: {
        		handleMenuAction();
        		break;
        	}
        	case MSG_REMOVE_DIALOG: {
        		mCurrentDialog = null;
        		break;
        	}
        	default:
        		break;
        	}
		}
    }
    
	private SLActionExecutor(Context context) {
		// Only the two managers use this context; mContext is assigned in getInstance instead.
		mLanguageManager = new LanguageManager(context);
		mFlurryManager = new SLFlurryManager(context);
	}
	
	public static synchronized SLActionExecutor getInstance(Context context, boolean isCallableSDK, ActionListener listener) {
		// The first call creates the instance and later calls reuse it. Under the class lock, each
		// call then refreshes the static context, listener and SDK flag.
		if (mInstance == null) {
			mInstance = new SLActionExecutor(context);
		}
		mContext = context;
		mListener = listener;
		mIsCallableSDK = isCallableSDK;
		return mInstance;
	}
	
	public static synchronized SLActionExecutor getInstance(Context context, ActionListener listener) {
		// Keeps whatever SDK flag is already stored, which is false until the three-argument
		// overload sets it.
		return getInstance(context, mIsCallableSDK, listener);
	}

	public static void setShowBrowserPrompt(boolean value) {
		mShowBrowserPrompt = value;
	}

	/**
	 * Show the current dialog
	 */
	public void showCurrentDialog() {
		if (mCurrentDialog != null) {
			mCurrentDialog.show();
		}
	}

	/**
	 * Dismiss the current dialog
	 */
	public void dismissCurrentDialog() {
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
		}
	}

	public void doActions(DecodeResult result) {
		// Order matters. Leading entries with a type of 0 or less are system actions, and the
		// first entry with a positive type ends that scan. Example: types [0, 0, 3, 5] post two
		// system messages, leave i at 2, and send the two entries from index 2 to the menu.
		ArrayList<ActionData> actionList = result.getActionData();
        mCurrentBarcodeValue = result.getBarcodeValue();
        mCurrentBtype = result.getBarcodeType();

        // An empty list leaves i at 0, which gives zero remaining actions and an immediate
        // actionFinished call.
        int listSize = actionList.size();

		// First are there any system actions to run
		int i = listSize;
		for (int n = 0; n < listSize; n++) {
			ActionData action = actionList.get(n);

			if (action.getActionType() > 0) {
				i = n; // SL action so break and allows code later to process
						// the list
				break;
			}

			// Each system action is only queued, so it runs after doActions returns.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_SYSTEM_ACTION, action));
		}

		// Are there any SL actions left over?
		int numSLActions = listSize - i;
		if (numSLActions == 1) {
			mCurrentActionData = actionList.get(i);
			mHandler.sendEmptyMessage(MSG_DO_SINGLE_SL_ACTION);
		} else if (numSLActions > 1) {
			// Menu receives the whole list plus the start index, and the Menu activity launched by
			// handleMenuAction reads them.
			Menu.setActionData(result.getCodeTitle(), actionList, i);
			mHandler.sendEmptyMessage(MSG_DO_MENU_ACTION);
		} else {
			// Runs synchronously, before any queued system messages are handled.
			notifyActionFinish();
		}
	}

	/**
	 * System actions, with a type of 0 or less, are ignored here: nothing is posted and the
	 * listener is not called.
	 */
	public void doSingleAction(ActionData actionData) {

		// Send message only for non-system actions
		if (actionData.getActionType() > 0) {
			mCurrentActionData = actionData;
			mHandler.sendEmptyMessage(MSG_DO_SINGLE_SL_ACTION);
		}
	}

	private void notifyActionFinish() {
		if (mListener != null) {
			mListener.actionFinished();
		}
	}

	/** Handles all internal actions */
	private void handleCurrentSystemAction() {
		// Only SystemInfoActionData produces a toast and a finish call; any other system action
		// data passes through with no effect.
		if (mCurrentSystemActionData instanceof SystemInfoActionData) {
			SystemInfoActionData systemActionData = (SystemInfoActionData) mCurrentSystemActionData;
			Toast.makeText(mContext, systemActionData.getInfo(),
					Toast.LENGTH_LONG).show();
			notifyActionFinish();
		}
	}

	/** Handles only first action in the list */
	private void handleCurrentAction() {
		// doWebfallback selects the generic web page when the action type is unknown, when MMS is
		// not available, or when a branch throws. notifyActionFinish is cleared when a dialog will
		// report completion through its dismiss listener instead.
		boolean doWebfallback = false;
		boolean notifyActionFinish = true;

		// A null action still calls actionFinished so the caller is not left waiting.
		if (mCurrentActionData == null) {
			notifyActionFinish();
		} else {

			try {
				if (mCurrentActionData instanceof TelActionData) {

					TelActionData telActionData = (TelActionData) mCurrentActionData;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("tel:" + telActionData.getTelNumber()));
					mContext.startActivity(intent);
				} else if (mCurrentActionData instanceof ContactActionData) {

					ContactActionData contactActionData = (ContactActionData) mCurrentActionData;
					doContactAction(contactActionData);

				} else if (mCurrentActionData instanceof SMSActionData) {

					SMSActionData smsActionData = (SMSActionData) mCurrentActionData;
					doSMSAction(smsActionData);

				} else if (mCurrentActionData instanceof EmailActionData) {

					EmailActionData emailActionData = (EmailActionData) mCurrentActionData;
					doEmailAction(emailActionData);

				} else if (mCurrentActionData instanceof MMSActionData) {
					if (AndroidVersionHelper.getAndroidVesion() > 4) {
						MMSActionData mmsActionData = (MMSActionData) mCurrentActionData;
						doMMSAction(mmsActionData);
					} else {
						doWebfallback = true; // Fall through to default case
					}
				} else if (mCurrentActionData instanceof WebActionData) {

					WebActionData webActionData = (WebActionData) mCurrentActionData;
					// doWebAction returns false only when it has shown the confirmation prompt.
					notifyActionFinish = doWebAction(webActionData);

				} else if (mCurrentActionData instanceof CalendarActionData) {

					CalendarActionData calendarActionData = (CalendarActionData) mCurrentActionData;
					doCalendarAction(calendarActionData);

				} else if (mCurrentActionData instanceof NoteActionData) {
					NoteActionData noteActionData = (NoteActionData) mCurrentActionData;
					doNoteAction(noteActionData);
					// The note dialog's dismiss listener calls actionFinished later.
					notifyActionFinish = false;

				} else {
					// Default case  
					doWebfallback = true;
				}
				// Default case, also handles exceptions, just do a web request
				// with execution URL.
			} catch(Exception ex) {
				LOGGER.trace("ActionE", ex.toString());
				doWebfallback = true;
			}

			if (doWebfallback) {
				try {
	
					// Opens the action's web execution URL in WebViewActivity in the 2D display
					// state, adding the barcode value and share URL when a value is known.
					Intent viewPage = new Intent();
					viewPage.setClass(mContext, WebViewActivity.class);
					viewPage.setData(Uri.parse(mCurrentActionData.getWebExecutionURL()));
					viewPage.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE,
							WebViewActivity.WEBVIEW_DISPLAY_STATE_2D);
					if (mCurrentBarcodeValue != null) {
						viewPage.putExtra(WebViewActivity.KEY_BARCODE_VALUE,
								mCurrentBarcodeValue);
						String shareUrl = SDKManager.getInstance(
								(ContextWrapper) mContext)
								.getContentShareUrl(mCurrentBarcodeValue,
										mCurrentBtype);
						viewPage.putExtra(WebViewActivity.KEY_PAGE_SHAREURL,
								shareUrl);
					}
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
					// Activity.
					viewPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(viewPage);
	
				} catch (Exception ex) {
					// A failure here is only printed; the finish notification below still runs.
					ex.printStackTrace();
				}
			}

			if (notifyActionFinish) {
				notifyActionFinish();
			}
		}
	}

	private void handleMenuAction() {
		// Starts Menu, which shows the list stored by Menu.setActionData in doActions.
		Intent i = new Intent();
		i.setClass(mContext, Menu.class);
		mContext.startActivity(i);
	}

	private void doContactAction(ContactActionData contactActionData) {
		// Inserts a contact through the legacy android.provider.Contacts intent extras.
		Intent i = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);

		String name = contactActionData.getName();
		// An empty full name is built from its parts: first "Ann" and last "Lee" give "Ann Lee",
		// and an empty last name gives just "Ann".
		if (name.length() == 0) {
			String first = contactActionData.getFirstName();
			String last = contactActionData.getLastName();

			if (last.length() > 0) {
				if (first.length() > 0) {
					first += " ";
				}

				name = first + last;
			} else {
				name = first;
			}
		}

		i.putExtra(Contacts.Intents.Insert.NAME, name);

		String val;
		// Phones fill the PHONE, SECONDARY_PHONE and TERTIARY_PHONE slots in the order cell, home,
		// work, skipping empty ones. Example: no cell number, with home and work set, puts home in
		// PHONE and work in SECONDARY_PHONE.
		int phoneSlots = 0;

		val = contactActionData.getCellPhone();
		if (val.length() > 0) {
			i.putExtra(Contacts.Intents.Insert.PHONE, val);
			i.putExtra(Contacts.Intents.Insert.PHONE_TYPE,
					Contacts.PhonesColumns.TYPE_MOBILE);
			phoneSlots++;
		}

		val = contactActionData.getHomePhone();
		if (val != null && val.length() > 0) {
			if (phoneSlots == 0) {
				i.putExtra(Contacts.Intents.Insert.PHONE, val);
				i.putExtra(Contacts.Intents.Insert.PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_HOME);
			} else {
				i.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE, val);
				i.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_HOME);
			}
			phoneSlots++;
		}

		val = contactActionData.getWorkPhone();
		if (val != null && val.length() > 0) {
			if (phoneSlots == 0) {
				i.putExtra(Contacts.Intents.Insert.PHONE, val);
				i.putExtra(Contacts.Intents.Insert.PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_WORK);
			} else if (phoneSlots == 1) {
				i.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE, val);
				i.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_WORK);
			} else {
				i.putExtra(Contacts.Intents.Insert.TERTIARY_PHONE, val);
				i.putExtra(Contacts.Intents.Insert.TERTIARY_PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_WORK);
			}
		}

		val = contactActionData.getCompany();
		if (val != null && val.length() > 0) {
			i.putExtra(Contacts.Intents.Insert.COMPANY, val);
		}

		val = contactActionData.getJobTitle();
		if (val != null && val.length() > 0) {
			i.putExtra(Contacts.Intents.Insert.JOB_TITLE, val);
		}

		// Emails fill the slots in the same way: email2 moves into the first slot when the first
		// email is empty.
		int emailSlots = 0;
		val = contactActionData.getEmail();
		if (val != null && val.length() > 0) {
			i.putExtra(Contacts.Intents.Insert.EMAIL, val);
			emailSlots++;
		}

		val = contactActionData.getEmail2();
		if (val != null && val.length() > 0) {
			if (emailSlots == 0) {
				i.putExtra(Contacts.Intents.Insert.EMAIL, val);
			} else {
				i.putExtra(Contacts.Intents.Insert.SECONDARY_EMAIL, val);
			}
			emailSlots++;
		}

		val = contactActionData.getAddress();
		if (val.length() == 0) {
			// Each part is followed by a space, so the joined text is never empty and POSTAL is
			// always set on this path.
			StringBuffer sBuff = new StringBuffer();

			sBuff.append(contactActionData.getAddressStreetLine1()).append(" ");
			sBuff.append(contactActionData.getAddressStreetLine2()).append(" ");
			sBuff.append(contactActionData.getAddressCity()).append(" ");
			sBuff.append(contactActionData.getAddressState()).append(" ");
			sBuff.append(contactActionData.getAddressZip()).append(" ");
			sBuff.append(contactActionData.getAddressCountry()).append(" ");

			val = sBuff.toString();
		}

		if (val != null && val.length() > 0) {
			i.putExtra(Contacts.Intents.Insert.POSTAL, val);
		}

		// Notes and website are joined with a newline and always added, even when both are empty.
		val = contactActionData.getNotes() + "\n" + contactActionData.getWebsite();
		i.putExtra(Contacts.Intents.Insert.NOTES, val);

		mContext.startActivity(i);
	}

	private void doSMSAction(SMSActionData smsActionData) {
		// Opens the messaging app through the "vnd.android-dir/mms-sms" type, with the number and
		// text in the "address" and "sms_body" extras.
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.putExtra("address", smsActionData.getSmsNumber());
		i.putExtra("sms_body", smsActionData.getSmsMessage());
		i.setType("vnd.android-dir/mms-sms");

		mContext.startActivity(i);
	}

	private void doEmailAction(EmailActionData emailActionData) {
		// EXTRA_EMAIL takes an array, so the single recipient is wrapped in one. The chooser lets
		// the user pick a mail app and has an empty title.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);

		i.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emailActionData.getEmailToAddress() });
		i.putExtra(android.content.Intent.EXTRA_SUBJECT,
				emailActionData.getEmailSubject());
		i.putExtra(android.content.Intent.EXTRA_TEXT, emailActionData.getEmailBody());

		i.setType("message/rfc822");
		mContext.startActivity(Intent.createChooser(i, ""));

	}

	private void doMMSAction(MMSActionData mmsActionData) {
		// Uses the same extras as doSMSAction, plus a "subject" extra.
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.putExtra("address", mmsActionData.getMmsNumber());
		i.putExtra("subject", mmsActionData.getMmsSubject());
		i.putExtra("sms_body", mmsActionData.getMmsBody());
		i.setType("vnd.android-dir/mms-sms");

		mContext.startActivity(i);
	}

	/**
	 * Returns whether the caller should report completion now; it returns false when the prompt
	 * dialog is shown, because the dialog then reports completion on dismissal.
	 */
	private boolean doWebAction(WebActionData webActionData) {
		// Older platform versions always open the URL in the browser
		boolean isNotified = true;
		mCurrentWebUrl = webActionData.getURL();

		// Platform versions below 8 never use the in-app web view.
		if (AndroidVersionHelper.getAndroidVesion() < 8) {
			webActionData.setShowInWebview(false);
		}

		if (mShowBrowserPrompt && !BarcodeHelper.is1DBarcode(mCurrentBtype)) {
			isNotified = false;

			// Shows the display URL when one is given and otherwise the raw URL, cut to at most
			// three lines.
			String message = webActionData.getDisplayUrl();

			if (message == null) {
				message = mCurrentWebUrl;
			}
			mCurrentWebUrlInWebview = webActionData.isWebview();

			mCurrentDialog = new SLAlertDialog(mContext);
			mCurrentDialog.setMessageWithLineLimit(message, 3);
			mCurrentDialog.setTitle(mLanguageManager.getString(
					R.string.title_browser_prompt, "Launch website?"));
			mCurrentDialog.setNegativeButton(mLanguageManager.getString(
					R.string.cmd_cancel, "Cancel"), new SLActionCallback() {
						// Cancel only logs the event and clears the dialog; the dismiss listener
						// handles the finish notification.
						public void onClick(View v) {
							mFlurryManager.logEvent("web_prompt_canceled");
							mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
						}
					});
			mCurrentDialog.setPositiveButton(mLanguageManager.getString(
					R.string.cmd_go, "Go"), new SLActionCallback() {
						public void onClick(View v) {
							// Reads the fields saved above, because this runs after doWebAction
							// has returned.
							if (mCurrentWebUrlInWebview) {
								showUrlContents(mCurrentWebUrl);
							} else {
								showUrlInBrowser(mCurrentWebUrl);
							}
							 
							mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
						}
					});
			mCurrentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Handles dismissal with the back key the same way as the Cancel button.
				public void onCancel(DialogInterface dialog) {
					mFlurryManager
							.logEvent("web_prompt_canceled");
					mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
				}
			});
			mCurrentDialog.setOnDismissListener(new OnDialogDismissListener());

			mFlurryManager.logEvent("web_prompt_shown");

			mCurrentDialog.show();
		} else { 
			if (webActionData.isWebview()) {
				showUrlContents(mCurrentWebUrl);
			} else {
				showUrlInBrowser(mCurrentWebUrl);
			}
		} 
		
		return isNotified;
	}

	private void showUrlInBrowser(String url) {
		// Hands the URL to whichever app handles ACTION_VIEW for it.
		Intent openWebSite = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mContext.startActivity(openWebSite);
	}

	private void showUrlContents(String url) {
		// Does nothing for a null or empty URL.
		if (url!= null && url.length() != 0) {
			Intent i = new Intent();
	
			String sLang = java.util.Locale.getDefault().getLanguage();
			String sCountry = java.util.Locale.getDefault().getCountry();
			// 1D barcodes go to ProductActivity only when the default locale's language is en and
			// its country is US; every other case uses WebViewActivity.
			if (BarcodeHelper.is1DBarcode(mCurrentBtype)
					&& sLang.equalsIgnoreCase("en")
					&& sCountry.equalsIgnoreCase("us")) {
				i.setClass(mContext, ProductActivity.class);
			} else {
				i.setClass(mContext, WebViewActivity.class);
			}
	
			i.setData(Uri.parse(url));
			if (mIsCallableSDK) {
				i.putExtra("isSDK", true);
			}
	
			// Inside WebViewActivity the page is started for a result and gets no display-state or
			// barcode extras. Any other context gets those extras and is cast to Activity for the
			// transition.
			if (mContext instanceof WebViewActivity) {
				((WebViewActivity)mContext).startActivityForResult(i, WebViewActivity.WEB_VIEW_REQUEST);
			} else {
				if (BarcodeHelper.is1DBarcode(mCurrentBtype)) {
					i.putExtra(WebViewActivity.KEY_PAGE_NAME, "1d_landing");
					i.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE,
							WebViewActivity.WEBVIEW_DISPLAY_STATE_1D);
				} else {
					i.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE,
							WebViewActivity.WEBVIEW_DISPLAY_STATE_2D);
				}
				if (mCurrentBarcodeValue != null) {
					i.putExtra(WebViewActivity.KEY_BARCODE_VALUE, mCurrentBarcodeValue);
					String shareUrl = SDKManager.getInstance(
							(ContextWrapper) mContext).getContentShareUrl(
							mCurrentBarcodeValue, mCurrentBtype);
					i.putExtra(WebViewActivity.KEY_PAGE_SHAREURL, shareUrl);
				}
				ViewUtils.startActivityWithTransition((Activity) mContext, i);
			}
		}
	}

	private void doCalendarAction(CalendarActionData calendarActionData) {

		// Opens the calendar's event editor as a timed event, not an all-day one, prefilled with
		// the start and end getTime values, the summary and the location.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", calendarActionData.getStartDateTime().getTime());
		intent.putExtra("allDay", false);
		intent.putExtra("endTime", calendarActionData.getEndDateTime().getTime());
		intent.putExtra("title", calendarActionData.getCalendarSummary());
		intent.putExtra("eventLocation", calendarActionData.getLocation());
		mContext.startActivity(intent);

	}

	/* Short messages are padded with spaces on both sides before being shown */
	private void doNoteAction(NoteActionData noteActionData) {
		String message = noteActionData.getNoteMessage();
		// Example: "hi" has length 2, giving a difference of 8 and 8/2+1 = 5 spaces on each side,
		// 12 characters in all. Only messages shorter than 10 are trimmed and padded.
		int messageTargetLength = 10;

		if (message.length() < messageTargetLength) {
			message = message.trim();

			int lengthDif = messageTargetLength - message.length();
			int prependLength = (lengthDif / 2) + 1;

			StringBuffer tempBuff = new StringBuffer();

			for (int i = 0; i < prependLength; i++) {
				tempBuff.append(' ');
			}
			tempBuff.append(message);

			for (int i = 0; i < prependLength; i++) {
				tempBuff.append(' ');
			}

			message = tempBuff.toString();
		}

		// The dialog is cancelable; OK and cancel both clear mCurrentDialog, and dismissal
		// triggers actionFinished.
		mCurrentDialog = new SLAlertDialog(mContext);
		mCurrentDialog.setMessage(message);
		mCurrentDialog.setTitle(noteActionData.getTitle());
		mCurrentDialog.setCancelable(true);

		mCurrentDialog.setPositiveButton(mLanguageManager.getString(
				R.string.cmd_ok, "OK"), new SLActionCallback() {
					public void onClick(View v) {
						mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
					}
				});

		mCurrentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
			}
		});

		mCurrentDialog.setOnDismissListener(new OnDialogDismissListener());
		mCurrentDialog.show();
	}

}
