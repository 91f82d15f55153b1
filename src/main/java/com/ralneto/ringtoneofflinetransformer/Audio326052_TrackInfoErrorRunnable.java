/*
 * Ends a failed track info load on the owning screen by dropping its waiting dialog and showing a
 * long toast; unlike the success paths, it leaves the track info fields untouched.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.widget.Toast;

final class Audio326052_TrackInfoErrorRunnable implements Runnable {
    final Audio326052 owner;

    Audio326052_TrackInfoErrorRunnable(Audio326052 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio326052.GETTING_TRACK_INFO_DIALOG);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
