/*
 * Closes dialog 3 of the Audio296416 screen it holds, then shows a long toast saying the track
 * info could not be got.
 */
package com.torlelin.suaraburungjagalpapua;

import android.widget.Toast;

final class Audio296416_NoTrackInfoRunnable
    implements Runnable {

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio296416 audio;

    Audio296416_NoTrackInfoRunnable(Audio296416 audio)
    {
        this.audio = audio;
    }
}
