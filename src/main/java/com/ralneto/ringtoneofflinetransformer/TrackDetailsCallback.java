/*
 * Handles the result of a track-detail lookup for one AudioItem. It removes dialog 3, ends the
 * owner's download, copies artist, album and year from the details into the owner's fields, and
 * shows dialog 2 with the item's title and description.
 */
package com.ralneto.ringtoneofflinetransformer;

/**
 * Fills in the track info of the activity from the received details and shows it.
 */
final class TrackDetailsCallback implements TrackInfoCallback {
	private final AudioItem item;
	final Audio326099 owner;

	TrackDetailsCallback(Audio326099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackDetails details) {
		owner.removeDialog(3);
		owner.finishTrackInfoDownload();
		owner.trackInfoTitle = item.title;
		// A null result is treated as a lookup with no data: the three fields become empty strings
		// rather than keeping the previous track's values.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshViews();
		owner.showDialog(2);
	}
}
