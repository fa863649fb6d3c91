/*
 * Declares an abstract AsyncTask base with untyped Object parameters and result, plus the listener
 * interface through which ShoutcastDownloader results reach the main thread; subclasses supply
 * doInBackground.
 */
package com.sollezo.laylay.joker;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track-info dialog shows. The activities hold
 * the running one in trackInfoTask and cancel(true) it; a cancelled task delivers nothing.
 */
public abstract class MetadataFetchTask extends AsyncTask<Object, Void, Object> {

    /**
     * Receives the result of a ShoutcastDownloader on the main thread. After onDownloadError
     * (url is the stream url as passed to execute) ShoutcastInfo.empty() follows to
     * onInfoDownloaded.
     */
    public interface DownloadListener {
        void onInfoDownloaded(ShoutcastInfo info);

        void onDownloadError(String url, int code);
    }
}
