package com.ralneto.ringtoneofflinetransformer;

final class Audio326052_ShowTrackInfoListener implements StreamInfoLoadTask.TrackListener {
    final AudioItem val$item;
    final Audio326052 this$0;

    Audio326052_ShowTrackInfoListener(Audio326052 audio326052, AudioItem audioItem) {
        final Audio326052 outer = audio326052;
        final AudioItem item = audioItem;
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastMetadata trackData) {
        this.this$0.showTrackInfo(this.val$item, trackData);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -3 and -1 store the text in lastBadHtml. Code -2 and any other code are ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                return;
            case -2:
            default:
        }
    }
}
