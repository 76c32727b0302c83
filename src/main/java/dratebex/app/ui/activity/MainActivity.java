/*
 * Manages the app's screens as fragments. On phones they are swapped into one container; on
 * tablets lists go into a side menu next to a separate message pane. The bottom menu's highlighted
 * item follows the back stack entry names "NewMessage", "Takes", "Messages" and "Settings". The
 * activity also handles choosing an avatar: a chooser panel starts a gallery pick or a camera
 * capture, and onActivityResult copies or downloads the result before notifying the settings
 * fragment. On creation it may show a 1.5 s splash and check stored online-account credentials
 * with the server.
 */
package dratebex.app.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dratebex.app.R;
import dratebex.app.api.Callback;
import dratebex.app.api.QueryFactory;
import dratebex.app.api.Utils;
import dratebex.app.database.model.Message;
import dratebex.app.database.model.Take;
import dratebex.app.iTalk24App;
import dratebex.app.ui.fragment.BottomMenuFragment;
import dratebex.app.ui.fragment.MessagesFragment;
import dratebex.app.ui.fragment.NewMessageFragment;
import dratebex.app.ui.fragment.SettingsFragment;
import dratebex.app.ui.fragment.TakesFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
		BottomMenuFragment.BottomMenuFragmentListener,
		TakesFragment.OnTakeSelectedListener, View.OnClickListener,
		SettingsFragment.SelectImageListener,
		MessagesFragment.OnMessageSelectedListener,
		NewMessageFragment.OnStopRecordListener {
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int PHOTOS_REQUEST = 123;
	private static final int CAMERA_REQUEST = 321;

	private iTalk24App app;
	private FragmentManager fragmentManager;
	/**
	 * Last settings fragment shown; avatar results are forwarded to it, and each forward is
	 * skipped while it is null.
	 */
	private SettingsFragment settingsFragment = null;
	/**
	 * Kept so that onStopRecord and onRestart can refresh the lists, but only while the fragments
	 * are attached.
	 */
	private TakesFragment takesFragment = null;
	private MessagesFragment messagesFragment = null;

	/**
	 * Gallery-or-camera chooser panel; onSelectImageClick shows it, and the back key or any of its
	 * buttons hides it.
	 */
	private LinearLayout llSelectImageFrom;
	private RelativeLayout rlSplash;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		app = (iTalk24App) getApplication();

		// On phones, portrait is forced before super.onCreate; tablets keep free rotation.
		if (!app.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		llSelectImageFrom = (LinearLayout) findViewById(R.id.llSelectImageFrom);
		fragmentManager = getSupportFragmentManager();

		// Tablet layout gets a fixed message pane, hides the bottom menu's new-message entry, and
		// shows takes in the side menu. None of these initial transactions go on the back stack,
		// so pressing back from the first screen leaves the activity.
		if (app.isTablet()) {
			fragmentManager.beginTransaction().replace(R.id.newMessageFragment,
					new NewMessageFragment()).commit();
			BottomMenuFragment bottomMenuFragment = (BottomMenuFragment) fragmentManager
					.findFragmentById(R.id.bottomMenu);
			bottomMenuFragment.hideNewMessage();
			takesFragment = new TakesFragment();
			fragmentManager.beginTransaction()
					.replace(R.id.sideMenu, takesFragment).commit();
		} else {
			fragmentManager
					.beginTransaction()
					.replace(R.id.fragmentContainer, new NewMessageFragment())
					.commit();
		}

		rlSplash = (RelativeLayout) findViewById(R.id.rlSplash);
		// splashShowed lives on the application object, so the splash appears only on the first
		// creation while that object lives. The 1.5 s wait runs off the UI thread, and
		// onPostExecute hides the splash back on it.
		if (!app.splashShowed) {
			rlSplash.setVisibility(View.VISIBLE);
			app.splashShowed = true;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					rlSplash.setVisibility(View.GONE);
				}
			}.execute();
		}

		// The check runs only once per application instance: the flag is set right after the
		// request is started or the alert is shown, not when the reply arrives.
		if (app.getPrefs().getBoolean("use_online_account", false)
				&& !app.isConnectionChecked()) {
			if (app.getPrefs().getBoolean("authorized", false)) {
				// With no stored username or password, this returns without setting the
				// connection-checked flag, so every later onCreate repeats the check silently.
				if (app.getPrefs().getString("usernameUseAcc", null) == null
						|| app.getPrefs().getString("cryptedpass", null) == null) {
					return;
				}
				QueryFactory.savePaidUserData(new Callback() {
					@Override
					public void afterApi(JSONObject json) {
						if (json != null)
							try {
								// A reply with code 200 and message "Ok" means success. Any other
								// reply shows the alert, and reason "checkFailed" also clears the
								// stored authorized flag. A reply missing one of these keys throws
								// JSONException, which is swallowed, so no alert appears. A null
								// reply is ignored.
								if (json.getInt("code") == 200
										&& json.getString("message")
												.equalsIgnoreCase("Ok"))
									return;
								if (json.getString("reason").equalsIgnoreCase(
										"checkFailed")) {
									Utils.app.getPrefs().edit()
											.putBoolean("authorized", false)
											.commit();
								}
								iTalk24App.showAlert(MainActivity.this,
										R.string.paid_unauthorized);
							} catch (JSONException e) {
							}
					}
				}, null, app.getUdid(), app.getPrefs().getString("usernameUseAcc", null), app.getPrefs().getString("cryptedpass", null));
			} else {
				// Online account is enabled but was never authorized.
				iTalk24App.showAlert(MainActivity.this,
						R.string.paid_unauthorized);
			}
			app.setConnectionChecked(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the image chooser first, without popping the back stack.
		if (llSelectImageFrom.getVisibility() == View.VISIBLE) {
			llSelectImageFrom.setVisibility(View.GONE);
		} else {
			super.onBackPressed();

			// After super pops an entry, the name of the new top entry selects the menu item. An
			// empty stack means the base screen: Takes on tablets, NewMessage on phones. Unnamed
			// entries, such as those added by tablet selections, fall back to "Takes".
			int entryCount = fragmentManager.getBackStackEntryCount();
			BottomMenuFragment bottomMenuFragment = (BottomMenuFragment) fragmentManager
					.findFragmentById(R.id.bottomMenu);
			if (entryCount == 0) {
				if (app.isTablet())
					bottomMenuFragment.activate("Takes");
				else
					bottomMenuFragment.activate("NewMessage");
			} else {
				FragmentManager.BackStackEntry entry = fragmentManager
						.getBackStackEntryAt(entryCount - 1);
				bottomMenuFragment.activate((entry != null && entry.getName() != null) ? entry
						.getName() : "Takes");
			}
		}
	}

	@Override
	public void onNewMessage(final String filename) {
		// Always targets fragmentContainer. The entry name "NewMessage" lets onBackPressed
		// re-highlight that menu item.
		NewMessageFragment newMessageFragment = new NewMessageFragment(filename);
		fragmentManager.beginTransaction()
				.replace(R.id.fragmentContainer, newMessageFragment)
				.addToBackStack("NewMessage").commit();
	}

	@Override
	public void onTakes() {
		int where;
		if (app.isTablet()) {
			where = R.id.sideMenu;
		} else {
			where = R.id.fragmentContainer;
		}
		// A new instance each time, stored so that onStopRecord and onRestart refresh the one
		// currently shown.
		takesFragment = new TakesFragment();
		fragmentManager.beginTransaction().replace(where, takesFragment)
				.addToBackStack("Takes").commit();
	}

	@Override
	public void onMessages() {
		int where;
		if (app.isTablet()) {
			where = R.id.sideMenu;
		} else {
			where = R.id.fragmentContainer;
		}
		messagesFragment = new MessagesFragment();
		fragmentManager.beginTransaction().replace(where, messagesFragment)
				.addToBackStack("Messages").commit();
	}

	@Override
	public void onSettings() {
		// A repeated tap while Settings is already on top is ignored, so the stack never holds two
		// Settings entries in a row.
		int countOfBackStackEntries = fragmentManager.getBackStackEntryCount();
		if (countOfBackStackEntries > 0) {
			FragmentManager.BackStackEntry backStackEntry = fragmentManager
					.getBackStackEntryAt(countOfBackStackEntries - 1);
			if (backStackEntry != null && backStackEntry.getName() != null
					&& backStackEntry.getName().equalsIgnoreCase("Settings")) {
				return;
			}
		}

		// Reuses the fragment tagged "Settings" if the manager still holds it, so settingsFragment
		// keeps pointing at the instance that avatar results go to.
		settingsFragment = (SettingsFragment) fragmentManager
				.findFragmentByTag("Settings");
		if (settingsFragment == null) {
			settingsFragment = new SettingsFragment();
		}

		int where;
		if (app.isTablet()) {
			where = R.id.sideMenu;
		} else {
			where = R.id.fragmentContainer;
		}

		fragmentManager
				.beginTransaction()
				.replace(where, settingsFragment, "Settings")
				.addToBackStack("Settings").commit();
	}

	@Override
	public void onTakeSelected(Take take) {
		// On tablets, only the message pane is replaced, with an unnamed back stack entry. On
		// phones, it goes through onNewMessage and then highlights the new-message menu item.
		if (app.isTablet()) {
			fragmentManager
					.beginTransaction()
					.replace(R.id.newMessageFragment,
							new NewMessageFragment(take.getFilename()))
					.addToBackStack(null).commit();
		} else {
			onNewMessage(take.getFilename());
			BottomMenuFragment bottomMenuFragment = (BottomMenuFragment) fragmentManager
					.findFragmentById(R.id.bottomMenu);
			bottomMenuFragment.activateNewMessage();

		}
	}

	@Override
	public void onMessageSelected(Message message) {
		NewMessageFragment newMessageFragment = new NewMessageFragment(
				message.getFilename());
		// The message is attached before the transaction commits, so the fragment has it when it
		// is created.
		newMessageFragment.setMessage(message);
		if (app.isTablet()) {
			fragmentManager.beginTransaction()
					.replace(R.id.newMessageFragment, newMessageFragment)
					.addToBackStack(null).commit();
		} else {
			fragmentManager.beginTransaction()
					.replace(R.id.fragmentContainer, newMessageFragment)
					.addToBackStack("NewMessage").commit();
			BottomMenuFragment bottomMenuFragment = (BottomMenuFragment) fragmentManager
					.findFragmentById(R.id.bottomMenu);
			bottomMenuFragment.activateNewMessage();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean saveUserData = true;
		// Cancelled results, and gallery results without data, are ignored. saveUserData is false
		// only when the gallery pick is not a .jpg or .jpeg path, or could not be copied.
		if (resultCode != RESULT_CANCELED
				&& !(requestCode == PHOTOS_REQUEST && data == null)) {
			if (requestCode == PHOTOS_REQUEST) {
				saveUserData = photoRequest(data.getData());
			} else if (requestCode == CAMERA_REQUEST) {
				// The camera was told through EXTRA_OUTPUT to write into the avatar file, so only
				// the settings fragment needs notifying.
				cameraRequest();
			}
			if (!saveUserData) {
				iTalk24App
						.showAlert(MainActivity.this, R.string.choose_jpg_title,
								R.string.choose_jpg_message);
			} else {
				// Settings are saved after any accepted result, camera or gallery, including a
				// download still running in the background.
				if (settingsFragment != null) {
					settingsFragment.saveLite();
				}
			}
		}
	}

	private void cameraRequest() {
		if (settingsFragment != null) {
			settingsFragment.imageSelected();
		}
	}

	/**
	 * Load image from phone gallery.
	 *
	 * @param selectedImage
	 *            image uri from data, returned by check photo intent result
	 * @return true in case of success, otherwise return false (due to types
	 *         issue, or a failed copy)
	 */
	private boolean photoRequest(Uri selectedImage) {
		// Both the file path column and the display name column are requested: the path is used
		// for local files, and the display name is used to check the gallery3d provider case.
		String[] filePathColumn = { MediaStore.Images.Media.DATA,
				MediaStore.Images.ImageColumns.DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		// The authority is rewritten after the query, so the cursor still reflects the original
		// URI, and later checks see the rewritten one.
		if (selectedImage.toString().startsWith(
				"content://com.android.gallery3d.provider")) {
			// use the com.google provider, not the com.android provider.
			selectedImage = Uri.parse(selectedImage.toString().replace(
					"com.android.gallery3d", "com.google.android.gallery3d"));
		}
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			// For the rewritten gallery3d URI, the image is fetched through loadPicasaPhoto
			// instead of being read by path, and only when the cursor has a DISPLAY_NAME column.
			if (selectedImage.toString().startsWith(
					"content://com.google.android.gallery3d")) {
				columnIndex = cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
				cursor.close();
				if (columnIndex != -1) {
					loadPicasaPhoto(selectedImage);
				}
			} else {
				// Extension checks are case-sensitive: "/sdcard/a.jpg" is copied, while
				// "/sdcard/a.JPG" or a .png returns false and triggers the choose-jpg alert.
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				try {
					if (picturePath.endsWith(".jpg")
							|| picturePath.endsWith(".jpeg")) {
						copyFile(new File(picturePath), app.getAvatarFile());
						if (settingsFragment != null) {
							settingsFragment.imageSelected();
						}
					} else {
						return false;
					}
				} catch (IOException e) {
					Log.e("Photo", "avatar copy failed", e);
					return false;
				}
			}
		} else if (selectedImage != null
				&& selectedImage.toString().length() > 0) {
			loadPicasaPhoto(selectedImage);
		}
		// Also returned when a download was only started; its outcome is reported later by
		// loadPicasaPhoto.
		return true;
	}

	private void loadPicasaPhoto(final Uri uri) {
		// Runs getBitmap off the UI thread. A failure shows the no-internet alert, and success
		// notifies the settings fragment. The file written is avatar.jpg in the records directory.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				// download the file.
				return getBitmap("avatar.jpg", uri);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (!result) {
					// the fetching of the image has been unsuccessful
					iTalk24App.showAlert(MainActivity.this,
							R.string.no_internet_title, R.string.no_internet_message);
				} else {
					if (settingsFragment != null) {
						settingsFragment.imageSelected();
					}
				}
			}
		}.execute();
	}

	/**
	 * Copies the whole source in one transferTo call from offset 0 for source.size() bytes. Both
	 * channels are closed in finally even if the transfer throws. An existing destination is
	 * truncated by FileOutputStream.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;
		source = new FileInputStream(sourceFile).getChannel();
		destination = new FileOutputStream(destFile).getChannel();
		try {
			source.transferTo(0, source.size(), destination);
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * gallery3d content URIs are opened through the content resolver, and any other URI is opened
	 * as a java.net.URL stream. Data is copied in 1 KB chunks until read returns -1. The result is
	 * true only if the copy and both closes succeed; any exception is logged and gives false.
	 */
	private boolean getBitmap(String path, Uri url) {
		boolean res = false;
		File recordsDir = iTalk24App.getPathToRecords();
		File file = new File(recordsDir, path);
		InputStream input = null;
		OutputStream output = null;
		try {
			if (url.toString().startsWith(
					"content://com.google.android.gallery3d")) {
				input = MainActivity.this.getContentResolver().openInputStream(
						url);
			} else {
				input = new URL(url.toString()).openStream();
			}
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len = input.read(buffer);
			while (len != -1) {
				output.write(buffer, 0, len);
				len = input.read(buffer);
			}
			output.close();
			input.close();
			res = true;
		} catch (Exception ex) {
			Log.e("Photo", "Exception: ", ex);
		} finally {
			// Closes again in case the copy failed midway.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				Log.e("Photo", "Exception: ", e);
			}
		}

		return res;
	}

	@Override
	public void onClick(View v) {
		LinearLayout llSideBar = (LinearLayout) findViewById(R.id.llSideBar);
		switch (v.getId()) {
		case R.id.ibToggleSideBar:
			llSideBar.setVisibility(llSideBar.getVisibility() == View.GONE ? View.VISIBLE
					: View.GONE);
			break;

		case R.id.vHideSideBar:
			llSideBar.setVisibility(View.GONE);
			break;

		// Any image type can be picked here; photoRequest rejects paths that are not .jpg or
		// .jpeg.
		case R.id.btnPhotos: {
			Intent intent = new Intent(Intent.ACTION_PICK);
			// use image/*, not image/jpeg.
			intent.setType("image/*");

			this.startActivityForResult(intent, PHOTOS_REQUEST);
			llSelectImageFrom.setVisibility(View.GONE);
			break;
		}
		case R.id.btnCamera: {
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The avatar file is created ahead of time and made writable by everyone, so that the
			// external camera app can write to it. From Gingerbread on, setWritable with ownerOnly
			// false is used; older versions use chmod 777.
			File avatar = app.getAvatarFile();
			if (!avatar.exists())
				try {
					avatar.createNewFile();
				} catch (IOException e) {
					Log.e("iTalkApp", "avatar create IOException", e);
				}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				avatar.setWritable(true, false);
			} else {
				try {
					Runtime.getRuntime()
							.exec("chmod 777 " + avatar.getAbsolutePath());
				} catch (IOException e) {
					Log.e("iTalkApp", "avatar IOException", e);
				}
			}
			Uri uri = Uri.fromFile(avatar);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(
					Intent.createChooser(cameraIntent,
							getString(R.string.select_image)), CAMERA_REQUEST);
			llSelectImageFrom.setVisibility(View.GONE);
			break;
		}
		case R.id.llSelectImageFrom:
		case R.id.btnCancelSIF:
			llSelectImageFrom.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onSelectImageClick() {
		llSelectImageFrom.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopRecord() {
		// Refreshes the takes list after a recording stops, so the new take appears, but only if
		// the fragment is attached.
		if (takesFragment != null && takesFragment.isAdded())
			takesFragment.updateData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the activity reloads any attached list, since data may have changed while
		// it was stopped.
		if (takesFragment != null && takesFragment.isAdded())
			takesFragment.updateData();
		if (messagesFragment != null && messagesFragment.isAdded())
			messagesFragment.updateData();
	}
}
