package com.sollezo.laylay.joker;

/**
 * On success this shows the fetched info for item. Only error codes -3 and -1 keep the url in
 * lastBadHtml; other codes are dropped.
 */
final class Audio606968DownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio606968 audio;

    final AudioItem item;

    Audio606968DownloadListener(Audio606968 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        this.audio.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
