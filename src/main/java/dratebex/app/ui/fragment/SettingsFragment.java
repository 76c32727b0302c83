/*
 * Runs the settings screen, showing either a lite form (name, email, avatar) or a paid
 * online-account form (username, password), depending on the application's lite flag and the
 * online-account checkbox. Every field edit, checkbox change and salutation choice is written
 * straight to the application's preferences, and those values are read back when the view is next
 * created. Saving checks the active form, then runs a chain of asynchronous requests (register the
 * device if needed, send the data, finish), where each step's post-callback calls the same save
 * method again and the shared dataSaving flag tells each call which stage it is in. The avatar
 * thumbnail lives on the application object, is rebuilt from the avatar file when it is missing,
 * and is recycled when the host activity finishes. The host activity must implement
 * SelectImageListener.
 */
package dratebex.app.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import dratebex.app.R;
import dratebex.app.adapter.SalutationAdapter;
import dratebex.app.api.Callback;
import dratebex.app.api.PostApiCallback;
import dratebex.app.api.QueryFactory;
import dratebex.app.api.Utils;
import dratebex.app.iTalk24App;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for button and row clicks, for the checkbox and for the spinner, and
 * each handler picks its action by view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener
{
    /**
     * The host activity, cast in onAttach; it is used only to pass on the select-image button
     * press.
     */
    private SelectImageListener listener;
    private static final String TAG = "Settings";
    private iTalk24App app;

    private EditText etUsername;
    private EditText etPassword;
    private EditText etName;
    private EditText etEmail;
    private CheckBox chkUseOnlineAccount;
    private ImageView ivAvatar;
    private Spinner sSalutation;
    private View llPaidVer;
    private View llLiteVer;
    private View view;
    /**
     * Created on the first save call that finds a connection, then reused and shown again on later
     * calls. It is dismissed when there is no connection, when registration fails, or when the
     * chain reaches its final stage.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by savePaid and saveLite on the registered path. False means the next call sends the
     * save request. True means the request has already gone out and this call is the post-callback
     * that should finish the save.
     */
    private boolean dataSaving = false;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Casting here makes a host without the interface fail as soon as it attaches, not
            // later when the select-image button is pressed.
            listener = (SelectImageListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement SelectImageListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Fetched before inflation because the isLite check below decides which sections are
        // visible.
        app = (iTalk24App) getActivity().getApplication();

        // Kept in a field because every helper below finds its child views through it.
        view = inflater.inflate(R.layout.fragment_settings, null);

        // Lite builds hide the online-account row and the paid section. Non-lite builds show both,
        // and initUseOnlineAccount then sets the two sections again from the stored checkbox
        // state.
        if(app.isLite())
        {
            view.findViewById(R.id.rlUseOnlineAccount).setVisibility(View.GONE);
            view.findViewById(R.id.llPaidVer).setVisibility(View.GONE);
            view.findViewById(R.id.llLiteVer).setVisibility(View.VISIBLE);
        }
        else
        {
            view.findViewById(R.id.rlUseOnlineAccount).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llPaidVer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llLiteVer).setVisibility(View.GONE);
        }

        setButtonsOnClickListeners();
        setLablesOnClickListeners();
        // Must run before initUseOnlineAccount, because that method calls onCheckedChanged at
        // once, and onCheckedChanged uses llLiteVer and llPaidVer.
        findViewsById();
        initUseOnlineAccount();
        // Text is restored before the watchers are added, so filling the fields does not write
        // each value back to preferences.
        restoreEditTextText();
        addTextChangedListeners();
        initSalutation();

        // Null when recycleAvatar has cleared it or when no thumbnail has been built yet. In that
        // case imageSelected builds it only if the avatar file exists.
        Bitmap avatar = app.getAvatar();
        if(avatar != null)
        {
            ivAvatar.setImageBitmap(avatar);
        }
        else
        {
            // Recycled when an earlier screen finished: made again from the file.
            imageSelected();
        }

        return view;
    }

    /**
     * Every button sends its clicks to onClick, which tells them apart by id.
     */
    private void setButtonsOnClickListeners()
    {
        view.findViewById(R.id.btnSaveSettings).setOnClickListener(this);
        view.findViewById(R.id.btnSelectImage).setOnClickListener(this);
        view.findViewById(R.id.btnSupport).setOnClickListener(this);
        view.findViewById(R.id.btnTopEffektiv).setOnClickListener(this);
        view.findViewById(R.id.btnitalkOnline).setOnClickListener(this);
    }

    /**
     * Each row label sends its click to onClick, which passes it to the row's control: it toggles
     * the checkbox, opens the spinner, or shows the keyboard for the field.
     */
    private void setLablesOnClickListeners()
    {
        view.findViewById(R.id.rlUseOnlineAccount).setOnClickListener(this);
        view.findViewById(R.id.rlUsername).setOnClickListener(this);
        view.findViewById(R.id.rlPassword).setOnClickListener(this);
        view.findViewById(R.id.rlSalutation).setOnClickListener(this);
        view.findViewById(R.id.rlName).setOnClickListener(this);
        view.findViewById(R.id.rlEmail).setOnClickListener(this);
    }

    private void findViewsById()
    {
        etUsername = (EditText) view.findViewById(R.id.etUsername);
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etName = (EditText) view.findViewById(R.id.etName);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        llPaidVer = view.findViewById(R.id.llPaidVer);
        llLiteVer = view.findViewById(R.id.llLiteVer);
    }

    /**
     * A key that was never stored gives an empty field. etPassword gets no watcher below, so this
     * class never writes its contents back under "password".
     */
    private void restoreEditTextText()
    {
        etUsername.setText(app.getPrefs().getString("username", ""));
        etPassword.setText(app.getPrefs().getString("password", ""));
        etName.setText(app.getPrefs().getString("name", ""));
        etEmail.setText(app.getPrefs().getString("email", ""));
    }

    private void addTextChangedListeners()
    {
        // Each watcher stores its field's full text under the key it is given, after every change.
        etUsername.addTextChangedListener(new MyTextWatcher("username"));
        etName.addTextChangedListener(new MyTextWatcher("name"));
        etEmail.addTextChangedListener(new MyTextWatcher("email"));
    }

    /**
     * The listener is attached before setChecked, so a stored true goes through onCheckedChanged.
     * The explicit call afterwards covers a stored false: the box starts unchecked, so
     * setChecked(false) fires no change event and would otherwise leave the sections as set in
     * onCreateView.
     */
    private void initUseOnlineAccount()
    {
        chkUseOnlineAccount = (CheckBox) view.findViewById(R.id.chkUseOnlineAccount);
        chkUseOnlineAccount.setOnCheckedChangeListener(this);
        chkUseOnlineAccount.setChecked(app.getPrefs().getBoolean("use_online_account", false));
        onCheckedChanged(chkUseOnlineAccount, chkUseOnlineAccount.isChecked());
    }

    /**
     * The stored value is the position in the salutations array, default 0. The listener is
     * attached only after that selection has been restored.
     */
    private void initSalutation()
    {
        sSalutation = (Spinner) view.findViewById(R.id.sSalutation);
        sSalutation.setAdapter(new SalutationAdapter(getActivity(),
                getResources().getStringArray(R.array.salutations)));
        sSalutation.setSelection(app.getPrefs().getInt("salutation", 0));
        sSalutation.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rlUseOnlineAccount:
                // Toggling fires onCheckedChanged, which saves the new state and swaps the visible
                // section.
                chkUseOnlineAccount.setChecked(!chkUseOnlineAccount.isChecked());
                break;

            case R.id.rlUsername:
                app.showKeyboard(etUsername);
                break;

            case R.id.rlPassword:
                app.showKeyboard(etPassword);
                break;

            case R.id.rlSalutation:
                // performClick opens the spinner's selection list as if the spinner itself were
                // tapped.
                sSalutation.performClick();
                break;

            case R.id.rlName:
                app.showKeyboard(etName);
                break;

            case R.id.rlEmail:
                app.showKeyboard(etEmail);
                break;

            case R.id.btnSelectImage:
                listener.onSelectImageClick();
                break;

            case R.id.btnSaveSettings:
                saveSettings();
                break;

            case R.id.btnSupport:
                openBrowser("http://www.vendor.example/categories/support");
                break;

            case R.id.btnTopEffektiv:
                openBrowser("www.vendor.example");
                break;

            case R.id.btnitalkOnline:
                openBrowser("www.app.example");
                break;

            default:
                break;
        }
    }

    /**
     * The paid path is taken only when the box is ticked and the build is not lite. It needs a
     * username that passes isValidEmail and a non-empty password. Every other case, including a
     * ticked box in a lite build, goes to the lite check.
     */
    private void saveSettings()
    {
        if(chkUseOnlineAccount.isChecked() && !app.isLite())
        {
            if(!iTalk24App.isValidEmail(etUsername.getText()) || etPassword.getText().toString()
                    .equalsIgnoreCase(""))
            {
                iTalk24App.showIncompleteDataDialog(getActivity());
            }
            else
            {
                savePaid();
            }
        }
        else
        {
            if(!isLiteDataComplete())
            {
                iTalk24App.showIncompleteDataDialog(getActivity());
            }
            else
            {
                saveLite();
            }
        }
    }

    /**
     * All three must hold: name not empty, email not empty, and email accepted by isValidEmail.
     */
    private boolean isLiteDataComplete()
    {
        return !etName.getText().toString().equalsIgnoreCase("") &&
                !etEmail.getText().toString().equalsIgnoreCase("") &&
                iTalk24App.isValidEmail(etEmail.getText());
    }

    // Runs again after every request; dataSaving tells whether the save request was already sent.
    private void savePaid()
    {
        // Connectivity is checked on every call, including re-entries from callbacks. If the
        // connection drops between stages, the chain ends here with the dialog dismissed and an
        // alert shown.
        if (!app.isConnectingToInternet())
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            iTalk24App.showAlert(getActivity(),
                    R.string.no_internet_title,
                    R.string.no_internet_message);
        }
        else
        {
            // Calling show on a dialog that is already showing during a re-entry keeps it visible
            // without creating a second one.
            if (progressDialog == null)
            {
                progressDialog = ProgressDialog.show(getActivity(), null,
                        getResources().getString(R.string.saving_user_data),
                        true);
            }
            else
            {
                progressDialog.show();
            }
            // Worked chain for an unregistered device: call 1 sends register. Its post-callback
            // sees the device is registered and makes call 2, which sends the save and sets
            // dataSaving to true. That post-callback makes call 3, which sees true, downloads
            // templates, resets the flag and dismisses the dialog.
            if (!app.isDeviceRegistered())
            {
                // A new udid is generated for this request. Whether registration worked is judged
                // afterwards by isDeviceRegistered, after app.onRegister has processed the
                // response, not by reading the JSON here.
                final String udid = app.generateUdid();
                QueryFactory.register(
                        new Callback()
                        {
                            @Override
                            public void afterApi(JSONObject jsonObject)
                            {
                                app.onRegister(jsonObject);
                            }
                        },
                        new PostApiCallback()
                        {
                            @Override
                            public void afterAfterApi()
                            {
                                // If registration worked, the method calls itself again and now
                                // takes the registered branch. If not, the chain stops in
                                // registerFailed.
                                if (app.isDeviceRegistered())
                                {
                                    savePaid();
                                }
                                else
                                {
                                    registerFailed();
                                }
                            }
                        }, udid
                );
            }
            else
            {
                if (!dataSaving)
                {
                    QueryFactory.savePaidUserData(
                            new Callback()
                            {
                                @Override
                                public void afterApi(JSONObject jsonObject)
                                {
                                    // A null response shows no alert from this callback. The
                                    // post-callback below still decides the next stage.
                                    if (jsonObject != null)
                                    {
                                        try
                                        {
                                            Log.d(TAG, jsonObject.toString());
                                            // Success needs both code 200 and a message equal to
                                            // "Ok" in any letter case. Any other combination
                                            // counts as a failed save.
                                            if (jsonObject.getInt("code") == 200 &&
                                                    jsonObject.getString("message").equalsIgnoreCase("Ok"))
                                            {
                                                iTalk24App.showAlert(getActivity(),
                                                        R.string.data_saved_title,
                                                        R.string.data_saved_message);
                                                // The username and password are read from the fields
                                                // when the response arrives, not when the request
                                                // was sent. Only the result of Utils.cryptPassword
                                                // is stored. commit writes synchronously.
                                                app.getPrefs().edit()
                                                        .putBoolean("connected", true)
                                                        .putBoolean("authorized", true)
                                                        .putString("usernameUseAcc", etUsername.getText().toString())
                                                        .putString("cryptedpass", Utils.cryptPassword(etPassword.getText().toString()))
                                                        .commit();
                                            }
                                            else
                                            {
                                                // getInt or getString throws JSONException when a
                                                // key is missing, which leads to the catch below and
                                                // the same failure alert.
                                                Log.e(TAG, String.format("Code: %d", jsonObject.getInt("code")));
                                                Log.e(TAG, String.format("Message: %s", jsonObject.getString("message")));
                                                iTalk24App.showAlert(getActivity(), R.string.incorrect_data_saved_title,
                                                        R.string.incorrect_data_saved_message);
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            Log.e(TAG, "invalid save paid user data json", e);
                                            iTalk24App.showAlert(getActivity(), R.string.incorrect_data_saved_title,
                                                    R.string.incorrect_data_saved_message);
                                        }
                                    }
                                }
                            },
                            new PostApiCallback()
                            {
                                @Override
                                public void afterAfterApi()
                                {
                                    // This re-entry reaches the final branch because dataSaving is
                                    // set to true just after the request is issued.
                                    savePaid();
                                }
                            },
                            app.getUdid(), etUsername.getText().toString(),
                            etPassword.getText().toString()
                    );
                    // Set after the request is issued so the post-callback's call finishes the
                    // save instead of sending again.
                    dataSaving = true;
                }
                else
                {
                    // Runs on the final stage whether the server accepted the data or not. The
                    // flag is reset so the next press of save starts a new request.
                    app.downloadTemplates(null);
                    dataSaving = false;
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Public, and it checks the lite form again on every call because it is re-entered from
     * callbacks. If the form is incomplete, the method does nothing, with no alert and no dialog
     * change.
     */
    public void saveLite()
    {
        if(isLiteDataComplete())
        {
            if (!app.isConnectingToInternet())
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                iTalk24App.showAlert(getActivity(),
                        R.string.no_internet_title,
                        R.string.no_internet_message);
            }
            else
            {
                if (progressDialog == null)
                {
                    progressDialog = ProgressDialog.show(getActivity(), null,
                            getResources().getString(R.string.saving_user_data),
                            true);
                }
                else
                {
                    progressDialog.show();
                }
                // Same stages as savePaid. Registration re-enters saveLite, and the final stage
                // resets the flag and closes the dialog without downloading templates.
                if (!app.isDeviceRegistered())
                {
                    final String udid = app.generateUdid();
                    QueryFactory.register(
                            new Callback()
                            {
                                @Override
                                public void afterApi(JSONObject jsonObject)
                                {
                                    app.onRegister(jsonObject);
                                }
                            },
                            new PostApiCallback()
                            {
                                @Override
                                public void afterAfterApi()
                                {
                                    if (app.isDeviceRegistered())
                                    {
                                        saveLite();
                                    }
                                    else
                                    {
                                        registerFailed();
                                    }
                                }
                            }, udid
                    );
                }
                else
                {
                    if (!dataSaving)
                    {
                        final String email;
                        final String name;
                        // If either field is empty, both values are sent as empty strings; they
                        // are never sent one without the other.
                        boolean hasBothLiteField =
                                !etEmail.getText().toString().equalsIgnoreCase("") &&
                                        !etName.getText().toString().equalsIgnoreCase("");
                        email = hasBothLiteField ? etEmail.getText().toString() : "";
                        name = hasBothLiteField ? etName.getText().toString() : "";
                        // The avatar file is attached only if it exists on disk; otherwise the
                        // overload without a file is used.
                        if (app.getAvatarFile().exists())
                        {
                            QueryFactory.saveLiteUserData(
                                    new Callback()
                                    {
                                        @Override
                                        public void afterApi(JSONObject jsonObject)
                                        {
                                            if (jsonObject != null)
                                            {
                                                try
                                                {
                                                    Log.d(TAG, jsonObject.toString());
                                                    if (jsonObject.getInt("code") == 200 &&
                                                            jsonObject.getString("message").equalsIgnoreCase("Ok"))
                                                    {
                                                        // "sended_lite_email" holds the last email the
                                                        // server accepted. A repeat of that address, in any
                                                        // letter case, gets the plain saved message. A new
                                                        // address, or the first save when the stored value
                                                        // is null (equalsIgnoreCase(null) is false), is
                                                        // stored and gets the lite saved message.
                                                        if(email.equalsIgnoreCase(app.getPrefs().getString("sended_lite_email", null)))
                                                        {
                                                            iTalk24App.showAlert(getActivity(),
                                                                    R.string.data_saved_title,
                                                                    R.string.data_saved_message);
                                                        }
                                                        else
                                                        {
                                                            // Stored only after a confirmed success, so a failed
                                                            // save does not count as having sent the address.
                                                            app.getPrefs().edit().putString("sended_lite_email", email).commit();
                                                            iTalk24App.showAlert(getActivity(),
                                                                    R.string.lite_data_saved_title,
                                                                    R.string.lite_data_saved_message);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        Log.e(TAG, String.format("Code: %d", jsonObject.getInt("code")));
                                                        Log.e(TAG, String.format("Message: %s", jsonObject.getString("message")));
                                                        iTalk24App.showAlert(getActivity(), R.string.incorrect_data_saved_title,
                                                                R.string.incorrect_data_saved_message);
                                                    }
                                                }
                                                catch (JSONException e)
                                                {
                                                    Log.e(TAG, "invalid save lite user data json", e);
                                                    iTalk24App.showAlert(getActivity(), R.string.incorrect_data_saved_title,
                                                            R.string.incorrect_data_saved_message);
                                                }
                                            }
                                        }
                                    },
                                    new PostApiCallback()
                                    {
                                        @Override
                                        public void afterAfterApi()
                                        {
                                            saveLite();
                                        }
                                    },
                                    app.getUdid(), email, name, app.getAvatarFile()
                            );
                        }
                        else
                        {
                            // Handles the response exactly like the branch above; the only
                            // difference is that no file is sent.
                            QueryFactory.saveLiteUserData(
                                    new Callback()
                                    {
                                        @Override
                                        public void afterApi(JSONObject jsonObject)
                                        {
                                            if (jsonObject != null)
                                            {
                                                try
                                                {
                                                    Log.d(TAG, jsonObject.toString());
                                                    if (jsonObject.getInt("code") == 200 &&
                                                            jsonObject.getString("message").equalsIgnoreCase("Ok"))
                                                    {
                                                        if(email.equalsIgnoreCase(app.getPrefs().getString("sended_lite_email", null)))
                                                        {
                                                            iTalk24App.showAlert(getActivity(),
                                                                    R.string.data_saved_title,
                                                                    R.string.data_saved_message);
                                                        }
                                                        else
                                                        {
                                                            app.getPrefs().edit().putString("sended_lite_email", email).commit();
                                                            iTalk24App.showAlert(getActivity(),
                                                                    R.string.lite_data_saved_title,
                                                                    R.string.lite_data_saved_message);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        Log.e(TAG, String.format("Code: %d", jsonObject.getInt("code")));
                                                        Log.e(TAG, String.format("Message: %s", jsonObject.getString("message")));
                                                        iTalk24App.showAlert(getActivity(), R.string.incorrect_data_saved_title,
                                                                R.string.incorrect_data_saved_message);
                                                    }
                                                }
                                                catch (JSONException e)
                                                {
                                                    Log.e(TAG, "invalid save lite user data json", e);
                                                    iTalk24App.showAlert(getActivity(), R.string.incorrect_data_saved_title,
                                                            R.string.incorrect_data_saved_message);
                                                }
                                            }
                                        }
                                    },
                                    new PostApiCallback()
                                    {
                                        @Override
                                        public void afterAfterApi()
                                        {
                                            saveLite();
                                        }
                                    },
                                    app.getUdid(), email, name
                            );
                        }
                        // Set for both branches, so the next call, from either post-callback, is
                        // the finishing stage.
                        dataSaving = true;
                    }
                    else
                    {
                        // On the final lite stage the flag is reset and the dialog closed, with no
                        // further request.
                        dataSaving = false;
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed registration ends the save: the dialog closes and the user is told.
     */
    private void registerFailed()
    {
        // progressDialog is not null here, because both save methods show it before they issue any
        // register request.
        progressDialog.dismiss();
        iTalk24App.showAlert(getActivity(), R.string.incorrect_data_saved_title,
                R.string.incorrect_data_saved_message);
    }

    private void openBrowser(String url)
    {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
        {
            url = "http://" + url;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Only chkUseOnlineAccount has this class as its checked-change listener, so only that id
        // needs handling.
        switch (buttonView.getId())
        {
            case R.id.chkUseOnlineAccount:
                // Saved at once, so the choice survives even without pressing save. Ticked shows
                // the paid section and hides the lite one; unticked does the reverse.
                app.getPrefs().edit().putBoolean("use_online_account", isChecked).commit();
                llLiteVer.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                llPaidVer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Stores the index, not the text, so stored values map correctly only while the
        // salutations array keeps its order.
        app.getPrefs().edit().putInt("salutation", position).commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // If the spinner reports no selection, it is set back to the stored position, or to 0 if
        // none was stored.
        sSalutation.setSelection(app.getPrefs().getInt("salutation", 0));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The avatar is recycled only when the activity is finishing. On other pauses the bitmap
        // stays on the application so the next onCreateView can reuse it.
        if(getActivity().isFinishing())
        {
            recycleAvatar();
        }
    }

    /**
     * Releases every reference to the avatar: the background drawable's callback, the bitmap held
     * by the application (recycled and set to null), the view's drawing cache, and the image
     * itself. ivAvatar is looked up from the inflated view if it has not been assigned yet.
     */
    private void recycleAvatar()
    {
        if(ivAvatar == null)
        {
            ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        }
        Drawable d = ivAvatar.getBackground();
        if (d != null)
        {
            d.setCallback(null);
        }
        Bitmap bmp = app.getAvatar();
        if (bmp != null)
        {
            bmp.recycle();
            app.setAvatar(null);
        }
        bmp = ivAvatar.getDrawingCache();
        if (bmp != null)
        {
            bmp.recycle();
        }
        // Clearing the image means the view no longer draws the bitmap that was just recycled;
        // drawing a recycled bitmap throws.
        ivAvatar.setImageBitmap(null);
    }

    /**
     * Does nothing if the avatar file does not exist. Otherwise the old bitmap is released first,
     * then the file is decoded in full and cut down to a 48 by 48 thumbnail.
     * ThumbnailUtils.extractThumbnail crops the image to the target aspect ratio and scales it.
     */
    public void imageSelected()
    {
        File avatarFile = app.getAvatarFile();
        if(avatarFile.exists())
        {
            recycleAvatar();
            app.setAvatar(ThumbnailUtils.extractThumbnail(
                        BitmapFactory.decodeFile(avatarFile.getAbsolutePath()),
                        48,
                        48
                    ));
            ivAvatar.setImageBitmap(app.getAvatar());
        }
    }

    public interface SelectImageListener
    {
        void onSelectImageClick();
    }

    /**
     * Writes the whole current text under its preference key after every change, which means one
     * commit for each keystroke.
     */
    private class MyTextWatcher implements TextWatcher
    {
        private String prefsName;

        private MyTextWatcher(String prefsName)
        {
            this.prefsName = prefsName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            app.getPrefs().edit().putString(prefsName, s.toString()).commit();
        }
    }
}
