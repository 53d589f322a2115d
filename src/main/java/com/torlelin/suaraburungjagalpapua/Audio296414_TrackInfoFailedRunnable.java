/*
 * When the track info lookup fails, this ends the lookup on the Audio296414 screen and fills the
 * dialog fields from the item's own texts.
 */
package com.torlelin.suaraburungjagalpapua;

final class Audio296414_TrackInfoFailedRunnable
    implements Runnable {

    /**
     * Fallback that shows the dialog with only the item's title and description.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(Audio296414.DIALOG_GET_TRACK_INFO);
        // Clearing the task and the pending item marks the lookup as finished.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // The info dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio296414.DIALOG_TRACK_INFO);
    }

    final Audio296414 audio;
    final AudioItem audioItem;

    Audio296414_TrackInfoFailedRunnable(Audio296414 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
