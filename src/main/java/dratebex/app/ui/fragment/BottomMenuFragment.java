/*
 * A four-button bottom navigation bar that highlights exactly one button and reports taps to the
 * host activity. Highlighting always resets all buttons to black text and inactive icons, then
 * gives one button the bm_active colour and its active icon. A tap both changes the highlight and
 * calls the matching BottomMenuFragmentListener method on the host, which onAttach requires the
 * host to implement. The host can also call activate or hideNewMessage to move the highlight
 * without triggering a callback.
 */
package dratebex.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dratebex.app.R;

public class BottomMenuFragment extends Fragment implements View.OnClickListener {

	private Button btnNewMessageFBM;
	private Button btnTakesFBM;
	private Button btnMessagesFBM;
	private Button btnSettingsFBM;

	/**
	 * This is the host activity, cast in onAttach. The cast runs before onCreateView, so clicks
	 * always have a target.
	 */
	private BottomMenuFragmentListener callback;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bottom_menu, null);
		btnNewMessageFBM = (Button)v.findViewById(R.id.btnNewMessageFBM);
		btnTakesFBM = (Button)v.findViewById(R.id.btnTakesFBM);
		btnMessagesFBM = (Button)v.findViewById(R.id.btnMessagesFBM);
		btnSettingsFBM = (Button)v.findViewById(R.id.btnSettingsFBM);
		btnNewMessageFBM.setOnClickListener(this);
		btnTakesFBM.setOnClickListener(this);
		btnMessagesFBM.setOnClickListener(this);
		btnSettingsFBM.setOnClickListener(this);
		
		// When created, the bar starts with New Message highlighted.
		int colorActive = getActivity().getResources().getColor(R.color.bm_active);
		btnNewMessageFBM.setTextColor(colorActive);
		btnNewMessageFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_new_message_active, 0, 0);
		return v;
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		try {
			callback = (BottomMenuFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the host's name so the error shows which activity is missing the
			// interface.
			throw new ClassCastException(activity.toString() + " must implement BottomMenuFragmentListener");
		}
	}

	public void activateNewMessage() {
		activate("NewMessage");
	}

	/**
	 * The what argument is compared, ignoring case, with NewMessage, Takes, Messages or Settings.
	 * Any other value leaves every button inactive. The button views must already exist, so this
	 * only works after onCreateView.
	 */
	public void activate(String what) {
		deactivateAllButtons();
		int colorActive = getResources().getColor(R.color.bm_active);
		if (what.equalsIgnoreCase("NewMessage")) {
			btnNewMessageFBM.setTextColor(colorActive);
			btnNewMessageFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_new_message_active, 0, 0);
		} else if (what.equalsIgnoreCase("Takes")) {
			btnTakesFBM.setTextColor(colorActive);
			btnTakesFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_takes_active, 0, 0);
		} else if (what.equalsIgnoreCase("Messages")) {
			btnMessagesFBM.setTextColor(colorActive);
			btnMessagesFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_messages_active, 0, 0);
		} else if (what.equalsIgnoreCase("Settings")) {
			btnSettingsFBM.setTextColor(colorActive);
			btnSettingsFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_settings_active, 0, 0);
		}
	}

	public void hideNewMessage() {
		deactivateAllButtons();
		// The button is set to GONE, so it also stops taking up space. Takes becomes the
		// highlighted button.
		btnNewMessageFBM.setVisibility(View.GONE);
		int colorActive = getResources().getColor(R.color.bm_active);
		btnTakesFBM.setTextColor(colorActive);
		btnTakesFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_takes_active, 0, 0);
	}

	/**
	 * Restores the baseline state: black text and the inactive icon on all four buttons.
	 */
	private void deactivateAllButtons() {
		int colorDeactive = getResources().getColor(android.R.color.black);
		btnNewMessageFBM.setTextColor(colorDeactive);
		btnTakesFBM.setTextColor(colorDeactive);
		btnMessagesFBM.setTextColor(colorDeactive);
		btnSettingsFBM.setTextColor(colorDeactive);
		btnNewMessageFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_new_message, 0, 0);
		btnTakesFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_takes, 0, 0);
		btnMessagesFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_messages, 0, 0);
		btnSettingsFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_settings, 0, 0);
	}

	@Override
	public void onClick(View v) {
		int colorActive = getResources().getColor(R.color.bm_active);
		deactivateAllButtons();
		switch (v.getId()) {
		case R.id.btnNewMessageFBM:
			btnNewMessageFBM.setTextColor(colorActive);
			btnNewMessageFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_new_message_active, 0, 0);
			// Passes null because a tap on the bar starts a new message without a template.
			callback.onNewMessage(null);
			break;
		case R.id.btnTakesFBM:
			btnTakesFBM.setTextColor(colorActive);
			btnTakesFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_takes_active, 0, 0);
			callback.onTakes();
			break;
		case R.id.btnMessagesFBM:
			btnMessagesFBM.setTextColor(colorActive);
			btnMessagesFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_messages_active, 0, 0);
			callback.onMessages();
			break;
		case R.id.btnSettingsFBM:
			btnSettingsFBM.setTextColor(colorActive);
			btnSettingsFBM.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bm_settings_active, 0, 0);
			callback.onSettings();
			break;
		}
	}

	public interface BottomMenuFragmentListener {

		public void onNewMessage(String templateFilename);

		public void onTakes();

		public void onMessages();

		public void onSettings();

	}
}
