package com.ralneto.ringtoneofflinetransformer;

import android.widget.Toast;

final class Audio326052_TrackInfoErrorRunnable implements Runnable {
    final Audio326052 this$0;

    Audio326052_TrackInfoErrorRunnable(Audio326052 audio326052) {
        final Audio326052 outer = audio326052;
        this.this$0 = outer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
