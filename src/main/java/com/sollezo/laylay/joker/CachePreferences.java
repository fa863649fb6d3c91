/*
 * Holds the audio cache directory in a static field that init sets, and answers from it whether
 * the cache and syncing are on; both report off until init has run.
 */
package com.sollezo.laylay.joker;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded audio is kept and whether the cache may be used. The directory is known once
 * init has been given a context; until then the cache is not available.
 */
public final class CachePreferences {
    /**
     * Volatile so that a directory set by init on one thread is seen by getDirectory and
     * isCacheAvailable on others.
     */
    private static volatile File directory;

    private CachePreferences() {
    }

    /**
     * Keeps the audio directory under the app's external cache directory, or under its internal
     * cache directory when there is no external storage.
     */
    public static void init(Context context) {
        File base = context.getExternalCacheDir();
        // The directory is only named here and is not created, so later writers must create it
        // first.
        directory = new File(base != null ? base : context.getCacheDir(), "audio");
    }

    static File getDirectory() {
        return directory;
    }

    public static boolean isCacheAvailable() {
        return directory != null;
    }

    /**
     * Cache records are kept in line with the files only while the cache storage is there.
     */
    public static boolean isSyncEnabled() {
        return isCacheAvailable();
    }

    /**
     * Queued downloads are fetched again when the records are synced.
     */
    public static boolean isPrefetchEnabled() {
        return true;
    }
}
