/*
 * Single-method listener through which the metadata tasks deliver a TrackInfo, or null.
 */
package com.sollezo.laylay.joker;

/**
 * Receives the tags found by AssetMetadataTask or StreamMetadataTask on the main thread; null
 * when the source could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
