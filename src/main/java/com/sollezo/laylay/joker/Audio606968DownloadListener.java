package com.sollezo.laylay.joker;

/**
 * On success this shows the fetched info for val$item. Only error codes -3 and -1 keep the text in
 * lastBadHtml; other codes are dropped.
 */
final class Audio606968DownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio606968 this$0;

    final AudioItem val$item;

    Audio606968DownloadListener(Audio606968 audio606968, AudioItem audioitem) {
        this.this$0 = audio606968;
        this.val$item = audioitem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo dp) {
        this.this$0.showTrackInfo(val$item, dp);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
