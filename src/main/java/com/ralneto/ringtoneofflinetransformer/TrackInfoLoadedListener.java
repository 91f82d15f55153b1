/*
 * A callback that closes the loading dialog, ends the download and fills the activity's track-info
 * fields from the item and the received details, then shows the track-info dialog. When details is
 * null, artist, album and year are set to empty strings.
 */
package com.ralneto.ringtoneofflinetransformer;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	private final AudioItem item;
	
	private final Audio326032 activity;
	
	TrackInfoLoadedListener(final Audio326032 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackDetails details) {
		activity.removeDialog(Audio326032.DIALOG_LOADING_TRACK_INFO);
		this.activity.finishTrackInfoDownload();
		this.activity.trackInfoTitle = this.item.title;
		if (details != null) {
			this.activity.trackInfoArtist = details.artist;
			this.activity.trackInfoAlbum = details.album;
			this.activity.trackInfoYear = details.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.prepareTrackInfo();
		// Here the flag is set before refreshViews, while the fallback task refreshes before
		// setting it.
		this.activity.showingTrackInfo = true;
		this.activity.refreshViews();
		this.activity.showDialog(Audio326032.DIALOG_TRACK_INFO);
	}
}
