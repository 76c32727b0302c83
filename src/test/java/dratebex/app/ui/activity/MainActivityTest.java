/*
 * Drives MainActivity through its real lifecycle and views under Robolectric. Each test seeds
 * takes or messages through Phone and the DAOs, builds the activity, clicks buttons and list rows,
 * and then checks visibility, row texts, stored rows and started intents. The helpers share the
 * controller, activity and app fields, so start() must run before click() or row(). The settings
 * tests point the app at StubServer and register MediaStoreProvider for the media store authority.
 * The last two tests build or query the app itself to check where records are kept and how the
 * saved online account is checked at start-up.
 */
package dratebex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dratebex.app.Phone;
import dratebex.app.R;
import dratebex.app.StubServer;
import dratebex.app.api.QueryFactory;
import dratebex.app.api.Utils;
import dratebex.app.database.model.Take;
import dratebex.app.iTalk24App;
import dratebex.app.ui.fragment.NewMessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can drive later lifecycle steps such as pause and restart on the same
     * activity; start() replaces it along with activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private iTalk24App app;

    /**
     * setup() takes the activity through create, start and resume and makes it visible. Calling
     * start() again builds a fresh activity, which the camera and account tests rely on.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Fetched lazily so tests can seed data before any activity exists; the cast succeeds only
     * when the test application is an iTalk24App.
     */
    private iTalk24App app() {
        if (app == null)
            app = (iTalk24App) RuntimeEnvironment.getApplication();
        return app;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the main-looper tasks the click posted, such as fragment transactions or list
        // reloads, so the caller's assertions see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Asks the adapter for a fresh view with no convertView, so the row is bound to that
        // position even when the ListView has not laid rows out; the view is not attached to the
        // list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTheSplashThenTheEditorUnderTheBottomMenu() throws Exception {
        start();
        final View splash = activity.findViewById(R.id.rlSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash hides only after work posted to the main looper has run, so the test waits
        // for it instead of asserting straight away.
        StubServer.idleUntil(() -> splash.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNewMessageFBM).getVisibility());
        // On the phone layout the editor is loaded into fragmentContainer; finding btnRec inside
        // it shows the editor fragment is there.
        assertNotNull(((View) activity.findViewById(R.id.fragmentContainer)).findViewById(R.id.btnRec));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void onATabletTheEditorAndTheTakesStandSideBySide() throws Exception {
        // Seeded before start() so the side menu's takes list loads it on creation.
        Phone.take(app(), "take.3gp", 100, 1000);
        start();
        // The tablet qualifiers on this test are what make isTablet() true and select the
        // side-by-side layout.
        assertTrue(app().isTablet());
        assertNotNull(((View) activity.findViewById(R.id.newMessageFragment)).findViewById(R.id.btnRec));
        assertNotNull(((View) activity.findViewById(R.id.sideMenu)).findViewById(R.id.takesList));
        assertEquals(View.GONE, activity.findViewById(R.id.btnNewMessageFBM).getVisibility());

        // Each toggle click flips the side bar, and the vHideSideBar view only hides it, as the
        // three assertions show.
        View sideBar = activity.findViewById(R.id.llSideBar);
        click(R.id.ibToggleSideBar);
        assertEquals(View.GONE, sideBar.getVisibility());
        click(R.id.ibToggleSideBar);
        assertEquals(View.VISIBLE, sideBar.getVisibility());
        click(R.id.vHideSideBar);
        assertEquals(View.GONE, sideBar.getVisibility());

        // After this click the takes list holds two rows, as the last assertion checks.
        click(R.id.btnRec);
        ListView takesList = activity.findViewById(R.id.takesList);
        // Selecting row 0 loads that take into the editor, which enables its play button.
        takesList.performItemClick(row(R.id.takesList, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((View) activity.findViewById(R.id.newMessageFragment)).findViewById(R.id.btnPlay).isEnabled());
        assertEquals(2, takesList.getAdapter().getCount());
    }

    @Test
    public void theTakesListOpensATakeAndDeletesItInTwoSteps() throws Exception {
        // The duration assertions show the last argument read as milliseconds: 125000 shows as 02
        // min 05 s and 45000 as 45 s.
        Phone.take(app(), "old.3gp", 100, 125000);
        Take sent = Phone.take(app(), "sent.3gp", 200, 45000);
        // A message hash marks this take as sent, so its row hides the not-sent icon while the
        // other row shows it.
        app().getDataSource().takeDAO.updateMessageHash(sent.get_id(), "hash");
        start();
        click(R.id.btnTakesFBM);

        // The take created later comes first in the list, so row 0 is the 45000 one.
        View first = row(R.id.takesList, 0);
        assertEquals("45 s", text(first, R.id.tvDurationLIT));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.ivMessageNotSended).getVisibility());
        View second = row(R.id.takesList, 1);
        assertEquals("02 min 05 s", text(second, R.id.tvDurationLIT));
        assertEquals(View.VISIBLE, second.findViewById(R.id.ivMessageNotSended).getVisibility());

        // Edit mode adds the delete controls, and deleting takes two clicks: the confirm button
        // first reveals the hidden delete button, and only that one removes the take.
        click(R.id.btnEditTAMT);
        View editRow = row(R.id.takesList, 1);
        View deleteButton = editRow.findViewById(R.id.btnDeleteLIT);
        assertEquals(View.GONE, deleteButton.getVisibility());
        editRow.findViewById(R.id.btnDeleteYouSureLIT).performClick();
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        assertEquals(1, app().getDataSource().takeDAO.getAllTakes().size());
        assertNotNull(app().getDataSource().takeDAO.getTakeByFilename("old.3gp"));
        assertFalse(new File(NewMessageFragment.convertRelativeToAbsoluteFilename("old.3gp")).exists());

        // Edit mode is switched off again before a row is opened for sending.
        click(R.id.btnEditTAMT);
        ListView takesList = activity.findViewById(R.id.takesList);
        takesList.performItemClick(row(R.id.takesList, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btnSend);
        // The shadow records started intents instead of launching them; the filename extra names
        // the take the send screen receives.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("sent.3gp", send.getStringExtra("filename"));
    }

    @Test
    public void theMessagesListOpensAMessageAndDeletesItInTwoSteps() throws Exception {
        Phone.take(app(), "take.3gp", 100, 1000);
        // The first message keeps only a hash and notes. The second also gets a name, an address
        // and an app label, which change how its row is drawn.
        long linkId = app().getDataSource().messageDAO.createMessage("abc", 100, "take.3gp").get_id();
        app().getDataSource().messageDAO.updateNotes(linkId, "my notes");
        long mailId = app().getDataSource().messageDAO.createMessage("def", 200, "take.3gp").get_id();
        app().getDataSource().messageDAO.updateNameEmail(mailId, "Ann", "ann@example.com");
        app().getDataSource().messageDAO.updateApp(mailId, "SMS");
        start();
        click(R.id.btnMessagesFBM);

        // Row 0 is the message created last. Its upper line joins name and address, its bottom
        // line ends with the app label, and the notes line is hidden because it has no notes.
        View mail = row(R.id.messagesList, 0);
        assertEquals("Ann (ann@example.com)", text(mail, R.id.tvUpperLine));
        assertTrue(text(mail, R.id.tvBottomLine).endsWith(" sent via SMS"));
        assertEquals(View.GONE, mail.findViewById(R.id.tvNotesLIM).getVisibility());
        View link = row(R.id.messagesList, 1);
        assertEquals("Link: abc", text(link, R.id.tvUpperLine));
        assertEquals("my notes", text(link, R.id.tvNotesLIM));

        ListView messagesList = activity.findViewById(R.id.messagesList);
        // Opening the link message and pressing send passes both its take's filename and its notes
        // to the send screen.
        messagesList.performItemClick(link, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btnSend);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("take.3gp", send.getStringExtra("filename"));
        assertEquals("my notes", send.getStringExtra("notes"));

        // Back returns from the opened message to the messages list before edit mode is entered.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btnEditTAMM);
        View editRow = row(R.id.messagesList, 0);
        editRow.findViewById(R.id.btnDeleteYouSureLIM).performClick();
        assertEquals(View.VISIBLE, editRow.findViewById(R.id.btnDeleteLIM).getVisibility());
        editRow.findViewById(R.id.btnDeleteLIM).performClick();
        // Deleting row 0 removes the message with name and address, so only the one with hash abc
        // remains.
        assertEquals(1, app().getDataSource().messageDAO.getAllMessages().size());
        assertEquals("abc", app().getDataSource().messageDAO.getAllMessages().get(0).getMessageHash());
    }

    @Test
    public void onReturnTheListOnScreenIsReloadedAndAClosedOneIsLeftAlone() throws Exception {
        // The messages list is opened and closed first. When the take is stored later, only the
        // takes list is on screen.
        start();
        click(R.id.btnMessagesFBM);
        activity.onBackPressed();
        click(R.id.btnTakesFBM);
        Phone.take(app(), "take.3gp", 100, 1000);
        // Walks the activity through pause to resume, as when the user comes back from another
        // screen. The takes list must reload in onRestart/onResume to show the take stored
        // meanwhile.
        controller.pause().stop().restart().start().resume();
        ListView takesList = activity.findViewById(R.id.takesList);
        assertEquals(1, takesList.getAdapter().getCount());
    }

    /**
     * Points the app at StubServer before start() so the network work started from settings
     * reaches it. It fills in the name and address that the lite-data assertions expect, then
     * opens the image-source panel.
     */
    private void openSettingsWithLiteData() throws Exception {
        StubServer.pointAppAt(app());
        start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        click(R.id.btnSettingsFBM);
        ((EditText) activity.findViewById(R.id.etName)).setText("Ann");
        ((EditText) activity.findViewById(R.id.etEmail)).setText("ann@example.com");
        click(R.id.btnSelectImage);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSelectImageFrom).getVisibility());
    }

    /**
     * After a successful pick the source panel is hidden and an avatar is stored. The saved email
     * key is written only after the server round trip, so the test waits for it before comparing.
     */
    private void assertAvatarSetAndLiteDataSent() throws Exception {
        assertEquals(View.GONE, activity.findViewById(R.id.llSelectImageFrom).getVisibility());
        assertNotNull(app().getAvatar());
        StubServer.idleUntil(() -> app().getPrefs().getString("sended_lite_email", null) != null);
        assertEquals("ann@example.com", app().getPrefs().getString("sended_lite_email", null));
    }

    /** The phone's media store: the gallery's pictures, and the scan of a camera's output file. */
    public static class MediaStoreProvider extends Phone.Provider {
        /**
         * Static so a test can set it before the activity queries the provider instance
         * Robolectric created; each test sets it before picking.
         */
        static String picturePath;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns the same content Uri under EXTRA_STREAM whatever method is called.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the Uri and answers every query with one row, the path first and the file
            // name second, so the caller's projection must name exactly two columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {picturePath, new File(picturePath).getName()});
            return cursor;
        }
    }

    @Test
    public void aJpgFromTheGalleryBecomesTheAvatarAndOtherPicturesAreRefused() throws Exception {
        openSettingsWithLiteData();
        // An empty .png is created on purpose: the activity refuses it by its type, shows the
        // choose-jpg alert and leaves the avatar unset.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        new FileOutputStream(picture).close();
        MediaStoreProvider.picturePath = picture.getAbsolutePath();
        click(R.id.btnPhotos);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The returned data Uri does not matter, because the provider answers any query with
        // picturePath.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(activity.getString(R.string.choose_jpg_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(app().getAvatar());

        // A three-byte .jpg is accepted. The check that the avatar file is 3 bytes long shows its
        // content was copied over unchanged.
        picture = new File(picture.getParent(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3});
        }
        MediaStoreProvider.picturePath = picture.getAbsolutePath();
        click(R.id.btnSelectImage);
        click(R.id.btnPhotos);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertEquals(3, app().getAvatarFile().length());
        assertAvatarSetAndLiteDataSent();
    }

    @Test
    public void aCameraShotBecomesTheAvatar() throws Exception {
        openSettingsWithLiteData();
        // The camera button starts a chooser whose EXTRA_INTENT is an image-capture intent
        // carrying an output Uri.
        click(R.id.btnCamera);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writes the bytes straight into the avatar file, where the capture would have saved them,
        // before the result with no data is delivered.
        try (FileOutputStream out = new FileOutputStream(app().getAvatarFile())) {
            out.write(new byte[] {1, 2, 3});
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertAvatarSetAndLiteDataSent();

        // Finishes and rebuilds the activity to check that settings on a fresh screen shows the
        // stored avatar with a bitmap that is not recycled.
        activity.finish();
        controller.pause();
        start();
        click(R.id.btnSettingsFBM);
        ImageView avatar = activity.findViewById(R.id.ivAvatar);
        assertFalse(((BitmapDrawable) avatar.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aLaunchWithoutTheChosenExternalStorageKeepsTheRecordsInternal() {
        // commit() writes synchronously, so the onCreate below reads both flags.
        app().getPrefs().edit().putBoolean("use_external", true).putBoolean("storage_selected", true).commit();
        // A separate app instance whose initializer attaches the test app's base context.
        // getExternalFilesDir returns null, so the chosen external storage is missing at launch.
        iTalk24App launch = new iTalk24App() {
            {
                attachBaseContext(app().getBaseContext());
            }

            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        launch.onCreate();
        // With no external dir the records path falls back to the internal files dir.
        // getPathToRecords is static, so onCreate is what sets it.
        assertEquals(launch.getFilesDir(), iTalk24App.getPathToRecords());
    }

    @Test
    public void theStartUpCheckOfTheOnlineAccountTakesTheSavedPasswordAndClearsARefusedOne() throws Exception {
        StubServer.pointAppAt(app());
        // The device is registered first and the test waits for it, so the start-up account check
        // has a registered device.
        QueryFactory.register(output -> app().onRegister(output), null, "device");
        StubServer.idleUntil(() -> app().isDeviceRegistered());
        // Saves an authorized online account whose password is stored in the form
        // Utils.cryptPassword produces, as the start-up check reads it.
        app().getPrefs().edit().putBoolean("use_online_account", true).putBoolean("authorized", true)
                .putString("usernameUseAcc", "demo@example.com")
                .putString("cryptedpass", Utils.cryptPassword("demo-password")).commit();
        start();
        // The connection check starts during start(), which sets this flag.
        assertTrue(app().isConnectionChecked());
        // The check finishes on another thread. After the sleep, idling runs its main-thread
        // callback, and an accepted password leaves authorized set with no alert.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app().getPrefs().getBoolean("authorized", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Clearing the flag makes the next start() run the check again, this time with a password
        // the server refuses. That clears authorized and shows the unauthorized alert.
        app().setConnectionChecked(false);
        app().getPrefs().edit().putString("cryptedpass", Utils.cryptPassword("wrong")).commit();
        start();
        StubServer.idleUntil(() -> !app().getPrefs().getBoolean("authorized", false));
        assertEquals(activity.getString(R.string.paid_unauthorized),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
