package com.torlelin.suaraburungjagalpapua;

final class Audio296414$18
    implements Runnable {

    /**
     * Fallback that shows the dialog with only the item's title and description.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio296414.access$5100(audio);
        Audio296414.access$5300(audio);
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio296414.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio296414 audio;
    final AudioItem audioItem;

    Audio296414$18(Audio296414 audio296414, AudioItem audioitem)
    {
        audio = audio296414;
        audioItem = audioitem;
    }
}
