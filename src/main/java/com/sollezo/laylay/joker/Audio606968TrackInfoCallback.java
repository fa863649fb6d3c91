package com.sollezo.laylay.joker;

final class Audio606968TrackInfoCallback implements TrackInfoCallback {
    final Audio606968 this$0;
    final AudioItem val$item;

    Audio606968TrackInfoCallback(Audio606968 audio606968, AudioItem audioitem) {
        this.this$0 = audio606968;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. Every track field is set before
        // updateTrackInfoViews runs.
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.trackTitle = val$item.title;
        // A null trackinfo clears artist, album and year, so no values from an earlier track
        // remain.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoView();
        this$0.showDialog(2);
    }
}
