/*
 * Fills audio's track fields from item alone, with artist, album, year and shoutcast cleared, then
 * shows dialog id 2 after removing dialog id 3.
 */
package com.sollezo.laylay.joker;

final class Audio606968ShowTrackInfoTask implements Runnable {
    final Audio606968 audio;
    final AudioItem item;

    Audio606968ShowTrackInfoTask(Audio606968 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissLoadingState();
        audio.prepareTrackInfoView();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The fields are all set before this call, so the views show this item's values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
