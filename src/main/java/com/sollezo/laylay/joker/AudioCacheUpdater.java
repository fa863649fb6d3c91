/*
 * Marks one URI as downloaded in another instance's cache map and saves that map under the class
 * lock of AudioCacheMap. The registered map is preferred, then the saved file, then a new empty
 * map. Setting path, pinned and state calls the map's statusListener once per real change. The
 * result broadcast copies every extra of the request.
 */
package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of another instance (AUDIO_CACHE_FILENAME) and saves
 * that map, as AudioCacheService does for its current one. The registered map is changed in
 * place; without one, the saved file is read, or a new map is begun. Results carry the request's
 * extras, so SAVED returns KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * This ID differs from AudioCacheSaver's, so each worker keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String instanceId = intent.getStringExtra("com.sollezo.laylay.joker.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sollezo.laylay.joker.extra.KEY");
        String result = "SAVED";
        try {
            // load and save are static synchronized on the same class, so holding that lock here
            // makes the whole get-or-load, change and save sequence atomic against the saver and
            // the loader. The lock is reentrant, so the nested calls do not block.
            synchronized (AudioCacheMap.class) {
                AudioCacheMap cache = AudioCacheService.getCacheMap(instanceId);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, instanceId);
                    } catch (FileNotFoundException e) {
                        // When the file is missing, a fresh map is begun; it is saved below but
                        // never registered.
                        cache = new AudioCacheMap(null);
                    }
                }
                // Each of the three setters is reported separately, with path first, so a listener
                // that sees DOWNLOADED also finds the path and the flag already set.
                cache.setPath(key, intent.getStringExtra("com.sollezo.laylay.joker.extra.PATH"));
                cache.setFlag(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheMap.save(this, instanceId, cache);
            }
        } catch (IOException | JSONException e) {
            // An error during save leaves any registered map already changed in memory.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
