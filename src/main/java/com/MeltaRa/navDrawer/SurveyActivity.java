/*
 * Runs a survey screen that gathers a gender and an age range, posts them as query parameters to
 * the SDK resolver URL, and reads an XML status reply. A click on submit builds mSurveyResult and
 * queues MSG_SURVEY_SUBMIT_RESULT on SurveyHandler, which builds the URL and starts the request
 * through the shared NetworkModule. receiveResponse parses the reply into mProfRespStatus and
 * mProfRespMsg, then queues MSG_DATA_SENT_RESULTS so the handler can finish the screen or show a
 * toast. onStart creates the progress dialog that the handler shows and hides, and onStop discards
 * it and clears any queued messages.
 */
package com.MeltaRa.navDrawer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SurveyActivity extends NavigationDrawerBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, NetworkModuleListener
{
	/**
	 * Message codes handled by SurveyHandler; onStop removes all five so none is processed after
	 * the screen stops.
	 */
	private static final int MSG_SURVEY_SUBMIT_RESULT = 101;
	private static final int MSG_SHOW_PROGRESS_DIALOG = 102;
	private static final int MSG_HIDE_PROGRESS_DIALOG = 103;
	private static final int MSG_SHOW_NET_ERROR_TOAST = 104;
	private static final int MSG_DATA_SENT_RESULTS = 105;

	// dialogs
	private static final int DIALOG_NO_DATA = 0;

	//xml parsing
	private static final String XML_TAG_SYSTEM = "system";
	/**
	 * Names checked in HandleProfileResponse: the "type" attribute of a system element must equal
	 * "status", and each child's "name" attribute selects "code" or "message".
	 */
	private static final String XML_TAG_SYSTEM_TYPE = "type";
	private static final String XML_TAG_SYSTEM_STATUS = "status";
	private static final String XML_TAG_SYSTEM_NAME = "name";
	private static final String XML_TAG_SYSTEM_CODE = "code";
	private static final String XML_TAG_SYSTEM_MSG = "message";

	/**
	 * Compared as text with the parsed code value, so only the exact string "200" counts as
	 * success.
	 */
	private static final String HTTP_STATUS_200 = "200";

	private SurveyHandler mHandler;
	/**
	 * Query fragment sent to the server, for example
	 * "gender=txt_gender_female&agerange=txt_survey_ages_2"; set to "" on skip or when nothing was
	 * chosen.
	 */
	private String mSurveyResult = "";

	// analytics
	private SLFlurryManager mFlurryManager;

	//network
	private NetworkModule mNetWorkModule;
	private ProgressDialog mProgressDialog;
	/**
	 * True from networkHelper until receiveResponse runs; the back key handler cancels the request
	 * only while this is set.
	 */
	private boolean mNetWorkRunning;

	//profile response
	private String mProfRespStatus;
	/**
	 * Both fields are reset to "" at the start of each parse and are read by the
	 * MSG_DATA_SENT_RESULTS case; a matching element with no child nodes sets the field to null.
	 */
	private String mProfRespMsg;

	// other
	private SLAlertDialog mDialog;
	private LanguageManager mLanguageManager;
	SLPreferenceManager mPreferenceManager;

	/**
	 * Returns the dialog last built by onCreateDialog, or null if the last requested id was not
	 * DIALOG_NO_DATA.
	 */
	public Dialog getCurrentDialog()
	{
		return mDialog;
	}

	@Override
	protected Dialog onCreateDialog(int iID)
	{
		// Cleared first so that an unknown id returns null instead of an older dialog.
		mDialog = null;

		switch (iID)
		{
		case DIALOG_NO_DATA:
			mDialog = new SLAlertDialog(this);
			mDialog.setMessage(getStringResource(R.string.msg_survey_nodata,
				"No data has been selected.  Please enter or click Skip below."));
			mDialog.setNegativeButton(getStringResource(R.string.cmd_ok, "OK"), null);
			break;
		}
		return mDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);
		super.onCreateDrawer(savedInstanceState, this);

		AppManager app = (AppManager) getApplication();
		app = (AppManager) app.getInstance();
		mFlurryManager = app.getmFlurryManager();
		mNetWorkModule = app.getmNetWorkModule();
		mLanguageManager = app.getmLanguageManager();
		// Built with the no-argument constructor during onCreate, so its messages run on the
		// thread that created the activity.
		mHandler = new SurveyHandler();

		mNetWorkRunning = false;

		mPreferenceManager = SLPreferenceManager.getInstance(this);
		//radio buttons
		((RadioButton) findViewById(R.id.genderfemale)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.gendermale)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.surveyage1)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.surveyage2)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.surveyage3)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.surveyage4)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.surveyage5)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.surveyage6)).setOnCheckedChangeListener(this);

		((Button) findViewById(R.id.surveybtnskip)).setOnClickListener(this);
		((Button) findViewById(R.id.surveybtnsubmit)).setOnClickListener(this);

		// Fills every label from the language manager before the title is set.
		updateLangText();
		setTitle(mLanguageManager.getString(R.string.screen_survey_title, ""));

	}

	/**
	 * Keeps each question single-choice by hand: checking one button unchecks the others in the
	 * same group. The resulting unchecked events arrive with isChecked false and are ignored, so
	 * nothing recurses.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			switch (buttonView.getId())
			{
			case R.id.genderfemale:
				uncheckRaidoButtons(R.id.gendermale);
				break;

			case R.id.gendermale:
				uncheckRaidoButtons(R.id.genderfemale);
				break;
			//age
			case R.id.surveyage1:
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage5);
				uncheckRaidoButtons(R.id.surveyage6);
				break;

			case R.id.surveyage4:
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage5);
				uncheckRaidoButtons(R.id.surveyage6);
				break;

			case R.id.surveyage2:
				uncheckRaidoButtons(R.id.surveyage5);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage6);
				break;

			case R.id.surveyage5:
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage6);
				break;

			case R.id.surveyage3:
				uncheckRaidoButtons(R.id.surveyage6);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage5);
				break;

			case R.id.surveyage6:
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage5);
				break;
			}
		}
	}

	/**
	 * Calls setChecked only when the button is checked, which avoids a listener call for buttons
	 * that are already clear.
	 */
	private void uncheckRaidoButtons(int buttonId)
	{
		RadioButton radioButton = (RadioButton) findViewById(buttonId);
		if (radioButton.isChecked())
		{
			radioButton.setChecked(false);
		}
	}
	
	/**
	 * Returns the view id of the checked gender button, or 0 when neither is checked; female is
	 * tested first.
	 */
	private int getCheckGenderRadioButton()
	{
		int checked = 0;
		if(((RadioButton) findViewById(R.id.genderfemale)).isChecked())
		{
			checked = R.id.genderfemale;
		}else if(((RadioButton) findViewById(R.id.gendermale)).isChecked())
		{
			checked = R.id.gendermale;
		}
		return checked;
	}
	
	/**
	 * Returns the id of the first checked age button in order 1 to 6, or 0 when none is checked.
	 */
	private int getCheckAgeRadioButton()
	{
		int checked = 0;
		if(((RadioButton) findViewById(R.id.surveyage1)).isChecked())
		{
			checked = R.id.surveyage1;
		}else if(((RadioButton) findViewById(R.id.surveyage2)).isChecked())
		{
			checked = R.id.surveyage2;
		}else if(((RadioButton) findViewById(R.id.surveyage3)).isChecked())
		{
			checked = R.id.surveyage3;
		}else if(((RadioButton) findViewById(R.id.surveyage4)).isChecked())
		{
			checked = R.id.surveyage4;
		}else if(((RadioButton) findViewById(R.id.surveyage5)).isChecked())
		{
			checked = R.id.surveyage5;
		}else if(((RadioButton) findViewById(R.id.surveyage6)).isChecked())
		{
			checked = R.id.surveyage6;
		}
		return checked;
	}

	public void onClick(View v)
	{
		// Skip resets the launch count to 0 and returns RESULT_OK without sending anything.
		if (v.getId() == R.id.surveybtnskip)
		{
			//log it
			mFlurryManager.logEvent("profile_survey_skipped");

			mSurveyResult = "";
			// reset count
			mPreferenceManager.setAppLaunchCount(0);
			// have result 
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else
			if (v.getId() == R.id.surveybtnsubmit)
			{
				//check what's missing from the survey
				boolean gendermissing = false;
				boolean agemissing = false;

				// Both keys are always written, so a missing answer leaves an empty value, e.g.
				// "gender=&agerange=txt_survey_ages_3".
				mSurveyResult = "gender=";
				int gender = getCheckGenderRadioButton();
				if(gender == R.id.genderfemale)
				{
					mSurveyResult += "txt_gender_female";
				}else if(gender == R.id.gendermale)
				{
					mSurveyResult += "txt_gender_male";
				}else
				{
					gendermissing = true;
				}
				mSurveyResult += "&agerange=";
				int age = getCheckAgeRadioButton();
				// URLEncoder.encode with a charset name declares a checked exception. These keys
				// hold only letters, digits and underscores, so encoding leaves them unchanged.
				try
				{
					if (age == R.id.surveyage1)
					{
						mSurveyResult += URLEncoder.encode("txt_survey_ages_1", "utf-8");
					} else if (age == R.id.surveyage2)
					{
						mSurveyResult += URLEncoder.encode("txt_survey_ages_2", "utf-8");
					}else if (age == R.id.surveyage3)
					{
						mSurveyResult += URLEncoder.encode("txt_survey_ages_3", "utf-8");
					}else if (age == R.id.surveyage4)
					{
						mSurveyResult += URLEncoder.encode("txt_survey_ages_4", "utf-8");
					}else if (age == R.id.surveyage5)
					{
						mSurveyResult += URLEncoder.encode("txt_survey_ages_5", "utf-8");
					}else if (age == R.id.surveyage6)
					{
						mSurveyResult += URLEncoder.encode("txt_survey_ages_6", "utf-8");
					}else
					{
						agemissing = true;
					}

				} catch (Exception e)
				{
					//don't do anything
				}

				//nothing selected at all
				if (gendermissing && agemissing)
				{
					// The dialog appears only when both answers are missing; with just one
					// missing, the survey is still submitted with an empty value.
					mSurveyResult = "";
					showDialog(DIALOG_NO_DATA);
				} else
				{
					//send to the server
					mHandler.sendEmptyMessage(MSG_SURVEY_SUBMIT_RESULT);

					//log it
					mFlurryManager.logEvent("profile_survey_submitted");
				}
			}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Page views are logged only in portrait orientation.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mFlurryManager.logPageView("survey");
		}
		// Runs on every start because onStop sets mProgressDialog to null; the back key listener
		// is attached again each time.
		CreateProgressDialog();
	}

	@Override
	protected void onStop()
	{
		// The dialog is dismissed and dropped here, so a new one is built on the next onStart.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

		// stop location manager 
		SLLocationManager lm = SLLocationManager.getInstance(this);
		lm.stop();

		// clean up handler messages
		mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
		mHandler.removeMessages(MSG_DATA_SENT_RESULTS);
		mHandler.removeMessages(MSG_HIDE_PROGRESS_DIALOG);
		mHandler.removeMessages(MSG_SHOW_NET_ERROR_TOAST);
		mHandler.removeMessages(MSG_SURVEY_SUBMIT_RESULT);

		super.onStop();
	}

	private void CreateProgressDialog()
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
		}

		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			// Handles only the back key on this dialog. It stops listening to the network module,
			// cancels a running request, clears the flag, hides the dialog and returns true to
			// consume the key. Any other key returns false so that normal handling continues.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean bContinue = false;
				if (dialog.equals(mProgressDialog) && keyCode == KeyEvent.KEYCODE_BACK)
				{
					mNetWorkModule.unregListener(SurveyActivity.this);
					// kill items
					if (mNetWorkRunning)
					{
						mNetWorkModule.cancelCurrent();
					}

					// hide dialog
					mNetWorkRunning = false;
					mProgressDialog.hide();
					bContinue = true;
				}
				return bContinue;
			}
		});
	}

	/**
	 * variables that are on screen should be set here.
	 */
	private void updateLangText()
	{
		//thank you
		((TextView) findViewById(R.id.surveythanks)).setText(mLanguageManager.getString(
			R.string.txt_survey_thanks, ""));

		//gender
		((TextView) findViewById(R.id.surveygender)).setText(mLanguageManager.getString(
			R.string.txt_survey_gender, ""));
		((RadioButton) findViewById(R.id.genderfemale)).setText(mLanguageManager.getString(
			R.string.txt_gender_female, ""));
		((RadioButton) findViewById(R.id.gendermale)).setText(mLanguageManager.getString(
			R.string.txt_gender_male, ""));

		//age
		((TextView) findViewById(R.id.surveyage)).setText(mLanguageManager.getString(
			R.string.txt_survey_ages, ""));
		((RadioButton) findViewById(R.id.surveyage1)).setText(mLanguageManager.getString(
			R.string.txt_survey_ages_1, ""));
		((RadioButton) findViewById(R.id.surveyage2)).setText(mLanguageManager.getString(
			R.string.txt_survey_ages_2, ""));
		((RadioButton) findViewById(R.id.surveyage3)).setText(mLanguageManager.getString(
			R.string.txt_survey_ages_3, ""));
		((RadioButton) findViewById(R.id.surveyage4)).setText(mLanguageManager.getString(
			R.string.txt_survey_ages_4, ""));
		((RadioButton) findViewById(R.id.surveyage5)).setText(mLanguageManager.getString(
			R.string.txt_survey_ages_5, ""));
		((RadioButton) findViewById(R.id.surveyage6)).setText(mLanguageManager.getString(
			R.string.txt_survey_ages_6, ""));

		//buttons on the bottom
		((Button) findViewById(R.id.surveybtnskip)).setText(mLanguageManager.getString(
			R.string.cmd_skip, ""));
		((Button) findViewById(R.id.surveybtnsubmit)).setText(mLanguageManager.getString(
			R.string.cmd_submit, ""));

		//info disclaimer
		((TextView) findViewById(R.id.surveyinfosecure)).setText(mLanguageManager.getString(
			R.string.txt_survey_secure_info, "Information is completely anonymous & secure."));
	}

	/**
	 * take the item string and make a full resolver url to post the item
	 */
	private String getSurveyUrl(String spostdata)
	{
		// Builds the request from the resolver base URL; each parameter is appended with "&", so
		// the base is expected to already hold a query part.
		SDKManager sdkMan = SDKManager.getInstance(this);
		String sUrl = sdkMan.getResolverUrlSB();
		String sAppId = sdkMan.getAppId();

		// build url
		sUrl += "&appid=" + sAppId;
		sUrl += "&action=userprofile";
		// The survey fragment is appended as given; its values were URL-encoded when it was built
		// in onClick.
		sUrl += "&" + spostdata;

		// add the Latitude and longitude if it is available
		String sLatLon;
		SLLocationManager lm = SLLocationManager.getInstance(this);
		Location loc = lm.getCurrentLocation();
		// Coordinates are added only when the location manager has a fix, e.g.
		// "&latitude=12.5&longitude=-3.25".
		if (loc != null)
		{
			sLatLon = "&latitude=" + loc.getLatitude() + "&longitude=" + loc.getLongitude();
			sUrl += sLatLon;
		}
		return sUrl;
	}

	/**
	 * Show the progress dialog
	 */
	private void ShowProgressDialog()
	{
		// The dialog is null between onStop and the next onStart, so show and hide do nothing
		// then.
		if (mProgressDialog != null)
		{
			mProgressDialog.show();
		}
	}

	/**
	 * Hide the progress dialog
	 */
	private void HideProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.hide();
		}
	}

	/**
	 * handles the networking command
	 */
	private void networkHelper(String sUrl)
	{
		// The listener is set and the flag raised before sendRequest, so the response is delivered
		// to this activity and a back press can cancel it.
		mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG);
		mNetWorkModule.setListener(this);
		mNetWorkRunning = true;
		mNetWorkModule.sendRequest(sUrl);
	}

	/**
	 * receive the response from the server
	 */
	@Override
	public void receiveResponse(InputStream is, Exception e, int status)
	{
		// network has either returned or timed out
		mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);
		// The error toast is shown only when status is -1 and an exception is present; any other
		// combination goes on to parse the stream.
		if ((status == -1) && (e != null))
		{
			mHandler.sendEmptyMessage(MSG_SHOW_NET_ERROR_TOAST);
		} else
		{
			// get the response
			HandleProfileResponse(is);
			// Queued after parsing, so the handler reads the freshly set status and message.
			mHandler.sendEmptyMessage(MSG_DATA_SENT_RESULTS);
		}
		mNetWorkRunning = false;
	}

	/**
	 * handle response
	 */
	private void HandleProfileResponse(InputStream is)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep the parser from resolving external entities where supported
		try
		{
			// Turns off external general and parameter entities; a parser that rejects these
			// features throws, and the exception is ignored.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex)
		{
			// parser does not support these features
		}
		// Reset before parsing so that values from an earlier submission are never reused when the
		// reply is empty or malformed.
		mProfRespStatus = "";
		mProfRespMsg = "";
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			NodeList nl = doc.getElementsByTagName(XML_TAG_SYSTEM);
			// An empty reply or one without system elements leaves both fields as "".
			int iSysCount = (nl == null ? 0 : nl.getLength());

			for (int iSysNum = 0; iSysNum < iSysCount; iSysNum++)
			{
				Node systemNode = nl.item(iSysNum);

				// A system element without a "type" attribute throws here; the outer catch ends
				// the parse and keeps any values already found.
				String stype = systemNode.getAttributes().getNamedItem(XML_TAG_SYSTEM_TYPE)
					.getNodeValue();
				if (XML_TAG_SYSTEM_STATUS.equals(stype))
				{
					NodeList cnl = systemNode.getChildNodes();
					int icNodeCount = (cnl == null ? 0 : cnl.getLength());

					for (int iCNum = 0; iCNum < icNodeCount; iCNum++)
					{
						Node cNode = cnl.item(iCNum);
						// Skips text and whitespace nodes, which have no attributes, before the
						// "name" lookup.
						if (cNode.getNodeType() != Node.ELEMENT_NODE)
							continue;
						String sname = cNode.getAttributes().getNamedItem(XML_TAG_SYSTEM_NAME)
							.getNodeValue();

						if (XML_TAG_SYSTEM_CODE.equals(sname))
						{
							mProfRespStatus = getNodeValue(cNode);
						} else
							if (XML_TAG_SYSTEM_MSG.equals(sname))
							{
								mProfRespMsg = getNodeValue(cNode);
							}
					}
				}
			}
		} catch (Exception ex)
		{
			// just exit
		} finally
		{
			// The stream is closed in every case, whether parsing succeeds or fails.
			if (is != null)
			{
				try
				{
					is.close();
				} catch (Exception ex)
				{
					// nothing to do here...
				}
			}
		}
	}

	/**
	 * returns the value of a node
	 */
	private String getNodeValue(Node EleNode)
	{
		// Joins the values of all child nodes, e.g. an element holding the text 200 yields "200";
		// returns null when the node is null or has no children.
		String sVal = null;
		if (EleNode != null && EleNode.hasChildNodes())
		{
			NodeList cnl = EleNode.getChildNodes();
			int icicCount = cnl.getLength();

			StringBuffer svb = new StringBuffer();
			for (int iCh = 0; iCh < icicCount; ++iCh)
			{
				svb.append(cnl.item(iCh).getNodeValue());
			}
			sVal = svb.toString();
		}
		return sVal;
	}

	/**
	 * getter for survey Request Url
	 */
	public String getSurveyRequestUrl()
	{
		// Builds the full request URL from the current survey fragment, as the submit message
		// does.
		return getSurveyUrl(mSurveyResult);
	}

	private class SurveyHandler extends Handler
	{
		/**
		 * Runs all dialog, toast and finish work from the queued message codes.
		 */
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SHOW_PROGRESS_DIALOG:
				// Sets the "contacting" text just before showing the progress dialog.
				mProgressDialog.setMessage(getStringResource(R.string.text_contacting, ""));
				ShowProgressDialog();
				break;

			case MSG_HIDE_PROGRESS_DIALOG:
				HideProgressDialog();
				break;

			case MSG_SURVEY_SUBMIT_RESULT:
				String sUrl = getSurveyUrl(mSurveyResult);
				networkHelper(sUrl);
				break;

			case MSG_SHOW_NET_ERROR_TOAST:
				Toast.makeText(SurveyActivity.this,
					getStringResource(R.string.msg_network_error_resp), Toast.LENGTH_SHORT).show();
				break;

			case MSG_DATA_SENT_RESULTS:
				if (HTTP_STATUS_200.equals(mProfRespStatus))
				{
					// Success stores -1 as the launch count, unlike skip, which stores 0, and then
					// returns RESULT_OK.
					mPreferenceManager.setAppLaunchCount(-1);
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else
				{
					//if it is not 200 then show the message from the server
					if (mProfRespMsg == null || mProfRespMsg.length() == 0)
					{
						mProfRespMsg = getStringResource(R.string.msg_network_error_resp);
					}
					Toast.makeText(SurveyActivity.this, mProfRespMsg, Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	}
}
