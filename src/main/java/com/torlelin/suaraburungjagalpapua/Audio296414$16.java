package com.torlelin.suaraburungjagalpapua;

final class Audio296414$16
    implements com.torlelin.suaraburungjagalpapua.ResultFetcher.ResultCallback {

    /**
     * Hands the result straight to the owning activity.
     */
    @Override
    public final void onResult(IcecastStats playlistresult)
    {
        Audio296414.access$3100(audio, audioItem, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text; other codes are ignored.
        switch(i)
        {
        default:
            break;

        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    final Audio296414 audio;
    final AudioItem audioItem;

    Audio296414$16(Audio296414 audio296414, AudioItem audioitem)
    {
        audio = audio296414;
        audioItem = audioitem;
    }
}
