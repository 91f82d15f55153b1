/*
 * Drives SetRingtoneService with the same intent extras its callers use, then checks the broadcast
 * it sends and what it leaves in RingtoneManager and the media provider. setRingtone runs one
 * request synchronously and returns the broadcast result. The tests then read the default sound
 * URI for each type and look up that URI's provider row.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the screens start it, with a bundled track. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra keys and the broadcast actions; removing it turns an action into
     * a bare result such as RINGTONE_SET or ERROR.
     */
    private static final String P = "com.ralneto.ringtoneofflinetransformer.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one ASSET request for the file url inside the asset folder Audio325995 and returns the
     * suffix of the newest broadcast. The newest one is taken because the shadow application keeps
     * every broadcast of the test, so later passes of a loop would otherwise see earlier results
     * first.
     */
    private String setRingtone(String url, int type) {
        AudioItem item = new AudioItem();
        item.url = url;
        item.title = "Bell";
        item.streamType = AudioItem.StreamType.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio325995");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().substring(P.length());
    }

    @Test
    public void bundledTrackBecomesTheDefaultSoundOfEachType() {
        // Each row pairs a RingtoneManager type with the public directory the copy must land in
        // and the provider flag column that must read 1.
        Object[][] cases = {
            {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
            {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM},
        };
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            assertEquals("RINGTONE_SET", setRingtone("bell.wav", type));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(sound + " has a row", row.moveToFirst());
                assertEquals("Bell", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals(c[2] + " set", 1, row.getInt(row.getColumnIndexOrThrow((String) c[2])));
                File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(new File(Environment.getExternalStorageDirectory(), (String) c[1]), file.getParentFile());
                // The copied file must be exactly 4844 bytes, so a truncated or empty copy fails
                // here.
                assertEquals(4844, file.length());
            }
        }
    }

    @Test
    public void missingTrackIsAnError() {
        // A file name absent from the asset folder must broadcast ERROR and must leave the alarm
        // default unset, so getActualDefaultRingtoneUri returns null.
        assertEquals("ERROR", setRingtone("missing.wav", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
