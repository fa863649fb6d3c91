/*
 * Plain mutable record of one cached audio file's state, pin flag, local path and saved position;
 * its fields are public and are read and written directly.
 */
package com.sollezo.laylay.joker;

/**
 * One record of the audio cache: the state of the remote file, whether its local copy is
 * available (pinned), where that copy is, and the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String path = "";
    /** Stored playback position in milliseconds. */
    public int position;

    public CacheItem() {
    }

    /**
     * Copies every field, so the copy can be changed without touching the original.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        pinned = other.pinned;
        path = other.path;
        position = other.position;
    }

    /**
     * A fresh record with no state, no file and no position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
