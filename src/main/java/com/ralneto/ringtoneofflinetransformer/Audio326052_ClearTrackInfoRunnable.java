package com.ralneto.ringtoneofflinetransformer;

/**
 * Shows track info with only the item's title and description. The other fields are cleared, so
 * values from an earlier track do not appear.
 */
final class Audio326052_ClearTrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Audio326052 this$0;

    Audio326052_ClearTrackInfoRunnable(Audio326052 audio326052, AudioItem audioItem) {
        final Audio326052 outer = audio326052;
        final AudioItem item = audioItem;
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoDownload();
        this.this$0.refreshViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
