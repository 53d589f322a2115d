/*
 * Result callback for one stream stats fetch made by an Audio296416 screen for one item. Success
 * goes to that screen's showTrackInfo together with the item, and some errors store the url in its
 * lastBadHtml field.
 */
package com.torlelin.suaraburungjagalpapua;

final class Audio296416_StreamStatsListener
    implements ResultFetcher.ResultCallback {

    /**
     * Hands the result straight to the owning activity.
     */
    @Override
    public final void onResult(IcecastStats stats)
    {
        audio.showTrackInfo(audioItem, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the error text; other codes are ignored.
        switch(code)
        {
        default:
            break;

        case -3: 
        case -1: 
            // Each such error overwrites the value stored before.
            audio.lastBadHtml = url;
            break;
        }
    }

    final Audio296416 audio;
    final AudioItem audioItem;

    Audio296416_StreamStatsListener(Audio296416 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
