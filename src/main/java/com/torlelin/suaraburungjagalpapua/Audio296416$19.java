package com.torlelin.suaraburungjagalpapua;

import android.widget.Toast;

final class Audio296416$19
    implements Runnable {

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio296416 audio;

    Audio296416$19(Audio296416 audio296416)
    {
        audio = audio296416;
    }
}
