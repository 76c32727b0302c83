/*
 * Tests SendMessageActivity as reached from SendActivity. The @Before stores a take and builds the
 * send screen. openFromTheSendScreen types notes there, clicks the button that leads to this
 * screen, and builds SendMessageActivity from the exact intent the send screen started. The tests
 * cover recipient checks and the send chain with its stored message row, reuse of an upload the
 * link chain made, a failure at each step, and filling fields from the address book and the date
 * and time picker.
 */
package dratebex.app.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import dratebex.app.Phone;
import dratebex.app.R;
import dratebex.app.StubServer;
import dratebex.app.database.model.Message;
import dratebex.app.database.model.Take;
import dratebex.app.iTalk24App;
import dratebex.app.ui.fragment.NewMessageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
    private iTalk24App app;
    private SendActivity sendActivity;
    private SendMessageActivity activity;

    @Before
    public void recordATake() throws Exception {
        app = (iTalk24App) RuntimeEnvironment.getApplication();
        StubServer.pointAppAt(app);
        Phone.take(app, "take.3gp", 100, 1000);
        Intent intent = new Intent(app, SendActivity.class).putExtra("filename", "take.3gp").putExtra("notes", "");
        sendActivity = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
    }

    private void openFromTheSendScreen() {
        ((EditText) sendActivity.findViewById(R.id.etNotes)).setText("hello");
        // The notes typed above travel in the started intent and end up in the stored message row.
        sendActivity.findViewById(R.id.btniTalk24SMP).performClick();
        Intent intent = shadowOf(sendActivity).getNextStartedActivity();
        activity = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Take take() {
        return app.getDataSource().takeDAO.getTakeByFilename("take.3gp");
    }

    @Test
    public void sendChecksTheRecipientThenRegistersUploadsSendsAndKeepsAMessageRow() throws Exception {
        openFromTheSendScreen();
        // An address that is not valid stops the send with the missing-data alert before any
        // request is made.
        type(R.id.etEmailSM, "not an address");
        type(R.id.etNameSM, "Ann");
        activity.findViewById(R.id.btnSendSM).performClick();
        assertEquals(activity.getString(R.string.missing_data_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(R.id.etEmailSM, "ann@example.com");
        activity.findViewById(R.id.btnSendSM).performClick();
        // The message row is stored last, so its presence means registration, upload and send have
        // all finished.
        StubServer.idleUntil(() -> !app.getDataSource().messageDAO.getAllMessages().isEmpty());

        assertTrue(take().getRecId() > 0);
        assertTrue(take().isSended());
        Message message = app.getDataSource().messageDAO.getAllMessages().get(0);
        assertEquals("Ann", message.getName());
        assertEquals("ann@example.com", message.getEmail());
        assertEquals("hello", message.getNotes());
        assertEquals(take().getMessageHash(), message.getMessageHash());
        ShadowAlertDialog sent = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.msg_sent_message), sent.getMessage().toString());
        // Confirming the success alert finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTakeThatTheLinkChainUploadedIsSentWithoutASecondUpload() throws Exception {
        // The link chain runs first, so the take already has a recId when the message screen
        // sends.
        sendActivity.findViewById(R.id.btnGetLinkSA).performClick();
        StubServer.idleUntil(() -> !app.getDataSource().messageDAO.getAllMessages().isEmpty());
        long recId = take().getRecId();
        assertTrue(recId > 0);

        openFromTheSendScreen();
        type(R.id.etEmailSM, "ann@example.com");
        type(R.id.etNameSM, "Ann");
        activity.findViewById(R.id.btnSendSM).performClick();
        StubServer.idleUntil(() -> app.getDataSource().messageDAO.getAllMessages().size() == 2);
        // An unchanged recId shows the send reused the earlier upload instead of uploading again.
        assertEquals(recId, take().getRecId());
    }

    private void sendAndExpectTheFailureAlert() throws Exception {
        // Clears earlier dialogs so latestAlert sees only the alert from this attempt.
        ShadowDialog.reset();
        type(R.id.etEmailSM, "ann@example.com");
        type(R.id.etNameSM, "Ann");
        activity.findViewById(R.id.btnSendSM).performClick();
        StubServer.idleUntil(() -> Phone.latestAlert() != null);
        assertEquals(activity.getString(R.string.no_internet_message), Phone.latestAlert());
    }

    @Test
    public void aFailedRegistrationUploadOrSendEndsWithAnAlertAndKeepsNoMessage() throws Exception {
        // The first attempt fails because the app reaches no server at all.
        StubServer.pointAppAtNothing(app);
        openFromTheSendScreen();
        sendAndExpectTheFailureAlert();

        StubServer.pointAppAt(app);
        File file = new File(NewMessageFragment.convertRelativeToAbsoluteFilename("take.3gp"));
        // The server is back, but the recording file is gone. The assertion also proves the file
        // existed.
        assertTrue(file.delete());
        sendAndExpectTheFailureAlert();

        // The third attempt gives the take a recId of 999 and uses a fresh message screen.
        app.getDataSource().takeDAO.updateRecId(take().get_id(), 999);
        openFromTheSendScreen();
        sendAndExpectTheFailureAlert();
        // None of the three failed attempts may leave a message row.
        assertTrue(app.getDataSource().messageDAO.getAllMessages().isEmpty());
    }

    @Test
    public void theAddressBookAndTheTimePickerFillTheFields() {
        openFromTheSendScreen();
        activity.findViewById(R.id.rlAddresBook).performClick();
        // The address book opens SelectEmailActivity for a result, whose name and email extras
        // fill the two fields.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectEmailActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("name", "Bob").putExtra("email", "bob@example.com"));
        assertEquals("Bob", ((EditText) activity.findViewById(R.id.etNameSM)).getText().toString());
        assertEquals("bob@example.com", ((EditText) activity.findViewById(R.id.etEmailSM)).getText().toString());

        activity.findViewById(R.id.rlSendTime).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2030, 2, 4);
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setCurrentHour(9);
        time.setCurrentMinute(5);
        picker.findViewById(R.id.btnSet).performClick();
        assertEquals("04.03.2030 09:05", ((TextView) activity.findViewById(R.id.tvSendTime)).getText().toString());
    }
}
