/*
 * Tests SelectEmailActivity against the Contacts provider registered for the contacts authority.
 * The activity lists contacts that have an address, filters them through its search bar, and
 * returns the picked contact's name and address as its result before finishing.
 */
package dratebex.app.ui.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import dratebex.app.Phone;
import dratebex.app.R;
import dratebex.app.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectEmailActivityTest {

    /** The phone's contacts: Ann with two addresses, Bob with one, Carl with none, and one without a name. */
    public static class Contacts extends Phone.Provider {
        /**
         * Keeps the contacts cursor handed to the activity, so the test can check the activity
         * closed it.
         */
        static Cursor list;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the contacts Uri returns the four contacts. Every other query is treated as an
            // address lookup, with the contact id in args[0].
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                contacts.addRow(new Object[] {"1", "Ann"});
                contacts.addRow(new Object[] {"2", "Bob"});
                contacts.addRow(new Object[] {"3", "Carl"});
                contacts.addRow(new Object[] {"4", ""});
                list = contacts;
                return contacts;
            }
            // Contact 3 gets an empty cursor, and contact 4, whose name is empty, gets the same
            // address as contact 2.
            MatrixCursor emails = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            if (args[0].equals("1")) {
                emails.addRow(new Object[] {"ann@example.com"});
                emails.addRow(new Object[] {"ann@work.example"});
            } else if (args[0].equals("2") || args[0].equals("4")) {
                emails.addRow(new Object[] {"bob@example.com"});
            }
            return emails;
        }
    }

    @Test
    public void listsTheContactsWithAnAddressSearchesAndReturnsThePick() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        final SelectEmailActivity activity = Robolectric.buildActivity(SelectEmailActivity.class).setup().get();
        final ListView list = activity.getListView();
        // The search bar appears only once loading has finished, so the row count is checked after
        // it shows.
        StubServer.idleUntil(() -> activity.findViewById(R.id.llSearchBar).getVisibility() == View.VISIBLE);
        // Three rows come out of the four contacts, and the one with no address is among those
        // left out.
        assertEquals(3, list.getAdapter().getCount());
        // The activity must close the contacts cursor it read.
        assertTrue(Contacts.list.isClosed());

        ((EditText) activity.findViewById(R.id.etSearch)).setText("work");
        // onSearchClick takes a View it does not need here, so null is passed; the term matches
        // one row.
        activity.onSearchClick(null);
        assertEquals(1, list.getAdapter().getCount());
        // Back with a search applied restores the full list instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(3, list.getAdapter().getCount());
        activity.onSearchClick(null);
        ((EditText) activity.findViewById(R.id.etSearch)).setText("Bob");
        activity.onSearchClick(null);

        // Picking row 0 of the filtered list sets RESULT_OK with the name and email extras and
        // finishes the activity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Bob", shadow.getResultIntent().getStringExtra("name"));
        assertEquals("bob@example.com", shadow.getResultIntent().getStringExtra("email"));
        assertTrue(activity.isFinishing());
    }
}
