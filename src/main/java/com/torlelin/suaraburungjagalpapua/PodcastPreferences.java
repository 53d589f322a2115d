/*
 * Reads the player type from the app's default shared preferences through a static method; the
 * private constructor means no instances are made.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, from the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // An unset key yields STREAM; a stored string that matches no PlayerType constant makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
