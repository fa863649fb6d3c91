/*
 * Holds four tag strings read from a MediaMetadataRetriever at construction. The fields are final
 * Strings, so releasing the retriever afterwards does not change them.
 */
package com.sollezo.laylay.joker;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file does not have is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The caller keeps ownership of the retriever: this constructor neither sets its source
        // nor releases it.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
