package com.torlelin.suaraburungjagalpapua;

final class Audio296416$18
    implements Runnable {

    /**
     * Fallback that shows the dialog with only the item's title and description.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio296416.access$5100(audio);
        Audio296416.access$5300(audio);
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio296416.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio296416 audio;
    final AudioItem audioItem;

    Audio296416$18(Audio296416 audio296416, AudioItem audioitem)
    {
        audio = audio296416;
        audioItem = audioitem;
    }
}
