/*
 * IntentService that handles one intent at a time on a worker thread. The file name comes in the
 * FILENAME extra and goes back in every broadcast. AudioCacheSaver writes the same JSON format,
 * and the map travels in the AUDIO_CACHE extra as a Parcelable.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an AudioCacheMap saved as JSON in the app's files folder and broadcasts it with LOADED.
 * A file that does not exist yet loads as an empty map. A file that cannot be read or parsed
 * gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so nothing is loaded or broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");
        try {
            AudioCacheMap cache;
            File file = new File(getFilesDir(), filename);
            if (file.exists()) {
                // The text must be a JSON array of entry objects; anything else throws
                // JSONException and gives ERROR.
                cache = AudioCacheMap.fromJson(new JSONArray(readText(file)));
            } else {
                cache = new AudioCacheMap();
            }
            Intent loaded = new Intent("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.LOADED");
            // Receiver filters must list the default category, since every category on the intent
            // has to match.
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaded.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
            loaded.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUDIO_CACHE", cache);
            sendBroadcast(loaded);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Intent error = new Intent("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
            sendBroadcast(error);
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered whole and decoded once, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
