/*
 * Saves one instance's registered cache map on the IntentService worker thread, while a foreground
 * notification keeps the process alive. The map is looked up through AudioCacheService.getCacheMap
 * and written with AudioCacheMap.save. The action of the result broadcast ends in SAVED, ERROR, or
 * CANCELLED when no map is registered under the id. workNotification is shared with
 * AudioCacheUpdater.
 */
package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name. It is started as a
 * foreground service, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This ID differs from AudioCacheUpdater's, so the two workers keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache's foreground workers, on the channel AudioCacheService
     * creates.
     */
    static Notification workNotification(Context context) {
        // On Android O and later the "audio_cache" channel must already exist, or the notification
        // is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first queued intent is handled, so saving always happens in the
        // foreground.
        startForeground(NOTIFICATION_ID, workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String instanceId = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(instanceId);
        // Stays CANCELLED when no map is registered, and nothing is written then.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                AudioCacheMap.save(this, instanceId, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sollezo.laylay.joker.extra.FILENAME", instanceId));
    }
}
