/*
 * Collects a recipient email and name and a send time for a recorded take, then sends the take
 * through device registration, upload and sending using QueryFactory requests. Each request's
 * afterApi records its result in stepFailed, recId or the database, and its afterAfterApi calls
 * sendClick again. That call repeats the form checks and picks the next step from the app's
 * registration state and from recId. One progress dialog is created on the first pass and reused
 * by later passes. After a successful send, messageSended writes a Message row from the stored
 * take and the form fields, then closes the screen.
 */
package dratebex.app.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import dratebex.app.R;
import dratebex.app.api.Callback;
import dratebex.app.api.ChangeTakeCallback;
import dratebex.app.api.PostApiCallback;
import dratebex.app.api.QueryFactory;
import dratebex.app.database.DataSource;
import dratebex.app.database.model.Message;
import dratebex.app.database.model.Take;
import dratebex.app.iTalk24App;
import dratebex.app.ui.fragment.NewMessageFragment;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering a recipient email, name and send time, then sending the take. sendClick
 * re-enters itself after each async step: register the device, then upload the take, then send.
 * A failed step ends the chain with an alert.
 */
public class SendMessageActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "SendMessageActivity";

	private EditText etEmailSM;
	private EditText etNameSM;
	private TextView tvSendTime;

	/**
	 * Milliseconds since the epoch. It is set to the current time in onCreate, replaced by the
	 * picker in changeTime, and sent to the server in whole seconds.
	 */
	private long sendDate;

	/**
	 * A value of 0 means the take has no server record yet, so sendClick uploads it before
	 * sending.
	 */
	private long recId;
	private long templateId;
	private long takeId;

	/**
	 * Relative take filename. It is turned into an absolute path for the upload, and messageSended
	 * uses it to look up the stored Take.
	 */
	private String filename;

	private boolean sendConfirmation;

	private boolean hideDate;

	/**
	 * Sent with the message, and copied onto the stored Message row when it is not empty.
	 */
	private String notes;

	/**
	 * Created lazily on the first sendClick pass and shown again on later passes instead of being
	 * rebuilt. It is dismissed on each path that ends the chain.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set by a step's callback when that step failed; the next pass then ends the chain.
	 */
	private boolean stepFailed;

	private iTalk24App app;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The app object is needed before super.onCreate so that the orientation lock is applied
		// before the layout is inflated.
		app = (iTalk24App) getApplication();
		if (!app.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_message);
		etEmailSM = (EditText) findViewById(R.id.etEmailSM);
		etNameSM = (EditText) findViewById(R.id.etNameSM);
		tvSendTime = (TextView) findViewById(R.id.tvSendTime);

		// Bundle.getLong returns 0 for an absent key, so a caller that omits recId gets the
		// upload-first path.
		Bundle bundle = getIntent().getExtras();
		recId = bundle.getLong("recId");
		templateId = bundle.getLong("templateId");
		takeId = bundle.getLong("takeId");
		filename = bundle.getString("filename");
		sendConfirmation = bundle.getBoolean("sendConfirmation");
		hideDate = bundle.getBoolean("hideDate");
		notes = bundle.getString("notes");

		// The default send time is now, which the user can change with changeTime.
		sendDate = (new Date()).getTime();
		setTvSendDate(sendDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancelSM:
			finish();
			break;
		case R.id.btnSendSM:
			sendClick();
			break;
		case R.id.rlEmailSM:
			app.showKeyboard(etEmailSM);
			break;
		case R.id.rlNameSM:
			app.showKeyboard(etNameSM);
			break;
		case R.id.rlAddresBook:
			// Asks a contacts picker for an email data row. If no activity can handle that intent,
			// SelectEmailActivity is used instead. Either result arrives in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
			if (!app.isCallable(intent)) {
				intent = new Intent(this, SelectEmailActivity.class);
			}
			startActivityForResult(intent, 0);
			break;
		case R.id.rlSendTime:
			changeTime();
			break;
		}
	}

	private void sendClick() {
		// This check comes first so that a failure recorded by the previous callback ends the
		// chain before any other step runs. Clearing the flag lets the next tap on Send start a
		// fresh chain.
		if (stepFailed) {
			stepFailed = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			iTalk24App.showAlert(this, R.string.no_internet_title, R.string.no_internet_message);
			return;
		}
		// These checks run again on every re-entry from a callback. An invalid email or a blank
		// name stops the chain at any pass.
		if (!iTalk24App.isValidEmail(etEmailSM.getText().toString())) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			iTalk24App.showIncompleteDataDialog(this);
			return;
		}
		if (etNameSM.getText().toString().trim().equalsIgnoreCase("")) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			iTalk24App.showIncompleteDataDialog(this);
			return;
		}
		if (!app.isConnectingToInternet()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			iTalk24App.showAlert(this, R.string.no_internet_title, R.string.no_internet_message);
			return;
		}

		// When the online account is in use and connected, sending is blocked until the authorized
		// preference is set.
		if (app.getPrefs().getBoolean("use_online_account", false) && app.getPrefs().getBoolean("connected", false)) {
			if (!app.getPrefs().getBoolean("authorized", false)) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				iTalk24App.showAlert(this, R.string.paid_unauthorized);
				return;
			}
		}

		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(SendMessageActivity.this, null,
					getResources().getString(R.string.sending_msg), true);
		} else {
			progressDialog.show();
		}

		if (!app.isDeviceRegistered()) {
			// A new udid is generated only on this path. The afterApi callback passes the server
			// reply to app.onRegister and marks failure if the device is still unregistered.
			String udid = app.generateUdid();

			QueryFactory.register(new Callback() {

				@Override
				public void afterApi(JSONObject response) {
					app.onRegister(response);
					stepFailed = !app.isDeviceRegistered();
				}
			}, new PostApiCallback() {

				@Override
				public void afterAfterApi() {
					sendClick();
				}
			}, udid);
		} else {
			// The upload callback stores the server's recid in the database and in recId. The
			// following sendClick pass then takes the send branch, or ends the chain when the
			// upload failed.
			if (recId == 0) {
				// upload first
				if(!app.isConnectingToInternet()){
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					iTalk24App.showAlert(this, R.string.no_internet_title, R.string.no_internet_message);
					return;
				}
				String udid = app.getUdid();
				// Convert the stored relative filename into the absolute file that is uploaded.
				File take = new File(NewMessageFragment.convertRelativeToAbsoluteFilename(filename));
				QueryFactory.uploadMessage(new ChangeTakeCallback() {

					@Override
					public void afterApi(final long takeId, JSONObject response) {
						if (response != null) {
							try {
								// Success requires code 200 together with a message equal to Ok,
								// ignoring case. Any other reply leaves recId at 0.
								if (response.getInt("code") == 200 && response.getString("message").equalsIgnoreCase("Ok")) {
									// The recid is written to the database under the callback's
									// takeId and also to the field. Because recId is then
									// non-zero, the next pass takes the send branch.
									long recid = response.getLong("recid");
									DataSource dataSource = app.getDataSource();
									dataSource.takeDAO.updateRecId(takeId, recid);
									recId = recid;
								} else {
									Log.e(TAG, String.format("Code: %d\nMessage: %s", response.getInt("code"), response.getString("message")));
									if(response.getInt("code")==405){
										app.getPrefs().edit().putBoolean("registered", false).commit();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Code 405 clears the registration, and the next pass registers again.
						stepFailed = recId == 0 && app.isDeviceRegistered();
					}
				}, new PostApiCallback() {

					@Override
					public void afterAfterApi() {
						sendClick();
					}
				}, takeId, udid, sendConfirmation, hideDate, take);
			} else {
				// The send time goes out in seconds: integer division truncates, so 90,500 ms
				// becomes 90.
				QueryFactory.sendMessage(new ChangeTakeCallback() {

					@Override
					public void afterApi(long takeId, JSONObject response) {
						try {
							if (response != null && response.getInt("code") == 200
									&& response.getString("message").equalsIgnoreCase("Ok")) {
								DataSource dataSource = app.getDataSource();
								// Stores the server's messageHash on the take. messageSended reads
								// it back through getTakeByFilename to build the Message row.
								dataSource.takeDAO.updateMessageHash(takeId, response.getString("messageHash"));
							} else {
								stepFailed = true;
							}
						} catch (JSONException e) {
							Log.e(TAG, "invalide json when sending", e);
							stepFailed = true;
						}
					}
				}, new PostApiCallback() {

					@Override
					public void afterAfterApi() {
						// Only a message the server took is kept and shown as sent.
						if (stepFailed) {
							// Re-entering with stepFailed set shows the no-internet alert,
							// dismisses the dialog and clears the flag.
							sendClick();
						} else {
							messageSended();
						}
					}
				}, takeId, app.getUdid(), recId, sendDate / 1000, etEmailSM.getText().toString(), etNameSM
						.getText().toString(), templateId, notes);
			}
		}

	}

	private void messageSended() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		DataSource dataSource = app.getDataSource();
		// The take is looked up again by filename so the row gets the hash saved by the send
		// callback. The creation time is stored in seconds.
		Take take = dataSource.takeDAO.getTakeByFilename(filename);
		Message message = dataSource.messageDAO.createMessage(take.getMessageHash(), System.currentTimeMillis() / 1000,
				take.getFilename());
		if (!notes.equalsIgnoreCase("")) {
			dataSource.messageDAO.updateNotes(message.get_id(), notes);
		}
		// The recipient name and email are read from the form fields as they are now, not from any
		// earlier pass.
		dataSource.messageDAO.updateNameEmail(message.get_id(), etNameSM.getText().toString(), etEmailSM.getText()
				.toString());

		new AlertDialog.Builder(SendMessageActivity.this).setTitle(R.string.msg_sent_title)
				.setMessage(R.string.msg_sent_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The screen closes only after the user confirms the sent dialog.
						finish();
					}
				}).create().show();
	}

	private void changeTime() {
		final Dialog picker = new Dialog(this);
		picker.setContentView(R.layout.picker_datetime);
		final DatePicker datePicker = (DatePicker) picker.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) picker.findViewById(R.id.timePicker);
		Button btnSet = (Button) picker.findViewById(R.id.btnSet);
		btnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// DatePicker months count from 0, the same as GregorianCalendar, so the month
				// needs no shift. Seconds default to 0.
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();
				int year = datePicker.getYear();
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, day, hour, minute);
				// The chosen time is kept in milliseconds and is not compared against the current
				// time.
				sendDate = gregorianCalendar.getTimeInMillis();
				setTvSendDate(sendDate);
				picker.dismiss();
			}
		});
		picker.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result comes in one of two shapes: email and name extras, or a contact data URI. The
		// URI is queried only when an extra is missing.
		if (resultCode != Activity.RESULT_CANCELED && data != null) {
			String email = data.getStringExtra("email");
			String name = data.getStringExtra("name");
			if (email == null || name == null) {

				if (data.getData() != null) {
					ContentResolver cr = getContentResolver();
					final Cursor emailCur = cr.query(data.getData(), null, null, null, null);
					// An empty cursor leaves both fields unchanged. The cursor is closed on both
					// branches.
					if (emailCur.moveToFirst()) {
						email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						name = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						emailCur.close();
					} else {
						emailCur.close();
						return;
					}
				}
			}
			etEmailSM.setText(email);
			etNameSM.setText(name);
		}
	}

	private void setTvSendDate(long sendDateVal) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(sendDateVal);
		// The text uses day.month.year hours:minutes. MONTH is zero-based, so day 5 with MONTH 2
		// becomes 05.03.
		String sendDate = String.format("%02d.%02d.%04d %02d:%02d", c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		tvSendTime.setText(sendDate);
	}
}
