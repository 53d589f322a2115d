/*
 * When the track info lookup fails, this ends the lookup on the Audio296416 screen and fills the
 * dialog fields from the item's own texts.
 */
package com.torlelin.suaraburungjagalpapua;

final class Audio296416_TrackInfoFailedRunnable
    implements Runnable {

    /**
     * Fallback that shows the dialog with only the item's title and description.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // trackInfoItem is cleared together with the task, so neither still points at the ended
        // lookup.
        audio.trackInfoItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // The info dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio296416 audio;
    final AudioItem audioItem;

    Audio296416_TrackInfoFailedRunnable(Audio296416 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
