/*
 * Lets the user edit a prefilled link before sending it through a single messaging app's
 * ACTION_SEND intent, and closes when that app returns. The link text gets a leading space and the
 * cursor starts at position 0, so typed words come before the link.
 */
package dratebex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import dratebex.app.R;
import dratebex.app.iTalk24App;

public class SendByWhatsappActivity extends Activity {
	
	private iTalk24App app;
	private EditText etSend2Whatsapp;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		app = (iTalk24App)getApplication();
		if (!app.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_send_by_whatsapp);
        Bundle extras = getIntent().getExtras();
        etSend2Whatsapp = (EditText)findViewById(R.id.etSend2Whatsapp);
        // The leading space keeps typed text separate from the link.
        etSend2Whatsapp.setText(" " + extras.getString(Intent.EXTRA_TEXT));
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		app.showKeyboard(etSend2Whatsapp);
		etSend2Whatsapp.setSelection(0);
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnSendByWhatsapp:
			try {
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setPackage("com.whatsapp");
				intent.putExtra(Intent.EXTRA_TEXT, etSend2Whatsapp.getText().toString());
				// Started for a result so that returning from the app triggers onActivityResult,
				// which closes this screen.
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				// If the app is missing, startActivityForResult throws and the user gets an error
				// alert instead.
				iTalk24App.showAlert(this, R.string.error_title, R.string.error_message);
			}
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Closes whatever the result code, including when the user cancels in the other app.
		finish();
	}
}
