package com.torlelin.suaraburungjagalpapua;

final class Audio296416$17
    implements com.torlelin.suaraburungjagalpapua.DialogCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio296416.access$5100(audio);
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared here, whatever the track info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio296416.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio296416.access$5300(audio);
        audio.showDialog(2);
    }

    final Audio296416 audio;
    final AudioItem audioItem;

    Audio296416$17(Audio296416 audio296416, AudioItem audioitem)
    {
        audio = audio296416;
        audioItem = audioitem;
    }
}
