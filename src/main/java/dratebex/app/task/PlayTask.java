package dratebex.app.task;

import android.os.AsyncTask;
import android.util.Log;

import dratebex.app.ui.fragment.NewMessageFragment;

public class PlayTask extends AsyncTask<Void, Integer, Void> {
	private NewMessageFragment fragment;
	
	public PlayTask(NewMessageFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		int progress;
		int prev_progress = 0;
    	
    	// Polls the playback position every 100 ms until the fragment reports that playback has
    	// stopped.
    	while (fragment.isPlaying()) {
    		progress = fragment.getCurrentPosition();
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
    		
    		// Within the first 1000 ms, a reading that has not moved past the previous one is not
    		// published.
    		if (progress <= 1000 && prev_progress >= progress) {
    			continue;
    		}
    		else {
    			Log.d("PlayTask", String.valueOf(progress));
    		}
    		
    		publishProgress(progress);
    		prev_progress = progress;
    	}
    	return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		fragment.updateTime(values[0]);
	}
	
	@Override
	protected void onPostExecute(Void nothing) {
		// Clears the time display once playback ends.
		fragment.updateTime(0);
	}
}
