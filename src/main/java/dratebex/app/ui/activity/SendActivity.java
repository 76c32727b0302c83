/*
 * Shares a recorded take, looked up by the filename extra, as a web link through an app the user
 * picks; it can also copy that link to the clipboard or hand the take to SendMessageActivity. Each
 * link action calls getLinkBoilerplateCode, which advances one network step per call (register the
 * device, upload the take, fetch its message hash) and returns false until all steps are done. The
 * callback each action builds calls that same action again, so a never-uploaded take on an
 * unregistered device needs four passes. The fields link_getting, step_failed and progressDialog
 * carry state between passes. Checkbox and template choices are saved to preferences.
 */
package dratebex.app.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import dratebex.app.R;
import dratebex.app.adapter.TemplateAdapter;
import dratebex.app.api.Callback;
import dratebex.app.api.ChangeTakeCallback;
import dratebex.app.api.PostApiCallback;
import dratebex.app.api.QueryFactory;
import dratebex.app.database.DataSource;
import dratebex.app.database.model.Message;
import dratebex.app.database.model.Take;
import dratebex.app.database.model.Template;
import dratebex.app.iTalk24App;
import dratebex.app.ui.fragment.NewMessageFragment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SendActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "SendActivity";
	
	private iTalk24App app;
	private LinearLayout llSendMessageVia;
	/**
	 * Name of the take being sent; every action reloads the take by this name rather than caching
	 * it.
	 */
	private String filename;
	private CheckBox chkReadConfirm;
	private CheckBox chkHideDate;
	private EditText etNotes;
	
	/**
	 * True between the pass that requests the link and the pass that completes the chain.
	 */
	private boolean link_getting = false;
	/**
	 * Set by a step's callback when that step failed; the next pass then ends the chain.
	 */
	private boolean step_failed = false;
	private Spinner sTemplates;
	/**
	 * -5 means no template is chosen; this value is passed on as the template id.
	 */
	private long selectedTemplateId = -5;
	private TemplateAdapter templateAdapter = null;
	/**
	 * Created on the first pass of a chain and reused by later passes and later taps.
	 */
	private ProgressDialog progressDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is fixed before super.onCreate, so the activity is laid out in its final
		// orientation.
		app = (iTalk24App)getApplication();
		if (!app.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send);
		llSendMessageVia = (LinearLayout)findViewById(R.id.llSendMessageVia);
		llSendMessageVia.setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with "filename"; "notes" is optional and prefills
		// the notes field.
		filename = extras.getString("filename");
		
		chkReadConfirm = (CheckBox)findViewById(R.id.chkReadConfirm);
		chkHideDate = (CheckBox)findViewById(R.id.chkHideDate);
		chkReadConfirm.setOnCheckedChangeListener(this);
		chkHideDate.setOnCheckedChangeListener(this);
				
		etNotes = (EditText)findViewById(R.id.etNotes);
		
		etNotes.setText(extras.getString("notes"));
		initSendViaMenu();
		
		// The listeners are already attached, so restoring state fires onCheckedChanged: a saved
		// true for read confirmation with no connection is reverted to false and an alert is
		// shown.
		chkReadConfirm.setChecked(app.getPrefs().getBoolean("read_confirmation", false));
		chkHideDate.setChecked(app.getPrefs().getBoolean("hide_date", false));
		
		final View tvNoTemplates = findViewById(R.id.tvNoTemplates);
		final View rlTemplates = findViewById(R.id.rlTemplates);
		sTemplates = (Spinner)findViewById(R.id.sTemplates);
		
		// Templates are offered only in the full version, with the online account enabled and
		// connected.
		if (!app.isLite() && app.getPrefs().getBoolean("connected", false) && app.getPrefs().getBoolean("use_online_account", false))
		{
			etNotes.setVisibility(View.VISIBLE);
			// Refreshes templates from the server; the callback repeats the spinner setup below
			// with the downloaded list.
			app.downloadTemplates(new PostApiCallback() {
				
				@Override
				public void afterAfterApi() {
					if (app.isHaveTemplates()) {
						tvNoTemplates.setVisibility(View.GONE);
						rlTemplates.setVisibility(View.VISIBLE);
						templateAdapter = new TemplateAdapter(SendActivity.this, R.layout.salut_row, R.id.tvEntry, app.getTemplates());
						sTemplates.setAdapter(templateAdapter);
						sTemplates.setSelection(0);
						// If no template has the saved id, the spinner stays on position 0.
						selectedTemplateId = app.getPrefs().getLong("selected_tempate_id", -5);
						if (selectedTemplateId != -5) {
							for (Template t : app.getTemplates()) {
								if (t.getTemplateId() == selectedTemplateId)
									sTemplates.setSelection(templateAdapter.getPosition(t));
							}
						}
						sTemplates.setOnItemSelectedListener(SendActivity.this);
					}
				}
			});	
			
			// Fills the spinner at once from templates the app already holds, so it is usable
			// while the download runs.
			if (app.isHaveTemplates()) {
				tvNoTemplates.setVisibility(View.GONE);
				rlTemplates.setVisibility(View.VISIBLE);
				templateAdapter = new TemplateAdapter(this, R.layout.salut_row, R.id.tvEntry, app.getTemplates());
				sTemplates.setAdapter(templateAdapter);
				sTemplates.setSelection(0);
				sTemplates.setOnItemSelectedListener(this);
				selectedTemplateId = app.getPrefs().getLong("selected_tempate_id", -5);
				if (selectedTemplateId != -5) {
					for (Template t : app.getTemplates()) {
						if (t.getTemplateId() == selectedTemplateId)
							sTemplates.setSelection(templateAdapter.getPosition(t));
					}
				}
			}
		}		
	}
	
	private void initSendViaMenu()
    {
		// Each send button is hidden when its target app is not installed; the in-app send button
		// is not affected.
		boolean email_installed = app.isMailClientPresent();
		boolean gmail_installed = app.isGMailPresent();
		boolean sms_installed = app.isSmsClientPresent();
		boolean whatsapp_installed = app.isWhatsAppPresent();
		boolean threema_installed = app.isThreemaPresent();
		
		findViewById(R.id.btnEmailSMP).setVisibility(email_installed ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnGMailSMP).setVisibility(gmail_installed ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnSmsSMP).setVisibility(sms_installed ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnWhatsappSMP).setVisibility(whatsapp_installed ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnThreemaSMP).setVisibility(threema_installed ? View.VISIBLE : View.GONE);
    }

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnDoneSAMT:
			finish();
			break;
		// No break: after opening the spinner this falls through and also hides the send-via
		// panel.
		case R.id.rlTemplates:
			sTemplates.performClick();
		// Tapping the panel background dismisses it, the same as Cancel.
		case R.id.llSendMessageVia:
		case R.id.btnCancelSMP:
			llSendMessageVia.setVisibility(View.GONE);
			break;
		case R.id.trReadConfirm:
			chkReadConfirm.setChecked(!chkReadConfirm.isChecked());
			break;
		case R.id.trHideDate:
			chkHideDate.setChecked(!chkHideDate.isChecked());
			break;
		case R.id.btnSendMsgSA:
			llSendMessageVia.setVisibility(View.VISIBLE);
			break;
		case R.id.btnGetLinkSA:
			onGetLinkClick();
			break;
		// Each send hides the panel at once, even when the call has only started a network step of
		// the chain.
		case R.id.btnEmailSMP:
			sendEmail();
			llSendMessageVia.setVisibility(View.GONE);
			break;
		case R.id.btnGMailSMP:
			sendGMail();
			llSendMessageVia.setVisibility(View.GONE);
			break;
		case R.id.btnSmsSMP:
			sendSms();
			llSendMessageVia.setVisibility(View.GONE);
			break;
		case R.id.btnWhatsappSMP:
			sendWhatsApp();
			llSendMessageVia.setVisibility(View.GONE);
			break;
			
		case R.id.btnThreemaSMP:
			sendThreema();
			llSendMessageVia.setVisibility(View.GONE);
			break;
		case R.id.btniTalk24SMP:
			sendiTalk24();
			llSendMessageVia.setVisibility(View.GONE);
			break;
		}
	}
	
	private void sendGMail()
	{
		// Reloading on every pass picks up the recId and message hash that the previous step wrote
		// to the database.
		Take take = app.getDataSource().takeDAO.getTakeByFilename(filename);
		// When run, this callback repeats the whole send, which advances the chain one more step.
		PostApiCallback postApiCallback = new PostApiCallback() {
			
			@Override
			public void afterAfterApi() {
				sendGMail();
			}
		};
		// False means a step is still pending or the chain ended in failure, so nothing is sent
		// yet.
		if (getLinkBoilerplateCode(take, postApiCallback))
		{
			DataSource.MessageDAO messageDAO = app.getDataSource().messageDAO;
			// The timestamp is in seconds. The record is written before the intent is started, so
			// it stays even if starting fails.
			Message message = messageDAO.createMessage(take.getMessageHash(), System.currentTimeMillis() / 1000, take.getFilename());
			messageDAO.updateApp(message.get_id(), getString(R.string.gmail));
			// Notes are stored only when the field is not empty.
			if (!etNotes.getText().toString().equalsIgnoreCase(""))
				messageDAO.updateNotes(message.get_id(), etNotes.getText().toString());
			
			try {
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Restricting the intent to one package makes startActivity throw when that app is
				// missing; the catch below only logs it.
				intent.setPackage("com.google.android.gm");
				intent.putExtra(Intent.EXTRA_TEXT, "https://messages.example/web/" + take.getMessageHash());

				startActivity(intent); 
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	private void sendWhatsApp()
	{
		Take take = app.getDataSource().takeDAO.getTakeByFilename(filename);
		PostApiCallback postApiCallback = new PostApiCallback() {
			
			@Override
			public void afterAfterApi() {
				sendWhatsApp();
			}
		};
		if (getLinkBoilerplateCode(take, postApiCallback))
		{
			DataSource.MessageDAO messageDAO = app.getDataSource().messageDAO;
			Message message = messageDAO.createMessage(take.getMessageHash(), System.currentTimeMillis() / 1000, take.getFilename());
			messageDAO.updateApp(message.get_id(), getString(R.string.whatsapp));
			if (!etNotes.getText().toString().equalsIgnoreCase(""))
				messageDAO.updateNotes(message.get_id(), etNotes.getText().toString());				
			
			// Opens an editor screen first so the user can add text before the link.
			Intent intent = new Intent(this, SendByWhatsappActivity.class);
			intent.putExtra(Intent.EXTRA_TEXT, "https://messages.example/web/" + take.getMessageHash());
			startActivity(intent);
		}
	}
	
	private void sendThreema()
	{
		Take take = app.getDataSource().takeDAO.getTakeByFilename(filename);
		PostApiCallback postApiCallback = new PostApiCallback() {
			
			@Override
			public void afterAfterApi() {
				sendThreema();
			}
		};
		if (getLinkBoilerplateCode(take, postApiCallback))
		{
			DataSource.MessageDAO messageDAO = app.getDataSource().messageDAO;
			Message message = messageDAO.createMessage(take.getMessageHash(), System.currentTimeMillis() / 1000, take.getFilename());
			messageDAO.updateApp(message.get_id(), getString(R.string.threema));
			if (!etNotes.getText().toString().equalsIgnoreCase(""))
				messageDAO.updateNotes(message.get_id(), etNotes.getText().toString());
			
			try {
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setPackage("ch.threema.app");
				intent.putExtra(Intent.EXTRA_TEXT, "https://messages.example/web/" + take.getMessageHash());

				startActivity(intent); 
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	private void sendEmail()
	{
		Take take = app.getDataSource().takeDAO.getTakeByFilename(filename);
		PostApiCallback postApiCallback = new PostApiCallback() {
			
			@Override
			public void afterAfterApi() {
				sendEmail();
			}
		};
		if (getLinkBoilerplateCode(take, postApiCallback))
		{
			DataSource.MessageDAO messageDAO = app.getDataSource().messageDAO;
			Message message = messageDAO.createMessage(take.getMessageHash(), System.currentTimeMillis() / 1000, take.getFilename());
			messageDAO.updateApp(message.get_id(), getString(R.string.email));
			if (!etNotes.getText().toString().equalsIgnoreCase(""))
				messageDAO.updateNotes(message.get_id(), etNotes.getText().toString());
			
			try {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_TEXT, "https://messages.example/web/" + take.getMessageHash());
				// The message/rfc822 type limits the chooser to mail-handling apps.
				email.setType("message/rfc822");
	
				startActivity(Intent.createChooser(email, "Choose an Email client :"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	private void sendSms()
	{
		Take take = app.getDataSource().takeDAO.getTakeByFilename(filename);
		PostApiCallback postApiCallback = new PostApiCallback() {
			
			@Override
			public void afterAfterApi() {
				sendSms();
			}
		};
		if (getLinkBoilerplateCode(take, postApiCallback))
		{
			DataSource.MessageDAO messageDAO = app.getDataSource().messageDAO;
			Message message = messageDAO.createMessage(take.getMessageHash(), System.currentTimeMillis() / 1000, take.getFilename());
			messageDAO.updateApp(message.get_id(), getString(R.string.sms));
			if (!etNotes.getText().toString().equalsIgnoreCase(""))
				messageDAO.updateNotes(message.get_id(), etNotes.getText().toString());				
			
			try {
				// ACTION_VIEW with this type and the sms_body extra opens a messaging app with the
				// body prefilled.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("sms_body", "https://messages.example/web/" + take.getMessageHash());
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	private void sendiTalk24()
	{
		// Skips the link chain entirely; recId is still 0 here if the take was never uploaded.
		Intent intent = new Intent(this, SendMessageActivity.class);
		Take take = app.getDataSource().takeDAO.getTakeByFilename(filename);
		intent.putExtra("recId", take.getRecId());
		intent.putExtra("templateId", getTemplateId());
		intent.putExtra("takeId", take.get_id());
		intent.putExtra("filename", filename);
		intent.putExtra("sendConfirmation", chkReadConfirm.isChecked());
		intent.putExtra("hideDate", chkHideDate.isChecked());
		intent.putExtra("notes", etNotes.getText().toString());
		startActivity(intent);
	}
	
	public void onBackPressed()
	{
		// Back closes the send-via panel first and only leaves the screen when the panel is
		// hidden.
		if (llSendMessageVia.getVisibility() == View.VISIBLE)
			llSendMessageVia.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}
	
	// Returns true once the take is registered, uploaded and its link fetched;
	// otherwise starts the next step and lets postApiCallback retry afterwards, or ends the chain
	// after a failed step.
	private boolean getLinkBoilerplateCode(Take take, PostApiCallback postApiCallback)
	{
		// The failure branches dismiss a dialog left open by an earlier step of the chain before
		// alerting. They return false, so the send is not retried.
		if (step_failed) {
			// Both flags are cleared so the next tap starts a fresh chain.
			step_failed = false;
			link_getting = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			// A malformed upload reply has already closed the screen.
			if (!isFinishing())
				iTalk24App.showAlert(this, R.string.no_internet_title, R.string.no_internet_message);
			return false;
		} else if (!app.isConnectingToInternet()) {
			if (progressDialog != null)
				progressDialog.dismiss();
			iTalk24App.showAlert(this, R.string.no_internet_title, R.string.no_internet_message);
			return false;
		} else if (app.getPrefs().getBoolean("use_online_account", false) && app.getPrefs().getBoolean("connected", false) && !app.getPrefs().getBoolean("authorized", false)) {
			if (progressDialog != null)
				progressDialog.dismiss();
			iTalk24App.showAlert(this, R.string.paid_unauthorized);
			return false;
		} else {
			// An indeterminate dialog that stays up across the passes until one of the ends
			// dismisses it.
			if (progressDialog == null)
				progressDialog = ProgressDialog.show(SendActivity.this, null, getResources().getString(R.string.getting_link), true);
			else
				progressDialog.show();

			if (!app.isDeviceRegistered()){
				// A new device id is generated only when registering.
				String udid = app.generateUdid();
				QueryFactory.register(new Callback() {
					
					@Override
					public void afterApi(JSONObject response) {
						app.onRegister(response);
						// Read by the next pass: if registration did not take, that pass ends the
						// chain.
						step_failed = !app.isDeviceRegistered();
					}
				}, postApiCallback, udid);	
				return false;
			} else {
				// A recId of 0 means the server has no copy of the take yet.
				if (take.getRecId() == 0) {
					String udid = app.getUdid();
					// The take stores a relative filename; the upload needs the absolute file.
					File file = new File(NewMessageFragment.convertRelativeToAbsoluteFilename(take.getFilename()));
					// The upload carries the current read-confirmation and hide-date choices.
					QueryFactory.uploadMessage(new ChangeTakeCallback() {
						
						@Override
						public void afterApi(long takeId, JSONObject response) {
							onMessageUploaded(takeId, response);
						}
					}, postApiCallback, take.get_id(), udid, chkReadConfirm.isChecked(), chkHideDate.isChecked(), file);
					return false;
				} else if (link_getting == false) {
					// The link is requested on every send, even for an uploaded take, with the
					// current template and notes, so an uploaded take finishes in two passes.
					QueryFactory.getLink(new ChangeTakeCallback() {
						
						@Override
						public void afterApi(long takeId, JSONObject response) {
							onGettedLink(takeId, response);
						}
					}, postApiCallback, take.get_id(), app.getUdid(), take.getRecId(), getTemplateId(), etNotes.getText().toString());					
					// Tells the next pass that the link step has been run.
					link_getting = true;
					return false;
				} else {
					// Cleared so that a later tap fetches a new link.
					link_getting = false;
					if (progressDialog != null)
						progressDialog.dismiss();
					return true;
				}
			}
		}
	}
	
	/**
	 * Returns -5 until a template is loaded or selected.
	 */
	private long getTemplateId() {
		return selectedTemplateId; 
	}
	
	public void onGetLinkClick() {
		Take take = app.getDataSource().takeDAO.getTakeByFilename(filename);
		PostApiCallback postApiCallback = new PostApiCallback() {			
			@Override
			public void afterAfterApi() {
				onGetLinkClick();
			}
		};
		if (getLinkBoilerplateCode(take, postApiCallback))
		{
			// Uses the text-only clipboard API from android.text.
			ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
			cm.setText("https://messages.example/web/" + take.getMessageHash());
			
			DataSource.MessageDAO messageDAO = app.getDataSource().messageDAO;
			// Unlike the send actions, this record gets no app name.
			Message message = messageDAO.createMessage(take.getMessageHash(), System.currentTimeMillis() / 1000, take.getFilename());
			if (!etNotes.getText().toString().equalsIgnoreCase(""))
				messageDAO.updateNotes(message.get_id(), etNotes.getText().toString());
			
			iTalk24App.showAlert(SendActivity.this, R.string.link_copied_title, R.string.link_copied_message);
		}
	}
	

	private void onMessageUploaded(long takeId, JSONObject response) {
		// A null response means the reply could not be parsed as JSON.
		if (response == null) {
			Log.d(TAG, "response to uploadMessage not json");
			step_failed = true;
			return;
		}
		Log.d(TAG, response.toString());
		try {
			// Success requires both code 200 and message "Ok". Anything else leaves recId at 0 and
			// ends the chain, but for code 405, after which the next pass registers again.
			if (response.getInt("code") == 200 && response.getString("message").equalsIgnoreCase("Ok")) {
				long recId = response.getLong("recid");
				// The next pass reloads the take, sees a nonzero recId and moves on to fetching
				// the link.
				app.getDataSource().takeDAO.updateRecId(takeId, recId);
			} else {
				Log.e(TAG, String.format("Code: %d\nMessage: %s", response.getInt("code"), response.getString("message")));
				if (response.getInt("code") == 405)
				{
					// commit() writes synchronously, so the next pass already reads the cleared
					// flag.
					app.getPrefs().edit().putBoolean("registered", false).commit();
				}
				else
				{
					step_failed = true;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "invalide json when upload", e);
			// A malformed upload reply closes the screen; the next pass dismisses the dialog.
			step_failed = true;
			finish();
		}
	}
	
	private void onGettedLink(long takeId, JSONObject response) {
		// A failed request ends the chain, so no link without a fresh hash is handed on.
		step_failed = true;
		// With step_failed still set, a null reply ends the chain on the next pass.
		if (response == null)
			return;
		Log.d(TAG, response.toString());
		try {
			if (response.getInt("code") == 200 && response.getString("message").equalsIgnoreCase("Ok")) {
				// The hash saved here becomes the last part of every shared link. Failures are
				// logged and leave the hash unchanged.
				app.getDataSource().takeDAO.updateMessageHash(takeId, response.getString("messageHash"));
				// Only a stored hash lets the next pass complete the chain.
				step_failed = false;
			} else {
				Log.e(TAG, String.format("Code: %d\nMessage: %s", response.getInt("code"), response.getString("message")));				
			}
		} catch (JSONException e) {
			Log.e(TAG, "invalide json when getting link", e);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Saved so that the next visit preselects the same template.
		selectedTemplateId = templateAdapter.getItem(position).getTemplateId();
		app.getPrefs().edit().putLong("selected_tempate_id", selectedTemplateId).commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With nothing selected, falls back to the first template and saves its id.
		sTemplates.setSelection(0);
		selectedTemplateId = templateAdapter.getItem(0).getTemplateId();
		app.getPrefs().edit().putLong("selected_tempate_id", selectedTemplateId).commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chkReadConfirm:
			// Checking without a connection calls setChecked(false), which re-enters this method
			// with false; that call takes the else branch and saves false.
			if (!app.isConnectedAny() && isChecked) {
				buttonView.setChecked(false);
				iTalk24App.showAlert(SendActivity.this, R.string.connetct_4_read_confirm);
			} else
				app.getPrefs().edit().putBoolean("read_confirmation", isChecked).commit();
			break;
		case R.id.chkHideDate:
			// Hide date needs no connection check and is always saved.
			app.getPrefs().edit().putBoolean("hide_date", isChecked).commit();
			break;
		}
	}
}
