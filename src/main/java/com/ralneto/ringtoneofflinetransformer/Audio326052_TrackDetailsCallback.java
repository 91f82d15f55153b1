/*
 * Handles a finished track lookup for one item by writing the result into the owner's track info
 * fields. The progress dialog is removed and the track info dialog opened, as in the runnable that
 * clears track info.
 */
package com.ralneto.ringtoneofflinetransformer;

/**
 * Fills the outer instance's track info fields for item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio326052_TrackDetailsCallback implements TrackInfoCallback {
    private final AudioItem item;
    final Audio326052 owner;

    Audio326052_TrackDetailsCallback(Audio326052 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackDetails trackDetails) {
        this.owner.removeDialog(Audio326052.GETTING_TRACK_INFO_DIALOG);
        this.owner.finishTrackInfoDownload();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The lookup result has no Shoutcast value, so this field is always cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfo();
        this.owner.showingTrackInfo = true;
        // The views are refreshed after the fields are set, unlike in the clearing runnable, so
        // they reflect the new track info.
        this.owner.refreshViews();
        this.owner.showDialog(Audio326052.TRACK_INFO_DIALOG);
    }
}
