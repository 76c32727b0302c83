/*
 * Drives one MediaRecorder and one MediaPlayer from five buttons, keeping volatile flags that
 * other threads may read through the public getters and that updateButtons turns into enabled
 * states. Record creates a new file, starts the clock and a RecordTask; Pause toggles the recorder
 * and tells that task; Stop either ends the recording, which saves a take row and calls the
 * hosting activity, or ends playback. Play starts a PlayTask, and Send passes the take's name and
 * notes to SendActivity. Leaving the view stops both.
 */
package dratebex.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import dratebex.app.R;
import dratebex.app.database.model.Message;
import dratebex.app.iTalk24App;
import dratebex.app.task.PlayTask;
import dratebex.app.task.RecordTask;
import dratebex.app.ui.activity.SendActivity;

import java.io.File;

/**
 * The message editor: records a take, pauses and resumes the recording, plays the take back and
 * hands it on to SendActivity. filename is the take's name relative to the records folder, null
 * until there is a take.
 */
public class NewMessageFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "NewMessageFragment";

	/**
	 * The hosting activity, set in onAttach; told each time a recording is saved.
	 */
	private OnStopRecordListener listener;
	/**
	 * The RecordTask of the current recording, told of every pause and resume.
	 */
	private RecordingListener recordingListener;
	private String filename;
	private Message message;

	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	private volatile boolean recording = false;
	private volatile boolean recordingPaused = false;
	private volatile boolean playing = false;
	/**
	 * Recorded length is counted on the elapsed-time clock: from the start, less every pause.
	 */
	private long recordStart;
	/**
	 * Elapsed-time mark of the open pause while recordingPaused is true; pausedTotal sums the
	 * finished pauses in milliseconds.
	 */
	private long pauseStart;
	private long pausedTotal;

	private Button btnRec;
	private Button btnPause;
	private Button btnStop;
	private Button btnPlay;
	private Button btnSend;
	private TextView tvTimer;
	private SeekBar seekBar;

	public NewMessageFragment() {
	}

	/**
	 * Opens the editor on an existing take, so Play and Send are enabled at once.
	 */
	public NewMessageFragment(String filename) {
		this.filename = filename;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public static String convertRelativeToAbsoluteFilename(String filename) {
		return new File(iTalk24App.getPathToRecords(), filename).getAbsolutePath();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time when the activity can't receive onStopRecord, rather than later
			// at the first stop.
			listener = (OnStopRecordListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnStopRecordListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_message, null);
		btnRec = (Button) view.findViewById(R.id.btnRec);
		btnPause = (Button) view.findViewById(R.id.btnPause);
		btnStop = (Button) view.findViewById(R.id.btnStop);
		btnPlay = (Button) view.findViewById(R.id.btnPlay);
		btnSend = (Button) view.findViewById(R.id.btnSend);
		tvTimer = (TextView) view.findViewById(R.id.tvTimer);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		btnRec.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		updateButtons();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRec:
			startRecording();
			break;
		case R.id.btnPause:
			pauseOrResumeRecording();
			break;
		case R.id.btnStop:
			// One button serves both: it stops the recording when one runs, otherwise the
			// playback, and does nothing when neither runs.
			if (recording)
				stopRecording();
			else
				stopPlaying();
			break;
		case R.id.btnPlay:
			startPlaying();
			break;
		case R.id.btnSend:
			send();
			break;
		}
	}

	private void startRecording() {
		// Each recording gets a new file named by the current time; filename switches to it only
		// after the recorder starts, so a failed start keeps the previous take.
		String newFilename = "take_" + System.currentTimeMillis() + ".3gp";
		mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(convertRelativeToAbsoluteFilename(newFilename));
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "recording failed to start", e);
			// Releases the half-set-up recorder and leaves every flag as it was.
			mediaRecorder.release();
			mediaRecorder = null;
			iTalk24App.showAlert(getActivity(), R.string.rec_error);
			return;
		}
		filename = newFilename;
		// The clock starts after the recorder does, and the pause total resets for this recording.
		recordStart = SystemClock.elapsedRealtime();
		pausedTotal = 0;
		recordingPaused = false;
		recording = true;
		RecordTask recordTask = new RecordTask(this);
		recordingListener = recordTask;
		// On the thread pool so it doesn't queue behind other AsyncTasks on the serial executor.
		recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		updateButtons();
	}

	private void pauseOrResumeRecording() {
		if (!recordingPaused) {
			mediaRecorder.pause();
			pauseStart = SystemClock.elapsedRealtime();
			recordingPaused = true;
			recordingListener.onPause();
		} else {
			mediaRecorder.resume();
			// Adds the finished pause, e.g. paused at 10000 and resumed at 13000 adds 3000.
			pausedTotal += SystemClock.elapsedRealtime() - pauseStart;
			recordingPaused = false;
			recordingListener.onResume();
		}
	}

	private void stopRecording() {
		// One reading serves both the open pause and the saved length: started at 0, paused from
		// 10000 to 13000, stopped at 18000 gives 18000 - 0 - 3000 = 15000 ms, saved with the time
		// in seconds.
		long now = SystemClock.elapsedRealtime();
		// Stopping while paused closes the open pause so it isn't counted as recorded time.
		if (recordingPaused)
			pausedTotal += now - pauseStart;
		recording = false;
		recordingPaused = false;
		tvTimer.setTextColor(Color.BLACK);
		// MediaRecorder.stop throws when nothing usable was recorded; the error is only logged,
		// and the recorder is still released and the take row still created.
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "recording failed to stop", e);
		}
		mediaRecorder.release();
		mediaRecorder = null;
		((iTalk24App) getActivity().getApplication()).getDataSource().takeDAO.createTake(filename,
				System.currentTimeMillis() / 1000, now - recordStart - pausedTotal);
		// Runs after the row is created, so the new take is already stored when the activity hears
		// of it.
		listener.onStopRecord();
		updateButtons();
	}

	private void startPlaying() {
		mediaPlayer = new MediaPlayer();
		try {
			// Needs a take; Play is only enabled when filename is set.
			mediaPlayer.setDataSource(convertRelativeToAbsoluteFilename(filename));
			mediaPlayer.prepare();
		} catch (Exception e) {
			Log.e(TAG, "playback failed to start", e);
			mediaPlayer.release();
			mediaPlayer = null;
			iTalk24App.showAlert(getActivity(), R.string.play_error);
			return;
		}
		// At the end of the take the player is released and the buttons reset as if Stop were
		// pressed.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlaying();
			}
		});
		// Duration in milliseconds, the same unit updateTime sets as progress.
		seekBar.setMax(mediaPlayer.getDuration());
		mediaPlayer.start();
		playing = true;
		new PlayTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		updateButtons();
	}

	private void stopPlaying() {
		// Returns when nothing plays, since Stop and onDestroyView call it either way.
		if (mediaPlayer == null)
			return;
		playing = false;
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		updateButtons();
	}

	private void send() {
		Intent intent = new Intent(getActivity(), SendActivity.class);
		intent.putExtra("filename", filename);
		// Notes come from the message being edited, or are empty when there is none or it has no
		// notes.
		intent.putExtra("notes", message != null && message.getNotes() != null ? message.getNotes() : "");
		startActivity(intent);
	}

	private void updateButtons() {
		// Record needs neither recording nor playback, Pause and Stop need one running, and Play
		// and Send need a take while idle.
		boolean haveTake = filename != null;
		btnRec.setEnabled(!recording && !playing);
		btnPause.setEnabled(recording);
		btnStop.setEnabled(recording || playing);
		btnPlay.setEnabled(haveTake && !recording && !playing);
		btnSend.setEnabled(haveTake && !recording && !playing);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A recording cut off by leaving the view is saved as a take, as with Stop, and playback
		// ends, so no recorder or player outlives the view.
		if (recording)
			stopRecording();
		stopPlaying();
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isRecordingPaused() {
		return recordingPaused;
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Called from PlayTask's background thread while playing.
	 */
	public int getCurrentPosition() {
		// Reads the field once, since the main thread may null it between the check and the call;
		// a player already stopped throws IllegalStateException, which gives 0.
		MediaPlayer player = mediaPlayer;
		try {
			return player == null ? 0 : player.getCurrentPosition();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public void signalToUserWeRecording() {
		tvTimer.setTextColor(Color.RED);
	}

	public void updateTvTimer(long millis) {
		// Minutes and seconds, e.g. 75000 ms gives 01:15; minutes past 99 widen rather than wrap.
		tvTimer.setText(String.format("%02d:%02d", millis / 1000L / 60L, millis / 1000L % 60L));
	}

	public void updateTime(int millis) {
		updateTvTimer(millis);
		seekBar.setProgress(millis);
	}

	public interface OnStopRecordListener {
		void onStopRecord();
	}

	public interface RecordingListener {
		void onPause();

		void onResume();
	}
}
