/*
 * Passes the outcome of a stream info load back to the owning screen: loaded metadata goes to
 * showTrackInfo together with the item captured at construction, while an error only records its
 * first argument, and only for some codes.
 */
package com.ralneto.ringtoneofflinetransformer;

final class Audio326052_ShowTrackInfoListener implements StreamInfoLoadTask.TrackListener {
    private final AudioItem item;
    final Audio326052 owner;

    Audio326052_ShowTrackInfoListener(Audio326052 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastMetadata trackData) {
        this.owner.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 store the text in lastBadHtml. Code -2 and any other code are ignored.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
                return;
            case -2:
            default:
        }
    }
}
