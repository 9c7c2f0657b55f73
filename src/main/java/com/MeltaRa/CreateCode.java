/*
 * Edits a contact card whose fields become a code payload that DisplayCode shows. onCreate fills
 * seven fields in one of two ways: from the stored card content parsed by MECardFormatter, or,
 * when there is none or it fails to parse, from separate per-field preference values. onDestroy
 * writes the trimmed fields back to those per-field values. Edit mode is set whenever stored card
 * content exists. It changes the page name logged in onResume, and it makes both the create button
 * and the back key close this screen after opening DisplayCode.
 */
package com.MeltaRa;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.MeltaRa.formats.MECardFormatter;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.view.SLEditText;
import com.MeltaRa.view.dialog.SLAlertDialog;

public class CreateCode extends NavigationDrawerBaseActivity implements View.OnClickListener {
	private SLEditText mEditFirstName;
	private SLEditText mEditLastName;
	private SLEditText mEditMobile;
	private SLEditText mEditEmail;
	private SLEditText mEditAddress;
	private SLEditText mEditCompany;
	private SLEditText mEditTitle;
	
	private SLFlurryManager mFlurryManager;
	private SLPreferenceManager mPreferenceManager;
	/**
	 * Set to true once stored card content is found in onCreate, even if that content then fails
	 * to parse, and never reset afterwards.
	 */
	private boolean isEditMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.created_code);
		
		mEditFirstName = (SLEditText) findViewById(R.id.contact_field_fname);
		mEditLastName = (SLEditText) findViewById(R.id.contact_field_lname);
		mEditMobile = (SLEditText) findViewById(R.id.contact_field_mobile);
		mEditEmail = (SLEditText) findViewById(R.id.contact_field_email);
		mEditAddress = (SLEditText) findViewById(R.id.contact_field_address);
		mEditCompany = (SLEditText) findViewById(R.id.contact_field_company);
		mEditTitle = (SLEditText) findViewById(R.id.contact_field_jobtitle);
		findViewById(R.id.contact_create_button).setOnClickListener(this);
		
		mPreferenceManager = SLPreferenceManager.getInstance(this);
		mFlurryManager = new SLFlurryManager(this);
		
		String contents = mPreferenceManager.getQRCardContent();
		if (contents != null) {
			isEditMode = true;
			// The parsed array is read by position 0 to 6 in the same order as the arguments to
			// MECardFormatter.format in onClick, so the two orders must stay in step.
			String[] fields = MECardFormatter.parse(contents);
			if (fields != null) {
				mEditFirstName.setText(fields[0]);
				mEditLastName.setText(fields[1]);
				mEditMobile.setText(fields[2]);
				mEditEmail.setText(fields[3]);
				mEditAddress.setText(fields[4]);
				mEditCompany.setText(fields[5]);
				mEditTitle.setText(fields[6]);
				// Returning here skips the per-field preference values below, so a parsed card
				// takes precedence over them.
				return;
			}
		}
		//Retrieve Info from the Preference.
		mEditFirstName.setText(mPreferenceManager.getQRCardContactFirstName());
		mEditLastName.setText(mPreferenceManager.getQRCardContactLastName());
		mEditMobile.setText(mPreferenceManager.getQRCardContactMobileNumber());
		mEditEmail.setText(mPreferenceManager.getQRCardContactEmail());
		mEditAddress.setText(mPreferenceManager.getQRCardContactAddress());
		mEditCompany.setText(mPreferenceManager.getQRCardContactCompany());
		mEditTitle.setText(mPreferenceManager.getQRCardContactJobTitle());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (isEditMode) {
			mFlurryManager.logPageView("edit_qrcard");
		}
		else {		
			mFlurryManager.logPageView("create_qrcard");
		}
		
		// Hints are fetched through getStringResource and reapplied on every resume, not only once
		// in onCreate.
		updateHints();
	}
	
	private void updateHints() {
		updateEditText(mEditFirstName, R.string.text_contact_first_name);
		updateEditText(mEditLastName, R.string.text_contact_last_name);
		updateEditText(mEditMobile, R.string.text_contact_mobile);
		updateEditText(mEditEmail, R.string.text_contact_email);
		updateEditText(mEditAddress, R.string.text_contact_address);
		updateEditText(mEditCompany, R.string.text_contact_organization);
		updateEditText(mEditTitle, R.string.text_contact_jobtitle_2);
	}
	
	private void updateEditText(SLEditText editText, int id) {
		editText.setHint(getStringResource(id));
	}
	
	@Override
	protected void onDestroy() {

		// Storing the fields here lets a later launch without stored card content still restore
		// what was typed, including a card that was never submitted.
		mPreferenceManager.setQRCardContactFirstName(mEditFirstName.getTrimmedText());
		mPreferenceManager.setQRCardContactLastName(mEditLastName.getTrimmedText());
		mPreferenceManager.setQRCardContactMobileNumber(mEditMobile.getTrimmedText());
		mPreferenceManager.setQRCardContactEmail(mEditEmail.getTrimmedText());
		mPreferenceManager.setQRCardContactAddress(mEditAddress.getTrimmedText());
		mPreferenceManager.setQRCardContactCompany(mEditCompany.getTrimmedText());
		mPreferenceManager.setQRCardContactJobTitle(mEditTitle.getTrimmedText());

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		String firstName = mEditFirstName.getTrimmedText();
		String lastName = mEditLastName.getTrimmedText();
		// Only the case where both names are empty is rejected; for example a first name alone
		// passes, and the other five fields may all be empty.
		if (lastName.length()==0 && firstName.length()==0) {
			SLAlertDialog dlg = new SLAlertDialog(CreateCode.this);
			dlg.setMessage(getStringResource(R.string.text_alert_qrcardnamerequired));
			dlg.setPositiveButton(getStringResource(R.string.cmd_ok), null);
			dlg.show();
		}
		else {
			String codeContent = MECardFormatter.format(firstName, 
					lastName, 
					mEditMobile.getTrimmedText(), 
					mEditEmail.getTrimmedText(), 
					mEditAddress.getTrimmedText(), 
					mEditCompany.getTrimmedText(), 
					mEditTitle.getTrimmedText());
			
			// DisplayCode stores the content passed under KEY_CODE_CONTENT when it is non-empty,
			// so this is how a newly created card gets saved.
			Intent intent = new Intent(this, DisplayCode.class);
			intent.putExtra(DisplayCode.KEY_CODE_CONTENT, codeContent);
			startActivity(intent);
			
			// In create mode this screen stays on the back stack under DisplayCode; in edit mode
			// it closes itself.
			if (isEditMode) {
				mFlurryManager.logEvent("qrcard_edit_saved");
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		
		// In edit mode, back opens DisplayCode with no content extra, so DisplayCode falls back to
		// the stored card and the edits never reach the shown code, though onDestroy still stores
		// the fields; any other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && isEditMode) {
			Intent intent = new Intent(this, DisplayCode.class);
			startActivity(intent);
			
			mFlurryManager.logEvent("qrcard_edit_quit");			

			finish();
			processed = true;
		}
		else {
			processed = super.onKeyDown(keyCode, event);
		}
		
		return processed;
	}
}
