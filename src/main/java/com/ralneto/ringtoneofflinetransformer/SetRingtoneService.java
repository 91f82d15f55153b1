package com.ralneto.ringtoneofflinetransformer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm (RINGTONE_TYPE is a
 * RingtoneManager type). The track is copied to the shared folder for that sound, registered in
 * MediaStore and set as the default; RINGTONE_SET or ERROR is broadcast after. The screens have
 * already checked storage, permissions and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR";
        try {
            Uri uri = saveTrack(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot set " + item.url, e);
        }
        Intent sendIntent = new Intent(result);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(sendIntent);
    }

    /**
     * Copies a bundled asset (folder/url, or url alone without a folder) or a remote file to the
     * shared folder for the sound type and registers it in MediaStore as a sound of that type.
     * Returns the new row's uri, or null.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
        InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the folder and hands it out for writing
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return null;
                }
                out = getContentResolver().openOutputStream(uri);
            } else {
                // the file is written in place, after any earlier row for it is dropped
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
