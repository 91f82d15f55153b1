package com.ralneto.ringtoneofflinetransformer;

import android.widget.Toast;

/**
 * Closes the download dialog and tells the user that the track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio326099 owner;
	
	TrackInfoErrorRunnable(Audio326099 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast, using the owner as the context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();	
	}	
}
