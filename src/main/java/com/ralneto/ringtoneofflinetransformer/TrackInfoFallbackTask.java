/*
 * A Runnable that closes the loading dialog, ends the track-info download, and opens the
 * track-info dialog filled only from the item's title and description, with artist, album, year
 * and shoutcast left blank.
 */
package com.ralneto.ringtoneofflinetransformer;

final class TrackInfoFallbackTask implements Runnable {
	private final AudioItem item;
	
	private final Audio326032 activity;
	
	TrackInfoFallbackTask(final Audio326032 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio326032.DIALOG_LOADING_TRACK_INFO);
		this.activity.finishTrackInfoDownload();
		this.activity.refreshViews();
		// These fields are all set before prepareTrackInfo and showDialog run, so the dialog never
		// shows values left from an earlier track.
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.prepareTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio326032.DIALOG_TRACK_INFO);
	}

}
