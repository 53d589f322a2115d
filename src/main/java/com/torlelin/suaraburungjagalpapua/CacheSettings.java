/*
 * Answers, through static methods, whether external storage is mounted and what the keep_files and
 * auto_download preferences hold. The preferences are read from the default shared preferences
 * through a static context that has to be set before real values come back.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Storage state and the user's cache preferences.
 */
public class CacheSettings {
    // Set by AudioCacheService.onCreate. While null, the preferences read as their defaults.
    static Context context;

    public static boolean isStorageAvailable() {
        // Only the fully mounted state counts; read-only and every other storage state return
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean keepFiles() {
        if (context == null) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keep_files", true);
    }

    public static boolean autoDownload() {
        if (context == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download", false);
    }
}
