package com.sollezo.laylay.joker;

final class Audio606968ShowTrackInfoTask implements Runnable {
    final Audio606968 this$0;
    final AudioItem val$item;

    Audio606968ShowTrackInfoTask(Audio606968 audio606968, AudioItem audioitem) {
        this.this$0 = audio606968;
        this.val$item = audioitem;
    }

    /**
     * Shows only the item's title and description; the other track fields are cleared so no
     * earlier values remain.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.prepareTrackInfoView();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
