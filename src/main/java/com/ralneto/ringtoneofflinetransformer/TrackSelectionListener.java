/*
 * A listener that passes loaded stream metadata to the activity's showTrackInfo together with its
 * item. On error, the error text is saved to lastBadHtml only for status codes -3 and -1.
 */
package com.ralneto.ringtoneofflinetransformer;

final class TrackSelectionListener implements StreamInfoLoadTask.TrackListener {
	private final AudioItem item;
	
	private final Audio326032 activity;
	
	TrackSelectionListener(final Audio326032 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final ShoutcastMetadata info) {
		this.activity.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String error, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = error;
		}
	}
}
