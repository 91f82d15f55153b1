/*
 * A Runnable that closes the activity's track-info loading dialog and shows a long toast saying
 * the track info could not be fetched.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	private final Audio326032 activity;
	
	TrackInfoErrorTask(final Audio326032 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio326032.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
