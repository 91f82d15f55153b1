/*
 * Closes the progress dialog, then fills the owner's track info with only the item's title and
 * description, blanking the other fields. It then shows the track info dialog.
 */
package com.ralneto.ringtoneofflinetransformer;

final class Audio326052_ClearTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    final Audio326052 owner;

    Audio326052_ClearTrackInfoRunnable(Audio326052 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio326052.GETTING_TRACK_INFO_DIALOG);
        this.owner.finishTrackInfoDownload();
        this.owner.refreshViews();
        // Only the title and description come from the item; no looked-up details are used on this
        // path.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Called after every field is assigned, so it sees the cleared values before the dialog
        // opens.
        this.owner.prepareTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio326052.TRACK_INFO_DIALOG);
    }
}
