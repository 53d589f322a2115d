/*
 * Closes the DIALOG_GET_TRACK_INFO dialog of the Audio296414 screen it holds, then shows a long
 * toast saying the track info could not be got.
 */
package com.torlelin.suaraburungjagalpapua;

import android.widget.Toast;

final class Audio296414_NoTrackInfoRunnable
    implements Runnable {

    @Override
    public final void run()
    {
        audio.removeDialog(Audio296414.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio296414 audio;

    Audio296414_NoTrackInfoRunnable(Audio296414 audio)
    {
        this.audio = audio;
    }
}
