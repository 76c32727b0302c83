/*
 * Test helpers that set up what the phone holds and read back what it showed. latestAlert scans
 * Robolectric's record of shown dialogs from newest to oldest, take writes both the database row
 * and a file so the take can be played or uploaded, and Provider leaves only query for a test's
 * content provider to write.
 */
package dratebex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

import dratebex.app.database.model.Take;
import dratebex.app.ui.fragment.NewMessageFragment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone holds for a test: a recorded take, content providers that only answer queries,
 * and the alert that it shows last.
 */
public final class Phone {

    /** The message of the latest alert, past the progress dialogs shown since; null before one. */
    public static String latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Any non-progress dialog is taken to be an AlertDialog; another kind of dialog would fail
        // the cast.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (!(shown.get(i) instanceof ProgressDialog))
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
        return null;
    }

    /** A take as the editor leaves it: its row and its file in the records folder. */
    public static Take take(iTalk24App app, String filename, long time, long duration) throws IOException {
        Take take = app.getDataSource().takeDAO.createTake(filename, time, duration);
        // A few bytes are enough for a file that exists at the path the editor would use.
        try (FileOutputStream out = new FileOutputStream(NewMessageFragment.convertRelativeToAbsoluteFilename(filename))) {
            out.write("voice".getBytes());
        }
        return take;
    }

    /**
     * Starts successfully and answers every write with nothing changed: insert gives null, delete
     * and update give 0.
     */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
