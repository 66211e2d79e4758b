/*
 * Runs each request on the IntentService worker thread. It reads the item, asset folder and type
 * from prefixed extras and opens the track from assets or a URL. It then stores a copy through
 * MediaStore and points the system default for that type at the new content Uri. Any IOException
 * or RuntimeException turns the result into ERROR. A broadcast goes out either way through
 * LocalBroadcastManager, so only receivers inside this app get it.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track is copied to the
 * matching public folder of external storage through MediaStore and set as the default. The
 * result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and broadcast actions share this prefix, so senders and receivers must build their
     * names from the same string.
     */
    private static final String PREFIX = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone. Any type other than notification or alarm goes to
        // the Ringtones folder, while TYPE_ALARM goes to DIRECTORY_ALARMS.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment becomes the file name, and its extension gives the MIME type:
        // "a/b/song.mp3" gives "song.mp3", then "mp3", then audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String result = PREFIX + "RINGTONE_SET";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, matching the chosen type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // An asset track is read from the playlist folder of the assets, any other from its URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // From Android 10 MediaStore places the file itself and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked. If the folder cannot be made,
                // FileOutputStream throws FileNotFoundException and the result becomes ERROR.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                // Before Android 10, the row points at the file already written through DATA.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // Without the write-settings permission this throws SecurityException, which the catch
            // turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        // An intent with a category only matches filters that list it, so receivers must include
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies until read returns -1. The callers' try-with-resources blocks close both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
