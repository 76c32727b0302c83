/*
 * Holds app-wide state and helpers. On start it stores itself in Utils.app and picks the storage
 * directory used for recordings, the log file and the avatar. It then opens the DataSource and
 * loads templates from the database into memory. Preferences hold the registration state:
 * downloadTemplates registers the device when no udid is stored and onRegister saves the udid the
 * server returns. Later calls fetch templates, replace the database table and reload the in-memory
 * list. The remaining members are small checks on the device, installed clients and connection
 * state, plus static dialog and keyboard helpers.
 */
package dratebex.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import dratebex.app.api.Callback;
import dratebex.app.api.PostApiCallback;
import dratebex.app.api.QueryFactory;
import dratebex.app.api.Utils;
import dratebex.app.database.DataSource;
import dratebex.app.database.model.Template;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iTalk24App extends Application {
	private static final String TAG = "iTalk24App";
	/**
	 * Static and assigned only in onCreate, so the static getters return null until the
	 * application has been created.
	 */
	private static File logFile;
	private static File pathToRecords;
	private Bitmap avatar=null;
	private File avatarFile;
	
	private SharedPreferences prefs;
	private DataSource dataSource;
	private ConnectionDetector connectionDetector;
	
	/**
	 * Kept only in memory, so it is false again in every new process.
	 */
	public boolean splashShowed=false;
	private List<Template> templates;
	private boolean connectionChecked=false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is stored statically in Utils before any other step here runs.
		Utils.app=this;
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// The storage choice is made once, on first launch: external if getExternalFilesDir
		// returns a directory, internal otherwise. The "storage_selected" flag makes later
		// launches keep that choice, except that a launch without external storage uses internal.
		if(!prefs.getBoolean("storage_selected", false)){
			if(getExternalFilesDir(null)!=null)
				prefs.edit().putBoolean("use_external", true).putBoolean("storage_selected", true).commit();
			else
				prefs.edit().putBoolean("use_external", false).putBoolean("storage_selected", true).commit();
		}
		// A stored use_external with no external directory at this launch falls back to internal
		// storage for this run only; the preference itself is not changed.
		if(prefs.getBoolean("use_external", false) && getExternalFilesDir(null)!=null)
			pathToRecords=getExternalFilesDir(null);
		else
			pathToRecords=getFilesDir();
		// logFile and avatarFile are both built from pathToRecords, so they must come after it is
		// assigned.
		logFile=new File(pathToRecords+File.separator+"log.txt");
		if(!logFile.exists()){
			try {
				logFile.createNewFile();
			} catch (IOException e) {}
		}
		if(!pathToRecords.exists())
			pathToRecords.mkdirs();
		dataSource=new DataSource(this);
		connectionDetector=new ConnectionDetector(this);
		avatarFile=new File(getPathToRecords().getAbsolutePath()+File.separator+"avatar.jpg");
		if(avatarFile.exists()){
			// A stored avatar is kept in memory only as a 48x48 thumbnail.
			avatar=ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(avatarFile.getAbsolutePath()), 48, 48);
		}
		
		loadTemplatesFromDb();
		// isLite returns true here, so this download is skipped and templates come only from the
		// database.
		if(!isLite() && prefs.getBoolean("connected", false)){
			downloadTemplates(new PostApiCallback(){
	
				@Override
				public void afterAfterApi() {
					Log.d(TAG, String.valueOf(iTalk24App.this.isHaveTemplates()));
					if(iTalk24App.this.isHaveTemplates()){
						List<Template> templates=iTalk24App.this.getTemplates();
						for(Template template : templates){
							Log.d(TAG, String.format("Id: %d, Name: %s", template.getTemplateId(), template.getName()));
						}
					}
				}
				
			});
		}
	}
	public boolean isLite(){return true;}
	/**
	 * Reads the in-memory list, so it reflects the database as of the last loadTemplatesFromDb
	 * call.
	 */
	public boolean isHaveTemplates(){
		return templates.size()>0;
	}
	/**
	 * Returns the live list. loadTemplatesFromDb replaces the field rather than its contents, so a
	 * list obtained earlier keeps the old templates.
	 */
	public List<Template> getTemplates(){
		return templates;
	}
	public void loadTemplatesFromDb(){
		templates=dataSource.templateDAO.getAllTemplates();
	}
	public boolean isTablet(){
		// smallestScreenWidthDp needs API 13 or later. A smallest width of 600dp counts as a
		// tablet; 599dp does not.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && getResources().getConfiguration().smallestScreenWidthDp >= 600);
	}
	
	public static boolean isValidEmail(CharSequence target) {
		// null gives false; otherwise the whole string must match the platform e-mail pattern.
		return (target == null) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

    /**
     * Pop up an alert dialog that the required data is missing.
     */
	
    public static void showIncompleteDataDialog(Context context) {
    	showAlert(context,R.string.missing_data_title,R.string.missing_data_message);
    }
	
	public SharedPreferences getPrefs(){
		return prefs;
	}
	public String getUdid() {
		// Returns an empty string when no udid has been stored.
		return prefs.getString("udid","");
	}

	/**
	 * Only builds an id. The value kept in prefs is the one the server returns through onRegister.
	 */
	public String generateUdid() {
		//get device IMEI
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String udid = telephonyManager.getDeviceId();
		//if IMEI is null (wifi versions), we get the Android ID instead
		if (udid == null){
			udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return udid;
	}
	public boolean isDeviceRegistered(){
		// Needs both the flag and a stored udid, so having only one of them counts as
		// unregistered.
		return prefs.getBoolean("registered", false) && (prefs.getString("udid", null)!=null);
	}
	
	public void onRegister(JSONObject output) {
		if (output != null) {
			Log.d(TAG,output.toString());
			try {
				// Nothing is stored unless the code is 200 and the message is "Ok" in any letter
				// case. The udid is read before the editor opens, so a reply without one throws
				// and leaves prefs unchanged. A null reply is ignored.
				if(output.getInt("code") == 200 && output.getString("message").equalsIgnoreCase("Ok")){
					//Extract UDID on return
					String udid = output.getString("udid");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("udid", udid);
					editor.putBoolean("registered", true);
					// commit writes synchronously, so isDeviceRegistered sees the new state as
					// soon as this returns.
					editor.commit();
				}else{//can't execute my request
					
					Log.e(TAG, String.format("Code: %d\nMessage: %s", output.getInt("code"),
							output.getString("message")));
				}

			} catch (JSONException e) {
				Log.e(TAG, "invalid register json",e);
			}
		}

	}
	
	public void showKeyboard(EditText editText){
		// Focus comes first because the input method opens for the focused view. SHOW_FORCED keeps
		// the keyboard open until it is hidden explicitly.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}
	public void hideKeyboard(EditText editText){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Uses the field's window token, so the field has to be attached to a window for this to
		// close the keyboard.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	//getters and setters
	public DataSource getDataSource() {
		return dataSource;
	}
	public static File getPathToRecords(){
		return pathToRecords;
	}
	public static File getLogFile(){
		return logFile;
	}
	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}
	public Bitmap getAvatar() {
		return avatar;
	}
	public File getAvatarFile(){
		return avatarFile;
	}
	
	public boolean isConnectingToInternet(){
		return connectionDetector.isConnectingToInternet();
	}
	
	public boolean isCallable(Intent intent) {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		// True when at least one activity can handle the intent.
		return list.size() > 0;
	}
	
	public boolean isMailClientPresent() {
		// Looks for any app that accepts a send intent of type message/rfc822.
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("message/rfc822");
		return isCallable(mailIntent);
	}

	public boolean isGMailPresent() {
		// A launch intent is returned only for a package that is installed and launchable; the two
		// later package checks work the same way.
		return getPackageManager().getLaunchIntentForPackage("com.google.android.gm") != null;
	}

	public boolean isSmsClientPresent() {
		// Looks for an app that can view the SMS/MMS conversation type.
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		return isCallable(smsIntent);
	}
	
	public boolean isWhatsAppPresent(){
		return getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null;
	}
	
	public boolean isThreemaPresent(){
		return getPackageManager().getLaunchIntentForPackage("ch.threema.app") != null;
	}
	
	/**
	 * The OK button has no listener, so it only dismisses the dialog.
	 */
	public static void showAlert(Context context, int rTitle, int rMessage){
		new AlertDialog.Builder(context)
		.setTitle(rTitle)
		.setMessage(rMessage)
		.setPositiveButton(android.R.string.ok, null)
		.create()
		.show();
	}

    public static void showAlert(Context context, int rMessage){
        new AlertDialog.Builder(context)
                .setMessage(rMessage)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Does nothing when offline, and then postApiCallback is never invoked. An unregistered device
     * registers first, then this method calls itself with the same callback. The recursion ends
     * once onRegister has stored a udid; a failed registration ends it without the callback.
     */
    public void downloadTemplates(final PostApiCallback postApiCallback) {
        if(this.isConnectingToInternet()){
            if(!this.isDeviceRegistered()){

                String udid = this.generateUdid();
                // The generated id is sent to the server, and onRegister keeps whatever udid comes
                // back in the reply.
                QueryFactory.register(new Callback(){

                    @Override
                    public void afterApi(JSONObject output) {
                        iTalk24App.this.onRegister(output);
                    }
                    
                }, new PostApiCallback(){

                    @Override
                    public void afterAfterApi() {
                        if(iTalk24App.this.isDeviceRegistered())
                            iTalk24App.this.downloadTemplates(postApiCallback);
                    }
                    
                }, udid);

            }else{
                QueryFactory.getTemplates(new Callback(){

                    @Override
                    public void afterApi(JSONObject output) {
                        if (output != null) {
                            try {
                                Log.d(TAG,output.toString());
                                if(output.getInt("code") == 200 && output.getString("message").equalsIgnoreCase("Ok")){
                                    JSONArray templates = output.getJSONArray("templates");
                                    Log.d(TAG, templates.toString());
                                    int templateCount = output.getInt("templateCount");
                                    // A count of zero returns early and leaves both the table and
                                    // the in-memory list as they were.
                                    if (templateCount == 0) return;
                                    // The table is cleared before inserting, so afterwards it
                                    // holds only the server's list. The loop reads templateCount
                                    // entries from the array. If the count is larger than the
                                    // array, getJSONObject throws after the clear, which leaves
                                    // the table partly filled and the in-memory list not reloaded.
                                    dataSource.templateDAO.truncateTemplates();
                                    for (int i = 0; i < templateCount; i++) {
                                        JSONObject template = templates.getJSONObject(i);
                                        long templateId = template.getLong("id");
                                        String name = template.getString("name");
                                        dataSource.templateDAO.createTemplate(templateId,name);
                                    }
                                    // Reloading lets getTemplates and isHaveTemplates reflect the
                                    // new rows.
                                    loadTemplatesFromDb();
                                }else{//can't execute my request
                                    Log.e(TAG, String.format("Code: %d",
                                            output.getInt("code")));
                                    Log.e(TAG, String.format("Message: %s",
                                            output.getString("message")));

                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "invalid downloadTemplates json",e);
                            }	
                        }
                    }
                }, postApiCallback, iTalk24App.this.getUdid());
            }
        }
    }

    public boolean isConnectedAny() {
        boolean isConnected=false;
        // With an online account, the stored connected flag decides. Without one, any stored
        // sended_lite_email counts as connected, so no online account and no stored email gives
        // false.
        if(prefs.getBoolean("use_online_account", false)){
            isConnected=prefs.getBoolean("connected",false);
        }else{
            if(prefs.getString("sended_lite_email", null)!=null)
                isConnected=true;
        }
        return isConnected;
    }
    /**
     * In-memory flag that is false after each process start until it is set.
     */
    public boolean isConnectionChecked() {
        return connectionChecked;
    }
    public void setConnectionChecked(boolean connectionChecked) {
        this.connectionChecked = connectionChecked;
    }
}
