/*
 * Removes dialog 3, ends the owner's track-info download and refreshes its views. It then shows
 * dialog 2 with only the item's own title and description, after blanking the artist, album, year
 * and Shoutcast fields so that no earlier track's details remain.
 */
package com.ralneto.ringtoneofflinetransformer;

/**
 * Shows the track info of an item without any downloaded details.
 */
final class ClearTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	final Audio326099 owner;

	ClearTrackInfoRunnable(Audio326099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoDownload();
		owner.refreshViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
