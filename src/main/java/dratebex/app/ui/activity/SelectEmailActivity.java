/*
 * Lets the user pick a contact's email address and returns it to the caller. A background task
 * walks every device contact with a non-empty display name, queries that contact's email rows, and
 * publishes one Contact per non-empty address; the UI thread appends each to the adapter's list.
 * The search bar appears only if at least one address was found. Tapping a row returns its name
 * and email as RESULT_OK extras and finishes.
 */
package dratebex.app.ui.activity;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import dratebex.app.R;
import dratebex.app.adapter.ContactsAdapter;
import dratebex.app.iTalk24App;

import java.util.ArrayList;
import java.util.List;

public class SelectEmailActivity extends ListActivity implements
		AdapterView.OnItemClickListener {
	private iTalk24App app;
	private List<Contact> contacts;
	private EditText etSearch;
	private LinearLayout llSearchBar;
	private ContactsAdapter contactsAdapter;
	private Intent returnIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (iTalk24App) getApplication();
		
		if (!app.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_email);
		contacts = new ArrayList<Contact>();
		returnIntent = new Intent();
		llSearchBar = (LinearLayout) findViewById(R.id.llSearchBar);
		etSearch = (EditText) findViewById(R.id.etSearch);
		contactsAdapter = new ContactsAdapter(contacts, this);
		setListAdapter(contactsAdapter);
		getListView().setOnItemClickListener(this);
		new FillListTask().execute();
	}
	
	@Override
	public void onBackPressed() {
		// While a search filter is active, back clears it with an empty query instead of closing
		// the activity.
		if (contactsAdapter.isSearching()) {
			contactsAdapter.search("");
		} else
			super.onBackPressed();
	}

	public void onSearchClick(View v) {
		// Searching is ignored until at least one contact has loaded.
		if (!contacts.isEmpty()) {
			contactsAdapter.search(etSearch.getText().toString());
			app.hideKeyboard(etSearch);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read from the adapter rather than from contacts, because a search may have
		// filtered the positions.
		Contact contact = (Contact) getListAdapter().getItem(position);
		returnIntent.putExtra("name", contact.getName());
		returnIntent.putExtra("email", contact.getEmail());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private class FillListTask extends AsyncTask<Void, Contact, Void> {

		@Override
		protected void onProgressUpdate(Contact... values) {
			super.onProgressUpdate(values);
			// Added here, on the UI thread, where the adapter reads the list.
			contacts.add(values[0]);
			contactsAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			ContentResolver cr = getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null, null);
			// Each contact costs a separate email query, selected by its _ID.
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cur
							.getString(cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					if (name == null || name.equalsIgnoreCase("")) {
						continue;
					}

					Cursor emailCur = cr.query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID
									+ " = ?", new String[] { id }, null);
					while (emailCur.moveToNext()) {
						// This would allow you get several email addresses
						String email = emailCur
								.getString(emailCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

						if (email == null || email.equalsIgnoreCase("")) {
							continue;
						}
						// Published per entry so the list grows while loading continues.
						publishProgress(new Contact(name, email));
					}
					emailCur.close();
				}
			}
			cur.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (contacts.size() > 0) {
				llSearchBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Name and email pair; a contact with three addresses produces three Contact entries with the
	 * same name.
	 */
	public class Contact {
		private String name;
		private String email;

		public String getName() {
			return name;
		}

		public String getEmail() {
			return email;
		}

		Contact(final String name, final String email) {
			this.name = name;
			this.email = email;
		}
	}
}
