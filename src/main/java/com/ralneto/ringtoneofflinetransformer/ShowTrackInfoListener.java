package com.ralneto.ringtoneofflinetransformer;

/**
 * Passes loaded track info to the activity and keeps the text of a failed request.
 */
final class ShowTrackInfoListener implements StreamInfoLoadTask.TrackListener {
	private final AudioItem item;
	final Audio326099 owner;

	ShowTrackInfoListener(Audio326099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final ShoutcastMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3
				|| code == -1) {
			owner.lastBadHtml = url;
		}
	}	
}
