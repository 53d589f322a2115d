/*
 * IntentService counterpart of AudioCacheLoader. It takes the map from the AUDIO_CACHE extra as a
 * Parcelable and the file name from FILENAME, and every handled intent ends in exactly one
 * broadcast naming that file.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap from the intent as JSON to a file in the app's files folder, then
 * broadcasts SAVED, or ERROR when there is no map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.torlelin.suaraburungjagalpapua.extra.AUDIO_CACHE");
        boolean saved = false;

        // Without a map nothing is written and saved stays false, so ERROR is sent.
        if (cache != null) {
            // FileOutputStream replaces any earlier content of the file, and try-with-resources
            // closes it on both paths.
            try (OutputStream out = new FileOutputStream(new File(getFilesDir(), filename))) {
                // The JSON text is encoded as UTF-8, which is how AudioCacheLoader decodes it.
                out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
                saved = true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(saved
                ? "com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.SAVED"
                : "com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
