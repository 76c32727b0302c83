/*
 * Tests SendActivity and SendByWhatsappActivity. Each test stores a take and points the app at
 * StubServer, and open() builds the send screen for that take. The tests cover options kept in
 * prefs, and the get-link chain that gives the take a recId and a hash, stores a message row and
 * copies the link. They also cover failures without a network or server, and sharing through each
 * installed app. install() registers packages with the shadow package manager, so the matching
 * share buttons appear only after a fresh open().
 */
package dratebex.app.ui.activity;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import dratebex.app.Phone;
import dratebex.app.R;
import dratebex.app.StubServer;
import dratebex.app.database.model.Message;
import dratebex.app.database.model.Take;
import dratebex.app.iTalk24App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {
    private iTalk24App app;
    private SendActivity activity;

    /**
     * Runs before every test, so each starts with one take whose recId is still 0, as the
     * no-network test checks.
     */
    @Before
    public void recordATake() throws Exception {
        app = (iTalk24App) RuntimeEnvironment.getApplication();
        StubServer.pointAppAt(app);
        Phone.take(app, "take.3gp", 100, 1000);
    }

    private void open() {
        // Notes are passed as an empty string; one test types its own notes into the screen
        // instead.
        Intent intent = new Intent(app, SendActivity.class).putExtra("filename", "take.3gp").putExtra("notes", "");
        activity = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns null while no alert has been shown, which the waiting loops below test for.
     */
    private String latestAlert() {
        return Phone.latestAlert();
    }

    /**
     * Builds the link from the hash the take holds now, so it is meaningful only after a send
     * chain stored one.
     */
    private String link() {
        return "https://messages.example/web/" + app.getDataSource().takeDAO.getTakeByFilename("take.3gp").getMessageHash();
    }

    @Test
    public void theOptionsAreKeptAndReadConfirmationNeedsSavedLiteData() {
        open();
        CheckBox readConfirm = activity.findViewById(R.id.chkReadConfirm);
        // Without saved lite data the read-confirmation row refuses the click: the box stays
        // unchecked and the connect alert is shown.
        click(R.id.trReadConfirm);
        assertFalse(readConfirm.isChecked());
        assertEquals(activity.getString(R.string.connetct_4_read_confirm), latestAlert());
        // Hide-date needs no condition and writes its pref at once.
        click(R.id.trHideDate);
        assertTrue(app.getPrefs().getBoolean("hide_date", false));

        // Once a lite email is saved, the same click is accepted and stored.
        app.getPrefs().edit().putString("sended_lite_email", "ann@example.com").commit();
        click(R.id.trReadConfirm);
        assertTrue(app.getPrefs().getBoolean("read_confirmation", false));

        // A fresh screen reads both options back from prefs. With no templates stored, the
        // no-templates text replaces the templates block.
        open();
        assertTrue(((CheckBox) activity.findViewById(R.id.chkReadConfirm)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.chkHideDate)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoTemplates).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlTemplates).getVisibility());
    }

    @Test
    public void getLinkRegistersUploadsAndCopiesTheLink() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.etNotes)).setText("listen");
        click(R.id.btnGetLinkSA);
        // The message row is stored at the end of the chain, so once it exists the take's recId,
        // sent flag, hash and the clipboard can all be checked.
        StubServer.idleUntil(() -> !app.getDataSource().messageDAO.getAllMessages().isEmpty());

        Take take = app.getDataSource().takeDAO.getTakeByFilename("take.3gp");
        assertTrue(take.getRecId() > 0);
        assertTrue(take.isSended());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link copied to the clipboard is built from the hash the chain stored on the take.
        assertEquals(link(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Message message = app.getDataSource().messageDAO.getAllMessages().get(0);
        assertEquals(take.getMessageHash(), message.getMessageHash());
        assertEquals("listen", message.getNotes());
        assertEquals(activity.getString(R.string.link_copied_message), latestAlert());
    }

    @Test
    public void withoutANetworkNothingIsSentAndTheUserIsTold() {
        // With no active network the chain stops before any request: the take keeps recId 0 and
        // the no-internet alert is shown.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        click(R.id.btnGetLinkSA);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_internet_message), latestAlert());
        assertEquals(0, app.getDataSource().takeDAO.getTakeByFilename("take.3gp").getRecId());
    }

    @Test
    public void aFailedStepOfTheLinkChainSharesNothingAndTellsTheUser() throws Exception {
        // With the app pointed at nothing, the first request fails and the same no-internet alert
        // is expected.
        StubServer.pointAppAtNothing(app);
        open();
        click(R.id.btnGetLinkSA);
        StubServer.idleUntil(() -> latestAlert() != null);
        assertEquals(activity.getString(R.string.no_internet_message), latestAlert());

        StubServer.pointAppAt(app);
        Take take = app.getDataSource().takeDAO.getTakeByFilename("take.3gp");
        // The second round reaches StubServer, but with a recId of 999 already on the take.
        app.getDataSource().takeDAO.updateRecId(take.get_id(), 999);
        // Clears earlier dialogs so the wait below sees only the alert from the second click.
        ShadowDialog.reset();
        click(R.id.btnGetLinkSA);
        StubServer.idleUntil(() -> latestAlert() != null);
        assertEquals(activity.getString(R.string.no_internet_message), latestAlert());
        // Neither failed round may leave a message row behind.
        assertTrue(app.getDataSource().messageDAO.getAllMessages().isEmpty());
    }

    /**
     * Registers an activity for the package with a launcher filter and a share filter for the
     * given action and MIME type. A bad MIME type is rethrown unchecked so callers need no catch.
     */
    private static void install(ShadowPackageManager packageManager, String packageName, String action, String type) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
        IntentFilter share = new IntentFilter(action);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            share.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        packageManager.addIntentFilterForActivity(component, share);
    }

    private Intent share(int button) throws Exception {
        // Final because the lambda below reads it; a share counts as done once one more message
        // row exists than before the click.
        final int before = app.getDataSource().messageDAO.getAllMessages().size();
        click(R.id.btnSendMsgSA);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSendMessageVia).getVisibility());
        click(button);
        StubServer.idleUntil(() -> app.getDataSource().messageDAO.getAllMessages().size() > before);
        // The send-via panel closes after a share, so each call can open it again.
        assertEquals(View.GONE, activity.findViewById(R.id.llSendMessageVia).getVisibility());
        // The intent the share started, as recorded by the shadow instead of launching anything.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachInstalledAppSharesTheLinkAndKeepsAMessageRow() throws Exception {
        open();
        // No share button is shown while none of the target packages is installed.
        for (int button : new int[] {R.id.btnEmailSMP, R.id.btnGMailSMP, R.id.btnSmsSMP, R.id.btnWhatsappSMP, R.id.btnThreemaSMP})
            assertEquals(View.GONE, activity.findViewById(button).getVisibility());

        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        install(packageManager, "mail.app", Intent.ACTION_SEND, "message/rfc822");
        install(packageManager, "com.google.android.gm", Intent.ACTION_SEND, "text/plain");
        install(packageManager, "sms.app", Intent.ACTION_VIEW, "vnd.android-dir/mms-sms");
        install(packageManager, "com.whatsapp", Intent.ACTION_SEND, "text/plain");
        install(packageManager, "ch.threema.app", Intent.ACTION_SEND, "text/plain");
        // Reopened so the new screen looks for the installed packages again and shows their
        // buttons.
        open();

        // The e-mail share wraps an rfc822 send intent in a chooser, so the link sits in the inner
        // intent's EXTRA_TEXT.
        Intent mail = share(R.id.btnEmailSMP);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent mailTarget = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mailTarget.getType());
        assertEquals(link(), mailTarget.getStringExtra(Intent.EXTRA_TEXT));

        Intent gmail = share(R.id.btnGMailSMP);
        assertEquals("com.google.android.gm", gmail.getPackage());
        assertEquals(link(), gmail.getStringExtra(Intent.EXTRA_TEXT));

        // The SMS share puts the link in the sms_body extra, not EXTRA_TEXT.
        Intent sms = share(R.id.btnSmsSMP);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(link(), sms.getStringExtra("sms_body"));

        // This share goes first to SendByWhatsappActivity in the app, not straight to the package.
        Intent whatsapp = share(R.id.btnWhatsappSMP);
        assertEquals(SendByWhatsappActivity.class.getName(), whatsapp.getComponent().getClassName());
        assertEquals(link(), whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        Intent threema = share(R.id.btnThreemaSMP);
        assertEquals("ch.threema.app", threema.getPackage());
        assertEquals(link(), threema.getStringExtra(Intent.EXTRA_TEXT));

        List<Message> messages = app.getDataSource().messageDAO.getAllMessages();
        // Every share stored its own row, all carrying the take's hash, and the set of app labels
        // shows each button stored a different one.
        assertEquals(5, messages.size());
        java.util.Set<String> apps = new java.util.HashSet<String>();
        for (Message message : messages) {
            apps.add(message.getApp());
            assertEquals(link(), "https://messages.example/web/" + message.getMessageHash());
        }
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("E-mail", "Gmail", "SMS", "WhatsApp", "Threema")), apps);
    }

    @Test
    public void theWhatsAppScreenPutsTheTypedTextBeforeTheLink() {
        // Builds SendByWhatsappActivity directly with a link as its text.
        Intent intent = new Intent(app, SendByWhatsappActivity.class).putExtra(Intent.EXTRA_TEXT, "https://messages.example/web/abc");
        SendByWhatsappActivity screen = Robolectric.buildActivity(SendByWhatsappActivity.class, intent).setup().get();
        EditText text = screen.findViewById(R.id.etSend2Whatsapp);
        // The field starts as a space and the link. The insert below at the selection start puts
        // the typed words before the space, giving the joined text.
        assertEquals(" https://messages.example/web/abc", text.getText().toString());
        text.getText().insert(text.getSelectionStart(), "Listen:");
        screen.findViewById(R.id.btnSendByWhatsapp).performClick();

        Intent whatsapp = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("Listen: https://messages.example/web/abc", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        // A RESULT_OK from the started send finishes the screen.
        shadowOf(screen).receiveResult(whatsapp, android.app.Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }
}
