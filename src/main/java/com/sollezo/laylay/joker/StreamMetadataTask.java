package com.sollezo.laylay.joker;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (an http or https url) or of a file path given to
 * execute.
 */
public class StreamMetadataTask extends MetadataFetchTask {
    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String source = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException from setting the source or reading the tags becomes a null
            // result, which onPostExecute still hands to the callback.
            return null;
        } finally {
            release(retriever);
        }
    }

    /** On the main thread; not called for a cancelled task. */
    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }

    /** release() declares IOException from API 29 on. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
