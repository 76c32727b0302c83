/*
 * Drives the recording screen of MainActivity under Robolectric by clicking view ids and advancing
 * the paused main looper. It then checks the takes saved through the app's data source, the timer
 * text, the seek bar, and the intent or dialog each button leads to. Every test starts from a
 * fresh activity built in startApp. Durations can be asserted exactly because idling the main
 * looper moves SystemClock by the same amount.
 */
package dratebex.app.ui.fragment;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import dratebex.app.R;
import dratebex.app.StubServer;
import dratebex.app.database.model.Take;
import dratebex.app.iTalk24App;
import dratebex.app.ui.activity.MainActivity;
import dratebex.app.ui.activity.SendActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMessageFragmentTest {
    private MainActivity activity;
    private iTalk24App app;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start, resume and visible, so its layout
        // exists before findViewById is called.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast holds only while the manifest names iTalk24App as the application; the tests
        // need it to reach getDataSource().
        app = (iTalk24App) activity.getApplication();
    }

    private void click(int id) {
        // performClick runs the listener at once, but anything the listener posts runs only when
        // the test idles the looper.
        activity.findViewById(id).performClick();
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs everything due in that span, so
        // elapsedRealtime also grows by exactly millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordPauseResumeStopSavesATakeThatTheTakesListShows() throws Exception {
        assertFalse(activity.findViewById(R.id.btnPlay).isEnabled());
        // The start time is read before the first click, so the expected duration counts from the
        // record press.
        long start = SystemClock.elapsedRealtime();
        click(R.id.btnRec);
        assertFalse(activity.findViewById(R.id.btnRec).isEnabled());
        final TextView timer = activity.findViewById(R.id.tvTimer);
        // The wait ends once the timer shows one second, so recording has visibly begun before the
        // timed steps.
        StubServer.idleUntil(() -> timer.getText().toString().equals("00:01"));
        idleFor(2000);
        // The first pause press pauses recording and the second resumes it, so the 5000 ms between
        // them must not count.
        click(R.id.btnPause);
        idleFor(5000);
        click(R.id.btnPause);
        idleFor(1000);
        click(R.id.btnStop);

        List<Take> takes = app.getDataSource().takeDAO.getAllTakes();
        assertEquals(1, takes.size());
        // If the timer reached 00:01 after 1000 ms, then 1000+2000+5000+1000 = 9000 ms pass in
        // total and the take must last 4000; exact equality also means the clicks themselves add
        // no clock time.
        assertEquals(SystemClock.elapsedRealtime() - start - 5000, takes.get(0).getDuration());
        assertFalse(takes.get(0).isSended());
        assertTrue(activity.findViewById(R.id.btnPlay).isEnabled());

        click(R.id.btnTakesFBM);
        // Idling runs the pending fragment transaction, so takesList exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView takesList = activity.findViewById(R.id.takesList);
        assertEquals(1, takesList.getAdapter().getCount());
    }

    @Test
    public void takesTappedWhileRecordingStopsItAndListsTheTake() {
        click(R.id.btnRec);
        idleFor(1000);
        // Recording is still running here, yet the take must already be stored when the takes list
        // appears.
        click(R.id.btnTakesFBM);
        shadowOf(Looper.getMainLooper()).idle();
        ListView takesList = activity.findViewById(R.id.takesList);
        assertEquals(1, takesList.getAdapter().getCount());
    }

    @Test
    public void playMovesTheTimerAndTheSeekBar() throws Exception {
        click(R.id.btnRec);
        idleFor(4000);
        click(R.id.btnStop);
        String file = NewMessageFragment.convertRelativeToAbsoluteFilename(
                app.getDataSource().takeDAO.getAllTakes().get(0).getFilename());
        // Registers a 4000 ms duration with no preparation delay for the take's absolute path; the
        // next test registers nothing and expects the play error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(4000, 0));

        click(R.id.btnPlay);
        final SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The seek bar's range follows the 4000 ms media duration.
        assertEquals(4000, seekBar.getMax());
        idleFor(2500);
        StubServer.idleUntil(() -> seekBar.getProgress() >= 2000);
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.tvTimer)).getText().toString());
        // Recording stays disabled while playback runs, and 2000 ms more carries it past the 4000
        // ms end, which enables it again.
        assertFalse(activity.findViewById(R.id.btnRec).isEnabled());
        idleFor(2000);
        assertTrue(activity.findViewById(R.id.btnRec).isEnabled());
    }

    @Test
    public void playWithoutAPlayableFileShowsTheError() {
        click(R.id.btnRec);
        // Stop follows record with no idling, so the take has almost no length.
        click(R.id.btnStop);
        click(R.id.btnPlay);
        assertEquals(activity.getString(R.string.play_error),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sendOpensTheSendScreenWithTheTake() {
        click(R.id.btnRec);
        click(R.id.btnStop);
        click(R.id.btnSend);
        // getNextStartedActivity hands back the intent the activity started most recently and
        // removes it from the queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getDataSource().takeDAO.getAllTakes().get(0).getFilename(), started.getStringExtra("filename"));
        assertEquals("", started.getStringExtra("notes"));
    }
}
