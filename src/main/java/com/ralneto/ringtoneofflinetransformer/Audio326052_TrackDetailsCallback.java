package com.ralneto.ringtoneofflinetransformer;

/**
 * Fills the outer instance's track info fields for val$item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio326052_TrackDetailsCallback implements TrackInfoCallback {
    final AudioItem val$item;
    final Audio326052 this$0;

    Audio326052_TrackDetailsCallback(Audio326052 audio326052, AudioItem audioItem) {
        final Audio326052 outer = audio326052;
        final AudioItem item = audioItem;
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackDetails trackDetails) {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoDownload();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without details, artist, album and year are set to empty strings, so values from a track
        // shown earlier do not remain.
        if (trackDetails != null) {
            this.this$0.trackInfoArtist = trackDetails.artist;
            this.this$0.trackInfoAlbum = trackDetails.album;
            this.this$0.trackInfoYear = trackDetails.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshViews();
        this.this$0.showDialog(2);
    }
}
