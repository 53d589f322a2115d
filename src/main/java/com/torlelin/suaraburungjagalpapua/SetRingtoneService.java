/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras, picks the public folder for the type and has copy write the bytes there.
 * It then builds MediaStore columns with a MIME type guessed from the file extension, inserts
 * them, and sets the resulting URI as the system default. An IOException, a SecurityException or a
 * null insert result ends in the ERROR broadcast instead.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, registers the copy
 * with MediaStore and makes it the default sound of that type. RINGTONE_SET or ERROR is broadcast
 * when done.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE, and any value other than notification or
        // alarm also lands in the ringtones folder below.
        int type = intent.getIntExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        try {
            String directory;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored. An already existing directory is the normal case.
            dir.mkdirs();
            // The copy is named after the last path segment of the item's URL, for example
            // sounds/bird.mp3 becomes bird.mp3 in the chosen folder, and FileOutputStream replaces
            // any existing file of that name.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            copy(item, folder, file);

            String path = file.getAbsolutePath();
            String name = file.getName();
            String mimeType = null;
            // lastIndexOf finds the final dot, so track.v2.MP3 yields the extension mp3 after
            // lowercasing, while a name without a dot leaves mimeType null.
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            }
            if (mimeType == null) {
                // An unknown or missing extension falls back to a generic audio type, so the MIME
                // column is never null.
                mimeType = "audio/*";
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // One of the three flags is true, matching the type, and any other type value leaves
            // all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath picks the internal or external audio table from the path, and
            // insert returns null when the provider refuses the row.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);

            if (uri == null) {
                broadcastError();
                return;
            }
            // This line runs only once a MediaStore row exists, because the default has to point
            // at a content URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastRingtoneSet(type);
        } catch (IOException e) {
            broadcastError();
        } catch (SecurityException e) {
            broadcastError();
        }
    }

    // An asset is read from folder/url, or url alone without a folder; any other item from the web.
    private void copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;

        if (item.isAsset()) {
            // A null or empty folder means the url is already the full asset path; otherwise
            // folder birds and url a.mp3 open birds/a.mp3.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            in = getAssets().open(path);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            // Both timeouts are 10 seconds, so an unresponsive server ends in an IOException
            // instead of holding the worker thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output, then the input and the connection, whether
        // or not the copy loop throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at end of stream, and count can be smaller than the buffer,
                // so only that many bytes are written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The type is sent back so a receiver can tell which default was changed.
     */
    private void broadcastRingtoneSet(int type) {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_SET");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(intent);
    }

    /**
     * Every failure path sends this same broadcast, with no detail of the cause.
     */
    private void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
