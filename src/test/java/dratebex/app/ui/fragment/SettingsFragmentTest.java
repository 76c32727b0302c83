/*
 * Opens the settings screen of MainActivity, with the app first handed to StubServer.pointAppAt.
 * It then drives the lite user form, the link buttons and the paid account save. The results are
 * checked through Phone.latestAlert, the app's preferences, its templates and the dialogs shown.
 * The click helper idles the main looper after each click, so transactions and posted UI work are
 * applied before any assertion. Outcomes that depend on replies are awaited through
 * StubServer.idleUntil with a condition. The paid save is reached by reflection because the app
 * runs as lite.
 */
package dratebex.app.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import dratebex.app.Phone;
import dratebex.app.R;
import dratebex.app.StubServer;
import dratebex.app.api.Utils;
import dratebex.app.iTalk24App;
import dratebex.app.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private iTalk24App app;

    @Before
    public void openTheSettings() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (iTalk24App) activity.getApplication();
        // This runs before the settings screen opens, so every call the screen makes already
        // follows it.
        StubServer.pointAppAt(app);
        // Opens the settings fragment; savePaid later finds it under the tag "Settings".
        click(R.id.btnSettingsFBM);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text is only set here; nothing is sent until save is clicked.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String latestAlert() {
        return Phone.latestAlert();
    }

    @Test
    public void theLiteDataIsKeptAsTypedCheckedAndSent() throws Exception {
        type(R.id.etName, "Ann");
        // The address has no domain, so the first save must end in the missing-data alert rather
        // than any request.
        type(R.id.etEmail, "ann@");
        ((Spinner) activity.findViewById(R.id.sSalutation)).setSelection(1);
        // Idling lets the spinner's selection reach its listeners before save reads it.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btnSaveSettings);
        assertEquals(activity.getString(R.string.missing_data_message), latestAlert());

        type(R.id.etEmail, "ann@example.com");
        click(R.id.btnSaveSettings);
        // Saving succeeds only once the sent address is stored under sended_lite_email.
        StubServer.idleUntil(() -> "ann@example.com".equals(app.getPrefs().getString("sended_lite_email", null)));
        assertEquals(activity.getString(R.string.lite_data_saved_message), latestAlert());
        // Saving the same data a second time must give the general data-saved alert instead of the
        // lite one.
        click(R.id.btnSaveSettings);
        StubServer.idleUntil(() -> activity.getString(R.string.data_saved_message).equals(latestAlert()));

        // Leaving and reopening the settings proves that the fields come back from storage, not
        // from the live views.
        activity.onBackPressed();
        click(R.id.btnSettingsFBM);
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.etName)).getText().toString());
        assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.etEmail)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.sSalutation)).getSelectedItemPosition());
        // Position 1 must match the second entry of the salutations array.
        assertEquals(activity.getResources().getStringArray(R.array.salutations)[1], ((Spinner) activity.findViewById(R.id.sSalutation)).getSelectedItem());
    }

    @Test
    public void theLinksOpenTheBrowser() {
        click(R.id.btnSupport);
        // Each link button starts a view intent carrying a fixed address.
        assertEquals("http://www.vendor.example/categories/support", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.btnTopEffektiv);
        Intent vendor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertEquals("http://www.vendor.example", vendor.getDataString());
        click(R.id.btnitalkOnline);
        assertEquals("http://www.app.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The paid edition's account save, called from behind the lite check, which stays in force. */
    private void savePaid(String username, String password) throws Exception {
        type(R.id.etUsername, username);
        type(R.id.etPassword, password);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
        // getDeclaredMethod finds the private, parameterless savePaid. setAccessible lets the test
        // call it, and invoke runs it on the test thread; anything it throws comes back wrapped in
        // InvocationTargetException.
        Method savePaid = SettingsFragment.class.getDeclaredMethod("savePaid");
        savePaid.setAccessible(true);
        savePaid.invoke(settings);
    }

    @Test
    public void thePaidAccountSaveSignsInAndDownloadsTheTemplates() throws Exception {
        // This confirms the app is lite, which is why the paid save has to be called by
        // reflection.
        assertTrue(app.isLite());
        savePaid("demo@example.com", "wrong");
        StubServer.idleUntil(() -> latestAlert() != null);
        assertEquals(activity.getString(R.string.incorrect_data_saved_message), latestAlert());
        // A rejected sign-in must leave authorized false.
        assertFalse(app.getPrefs().getBoolean("authorized", false));

        savePaid("demo@example.com", "demo-password");
        // This is checked right after the call, before any reply arrives: the plain password is
        // never stored.
        assertFalse(app.getPrefs().contains("password"));
        StubServer.idleUntil(() -> app.getPrefs().getBoolean("authorized", false) && app.isHaveTemplates());
        assertTrue(app.getPrefs().getBoolean("authorized", false));
        // Only the cryptPassword form of the password is kept, under cryptedpass.
        assertEquals(Utils.cryptPassword("demo-password"), app.getPrefs().getString("cryptedpass", null));
        // Three templates must appear both in memory and in the template table, so the download
        // was also persisted.
        assertEquals(3, app.getTemplates().size());
        assertEquals(3, app.getDataSource().templateDAO.getAllTemplates().size());
    }

    @Test
    public void aFailedRegistrationEndsEitherSaveWithAnAlert() throws Exception {
        // With no server to reach, registration fails, and both save paths must end in the
        // incorrect-data alert.
        StubServer.pointAppAtNothing(app);
        type(R.id.etName, "Ann");
        type(R.id.etEmail, "ann@example.com");
        click(R.id.btnSaveSettings);
        StubServer.idleUntil(() -> latestAlert() != null);
        assertEquals(activity.getString(R.string.incorrect_data_saved_message), latestAlert());
        // The first dialog shown is the progress dialog, and it must be dismissed once the failure
        // is reported.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());

        // Clears Robolectric's record of shown dialogs before the second save; progress still
        // refers to the first one.
        ShadowDialog.reset();
        savePaid("demo@example.com", "demo-password");
        StubServer.idleUntil(() -> latestAlert() != null);
        assertEquals(activity.getString(R.string.incorrect_data_saved_message), latestAlert());
        assertFalse(progress.isShowing());
    }
}
