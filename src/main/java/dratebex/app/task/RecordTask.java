package dratebex.app.task;

import android.os.AsyncTask;

import dratebex.app.ui.fragment.NewMessageFragment;

public class RecordTask extends AsyncTask<Void, Long, Void> implements
		NewMessageFragment.RecordingListener {
	private NewMessageFragment fragment;
	// Written on the UI thread by onPause and onResume, read by the loop in the background.
	private volatile long startTime;
	/**
	 * Elapsed milliseconds at the moment of pausing; it is published unchanged for as long as the
	 * pause lasts.
	 */
	private volatile long pausedTime;

	public RecordTask(NewMessageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// -1 is special command here to inform the user that you are recording
		publishProgress(-1L);
		startTime = System.currentTimeMillis();
		// Publishes the elapsed time every 100 ms until recording stops.
		while (fragment.isRecording()) {
			if (fragment.isRecordingPaused()) {
				publishProgress(pausedTime);
			} else {
				publishProgress(System.currentTimeMillis() - startTime);
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (values[0] == -1)
			fragment.signalToUserWeRecording();
		else
			fragment.updateTvTimer(values[0]);
	}

	@Override
	protected void onPostExecute(Void nothing) {
		// Resets the timer display once recording ends.
		fragment.updateTvTimer(0L);
	}

	@Override
	public void onPause() {
		// Example: start at 10000 and pause at 13500 gives 3500. onResume then sets startTime to
		// now minus 3500, so the count picks up again from 3500.
		pausedTime = System.currentTimeMillis() - startTime;
	}

	@Override
	public void onResume() {
		// recalculate start time for pause to work
		startTime = System.currentTimeMillis() - pausedTime;
	}
}
