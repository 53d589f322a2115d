/*
 * DialogCallback that receives the tags read for one AudioItem. It copies them, with the item's
 * title and description, into the Audio296416 track info fields, then swaps the loading dialog for
 * the info dialog.
 */
package com.torlelin.suaraburungjagalpapua;

final class Audio296416_TrackTagsListener
    implements DialogCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The task has finished, so its reference is dropped.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared here, whatever the track info holds.
        audio.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the tags.
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The item is cleared only once all fields are set, just before the dialog is shown.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

    final Audio296416 audio;
    final AudioItem audioItem;

    Audio296416_TrackTagsListener(Audio296416 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
