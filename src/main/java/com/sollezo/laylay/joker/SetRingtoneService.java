/*
 * Handles one intent at a time on the IntentService worker thread. open picks the source stream
 * and copy writes it into the media store's output (Android 10 and later) or into a file in the
 * shared folder (earlier versions). The media store row is then made the default for the type.
 * Every intent ends with exactly one local broadcast.
 */
package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types). The track is copied to the shared folder of that type, registered with
 * the media store and set as the default; RINGTONE_SET or ERROR is then broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.sollezo.laylay.joker.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The three extras are keyed with PREFIX; a missing item makes open throw inside the try,
        // so the ERROR broadcast is sent.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type defaults to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success; any exception below replaces it with ERROR.
        String result = PREFIX + "RINGTONE_SET";
        try (InputStream in = open(item, folder)) {
            // Any type other than notification or alarm, including unknown values, goes to the
            // ringtones folder.
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The last segment of the url or path becomes the file name: "sounds/bell.mp3" gives
            // "bell.mp3".
            String name = new File(item.url).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; an unknown extension puts null here.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the media store creates the file in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result is ignored; a folder that cannot be made shows up as the
                // FileOutputStream exception.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A failed insert returns null and is reported as an error before any default is set.
            if (uri == null) {
                throw new IOException("Not registered: " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        // Sent after the work, whether it succeeded or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * An asset is read at folder/url (url alone without a folder), anything else from its url or
     * file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "sounds" and url "bell.mp3" the asset read is "sounds/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // "://" marks a url opened over the network; anything else is read as a local file path.
        return item.url.contains("://") ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }

    /**
     * Closes out but not in; the caller's try-with-resources closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
