/*
 * Receives a TrackInfo and fills audio's track fields from it and from item, then shows dialog id
 * 2 after removing dialog id 3; unlike the Runnable that shows item alone, it prepares the track
 * info view after the fields and views are updated.
 */
package com.sollezo.laylay.joker;

final class Audio606968TrackInfoCallback implements TrackInfoCallback {
    final Audio606968 audio;
    final AudioItem item;

    Audio606968TrackInfoCallback(Audio606968 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.dismissLoadingState();
        audio.trackTitle = item.title;
        // A null trackInfo clears artist, album and year, so no values from an earlier track
        // remain.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The shoutcast field is cleared whatever trackInfo holds.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
