/*
 * Keeps a current audio cache map, named by an instance id, in step with the downloader, saver,
 * loader and updater services, which report back through local broadcasts. Public methods and
 * onStartCommand actions start downloads, cancels, deletes, loads, merges and saves. The four
 * receivers registered in onCreate turn the results into map state changes and AudioCache
 * re-broadcasts. activeDownloads and pendingDownloads track the downloads this service started,
 * and a foreground notification stays up while the counter is above zero. Reaching zero saves the
 * map if it changed. Maps are shared through a static registry, and savingFilename,
 * loadingFilename and nextFilename order saves and loads.
 */
package com.sollezo.laylay.joker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is used to manage saved audios.
 * Audios are stored in the cache map file.
 *
 */
public class AudioCacheService extends Service implements CacheListener {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads started by downloadItem, the only place it grows, that have not yet
     * reported an end. Each finish, cancel or error release lowers it, clamped at zero. The step
     * to zero saves a changed map and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads this service tracks. It is kept null instead of empty, so every removal
     * site resets it to null once the last URI leaves. Readers go through isPendingDownload, which
     * treats null as empty.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Result of a deletion done through the map. Success broadcasts DELETED with the URI and path;
     * failure broadcasts an ERROR whose message names the path. Each map made current gets this
     * callback attached.
     */
    private AudioCacheMap.MapCallback mapCallback = (fromUri, cachePath, result) -> {
        if (result) {
            broadcastDeleted(fromUri, cachePath);
        } else {
            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, cachePath));
        }
    };
    /**
     * Set in onCreate. Every AudioCache broadcast and every receiver registration goes through it,
     * so they stay inside this process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * isModified compares these two stamps. lastChangeTime moves on each status change, load or
     * merge; lastSaveTime moves only when the saver confirms a save for savingFilename. Example: a
     * change at 5000 ms and a last save at 4000 ms make the map modified.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Instance id of the map held in cacheMap. It is empty until a file is set or loaded, and
     * while empty saveIfChanged has no name to save under and does nothing.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, empty when none. startSaver skips a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the ordinary load in flight, empty when none, with the same single-flight rule in
     * startLoader and the loader receiver. Merge loads from mergeCache do not use it.
     */
    private String loadingFilename;
    /**
     * When not empty, names a load that the saver receiver starts once the current save succeeds,
     * is cancelled or fails, and then clears. startLoader and the loader receiver also clear it
     * when that name gets loaded.
     */
    private String nextFilename = "";
    private Listener listener;
    /**
     * Installed on each map made current. Stamping lastChangeTime first is what makes isModified
     * report the change. The STATUS_CHANGE broadcast carries the state by enum name plus the URI,
     * and the optional listener is told after that.
     */
    private Listener statusListener = (fromUri, state) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.STATUS", state.name()).putExtra("com.sollezo.laylay.joker.extra.FILE", fromUri));
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    };

    /**
     * The current map. setCurrentFile and the merge branch of the loader receiver swap it, and
     * onDestroy sets it to null, hence the null tests in the public methods. This initial map gets
     * its status listener only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * Static registry from instance id to map, shared by every instance of this service and
     * created lazily. It is a ConcurrentHashMap, so single put, get and remove calls need no
     * outside lock.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Null or empty ids are ignored, and a null map removes the entry. Example:
     * registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves no map for "a".
     */
    public static void registerCacheMap(String instanceId, AudioCacheMap cacheMap) {
        if (instanceId != null && instanceId.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                audioCacheMaps.put(instanceId, cacheMap);
            } else {
                audioCacheMaps.remove(instanceId);
            }
        }
    }

    /**
     * Returns null for a null or empty id, for an id never registered, or before any registration
     * has created the registry.
     */
    public static AudioCacheMap getCacheMap(String instanceId) {
        AudioCacheMap audioCacheMap = null;
        if (instanceId != null && instanceId.length() > 0 && audioCacheMaps != null) {
            audioCacheMap = audioCacheMaps.get(instanceId);
        }
        return audioCacheMap;
    }

    /**
     * Saves under currentFilename only when isModified. Used when the download counter reaches
     * zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (isModified()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that this instance has no file to
     * merge, so mergeCache stops starting merge loads for it. apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String instanceId) {
        if (instanceId != null && instanceId.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + instanceId, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A broadcast changes the map only when its instance
     * matches currentFilename or its URI is already in the current map. Otherwise other instances'
     * downloads would change this map's states. A download this service counted is released from
     * the counter however it ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action. current_cache is true only when the broadcast names
         * currentFilename. A broadcast with no instance id is never current, but its URI can still
         * match the current map through isCached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String instanceId = intent.getStringExtra("com.sollezo.laylay.joker.extra.AUDIO_CACHE_FILENAME");
            boolean current_cache = instanceId != null && instanceId.equals(currentFilename);

            if ("com.sollezo.laylay.joker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
                // Adding the URI here repeats the add that downloadItem makes for downloads it
                // started; the set ignores the duplicate. The counter is not touched, since only
                // downloadItem raises it.
                if (fromUri != null && fromUri.length() > 0 && (current_cache || cacheMap.isCached(fromUri))) {
                    String path = intent.getStringExtra("com.sollezo.laylay.joker.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            // Begins a second if chain. An action matches at most one branch, so DOWNLOADING and
            // the later branches never both run.
            if ("com.sollezo.laylay.joker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current_cache || cacheMap.isCached(fromUri)) {
                        String path = intent.getStringExtra("com.sollezo.laylay.joker.extra.TO_PATH");
                        // The item is flagged and moved to DOWNLOADED in the current map only when
                        // it belongs here. Downloads of other instances go to the updater below
                        // instead.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // A download handed to another instance's updater below plays once the
                        // updater has saved it.
                        if ((current_cache || instanceId == null || instanceId.isEmpty()) && intent.getBooleanExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.sollezo.laylay.joker.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Decides whether this broadcast releases a counted download: always for
                        // the current instance, and for another instance only if the URI is still
                        // pending here. Example: a download tagged "a" whose URI also sits in the
                        // map of the current "b" is released here. One missing from that map is
                        // released by the updater receiver after its SAVED broadcast.
                        boolean do_remove = current_cache;
                        if (!current_cache) {
                            if (isPendingDownload(fromUri)) {
                                do_remove = true;
                            }
                        }
                        // The URI leaves the pending set even when do_remove is false, so a later
                        // updater result for it only broadcasts and does not touch the counter.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // The clamp at zero absorbs extra releases. At zero the changed map is
                        // saved, and stopForeground(true) also removes the download notification.
                        if (do_remove) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    //Not for current cache, transfer downloaded data
                    if (!current_cache) {
                        // Runs even when the URI is not in the current map. All three extras must
                        // be present and non-empty, so a broadcast without an instance id ends
                        // here and is not forwarded.
                        String extracting_instanceId = intent.getStringExtra("com.sollezo.laylay.joker.extra.AUDIO_CACHE_FILENAME");
                        String extracting_uri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
                        String extracting_path = intent.getStringExtra("com.sollezo.laylay.joker.extra.TO_PATH");
                        if (extracting_instanceId == null || extracting_instanceId.isEmpty() || extracting_uri == null || extracting_uri.isEmpty() || extracting_path == null || extracting_path.isEmpty()) {
                            return;
                        }
                        // Every extra of the downloader broadcast is copied, so the autoplay flag
                        // and intent reach the updater. KEY and PATH repeat the URI and path under
                        // the updater's names.
                        Intent i = new Intent("com.sollezo.laylay.joker.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.sollezo.laylay.joker.extra.AUDIO_CACHE_FILENAME", instanceId);
                        i.putExtra("com.sollezo.laylay.joker.extra.KEY", extracting_uri);
                        i.putExtra("com.sollezo.laylay.joker.extra.PATH", extracting_path);
                        // On API 26 and up, ContextCompat uses startForegroundService, which
                        // requires the started service to call startForeground soon after.
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.sollezo.laylay.joker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current_cache || cacheMap.isCached(fromUri))) {
                    long progress_bytes = intent.getLongExtra("com.sollezo.laylay.joker.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.sollezo.laylay.joker.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.sollezo.laylay.joker.extra.TO_PATH");
                    if (filePath == null) {
                        filePath = "";
                    } else {
                        // Keeps only the last path segment, trying '/' and then '\\'. Example:
                        // "/cache/audio/a.mp3" becomes "a.mp3", while a name with neither
                        // separator stays whole.
                        int index = filePath.lastIndexOf('/');
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filePath = filePath.substring(index + 1);
                        }
                    }
                    // The builder is shared and keeps its last content text. downloadItem resets
                    // the text to empty before each start.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Both byte counts are cast to int for setProgress. Passing false asks for a
                    // determinate bar showing progress_bytes out of total_bytes.
                    Notification notification = builder.setContentText(filePath).setProgress((int) total_bytes, (int) progress_bytes, false).build();
                    // Uses the same notification id as startForeground in downloadItem, so this
                    // replaces the foreground notification's content in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sollezo.laylay.joker.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current_cache || cacheMap.isCached(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // The notification and counter are released only for downloads this service
                // counted, as in the DOWNLOADED branch, also after a switch to another instance.
                if (fromUri != null && fromUri.length() > 0 && (current_cache || isPendingDownload(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.sollezo.laylay.joker.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current_cache || cacheMap.isCached(fromUri))) {
                    // The downloader's message, when present, is re-broadcast in the FILE extra;
                    // otherwise broadcastError sends an empty FILE.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String error_message = intent.getStringExtra("com.sollezo.laylay.joker.extra.ERROR_MESSAGE");
                    if (error_message != null && error_message.length() > 0) {
                        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FILE", error_message));
                    } else {
                        broadcastError();
                    }
                }
                // Same release rule as for cancellations: only downloads this service counted
                // lower the counter.
                if (fromUri != null && fromUri.length() > 0 && (current_cache || isPendingDownload(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Makes instanceId current. A registered map is reused and re-attached to this service's
     * callbacks; otherwise a new map is registered and the loader is started for it. With merge
     * set, the items of the outgoing map are copied into the incoming one. currentFilename changes
     * last, after cacheMap.
     */
    private void setCurrentFile(String instanceId, boolean merge) {
        AudioCacheMap cache = getCacheMap(instanceId);
        if (cache == null) {
            // No map exists for this id yet, so it starts empty and optionally copies the old
            // items. It is registered before the load, so the later LOADED handling finds it
            // through getCacheMap.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusListener = statusListener;
            if (merge) {
                cacheMap.mergeFrom(previous);
            }
            registerCacheMap(instanceId, cacheMap);
            startLoader(instanceId);
        } else {
            // Callbacks are attached again because onDestroy detaches them from the map it held,
            // and the static registry can hand back that same map.
            cache.mapCallback = this.mapCallback;
            cache.statusListener = statusListener;
            // The identity check keeps a map from merging into itself, as when a load completes
            // for the map that is already current.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = instanceId;
    }

    /**
     * Both stamps start at zero, so a fresh service reports unmodified until a status change or
     * load happens.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Receives AudioCacheSaver results. Each outcome applies only to savingFilename, clears it,
     * and starts the queued nextFilename load. Only SAVED moves lastSaveTime, so a cancelled or
     * failed save leaves the map modified for the next saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sollezo.laylay.joker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String lastSavedFilename = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
                if (lastSavedFilename != null && lastSavedFilename.equals(savingFilename)) {
                    // The stamp is the time this broadcast arrives, not the time the save began.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FILENAME", lastSavedFilename));
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.sollezo.laylay.joker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String lastSavedFilename = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
                if (lastSavedFilename != null && lastSavedFilename.equals(savingFilename)) {
                    // A cancelled save is re-broadcast as CANCELLED with its file name; a failed
                    // one below becomes a generic ERROR.
                    broadcastCancelled(lastSavedFilename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.sollezo.laylay.joker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String lastSavedFilename = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
                if (lastSavedFilename != null && lastSavedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results for two kinds of load. Ordinary loads come from
     * startLoader and are tracked by loadingFilename. Merge loads come from mergeCache, are marked
     * by MERGE_AND_DELETE, and fold another instance into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // Merge load of another instance: its registered map takes the current items
                    // and becomes cacheMap under currentFilename. That instance's file is then
                    // deleted if present, it is marked not found, and it leaves the registry.
                    // Example: with "b" current, merging "a" leaves a's items plus b's under "b".
                    if (intent.getBooleanExtra("com.sollezo.laylay.joker.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedFiles = false;
                        if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
                            AudioCacheMap cache = getCacheMap(loadedFilename);
                            // With no registered map for the loaded name, nothing is merged and no
                            // LOADED is broadcast.
                            if (cache != null) {
                                cache.mapCallback = mapCallback;
                                cache.statusListener = statusListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs on FileDeleteTask with a callback
                                // that does nothing.
                                File file = getFileStreamPath(loadedFilename);
                                String oldPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(deleted -> {
                                    }).execute(oldPath);
                                }
                                // Marking the instance not found stops mergeCache from starting
                                // another load of it.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (loadedFilename != null && loadedFilename.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(loadedFilename);
                                }
                                mergedFiles = true;
                            }
                        }
                        if (mergedFiles) {
                            // Marking the change makes the next saveIfChanged write the merged map
                            // under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else {
                        // Ordinary load: applied only while the name is still current, so a load
                        // that finishes after a switch leaves cacheMap alone. setCurrentFile with
                        // merge copies the current map's items into the registered one when the
                        // two differ.
                        if (loadedFilename.equals(currentFilename)) {
                            setCurrentFile(loadedFilename, true);
                            if (loadedFilename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                        // Cleared whether or not the name is still current, so a later startLoader
                        // for it is not skipped.
                        if (loadedFilename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                    broadcastCancelled(loadedFilename);
                    loadingFilename = "";
                }
            } else if ("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
                // On a merge load, a missing file only marks the instance not found, with no
                // error. On an ordinary load it is reported as an error, and only for
                // loadingFilename.
                if (intent.getBooleanExtra("com.sollezo.laylay.joker.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else {
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
                // Errors of merge loads are dropped; ordinary ones are reported only for
                // loadingFilename.
                if (!intent.getBooleanExtra("com.sollezo.laylay.joker.extra.MERGE_AND_DELETE", false)) {
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from the updater that stores downloads handed over by
     * FileDownloaderReceiver for other instances. A still-pending URI is released from the counter
     * on any outcome, and only SAVED broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sollezo.laylay.joker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String extracting_uri = intent.getStringExtra("com.sollezo.laylay.joker.extra.KEY");
                if (extracting_uri != null && extracting_uri.length() > 0) {
                    String extracting_path = intent.getStringExtra("com.sollezo.laylay.joker.extra.PATH");
                    // The autoplay extras arrive here because the handover copied every extra of
                    // the downloader broadcast. A cancelled autoplay intent is ignored.
                    if (intent.getBooleanExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.sollezo.laylay.joker.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    if (isPendingDownload(extracting_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(extracting_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(extracting_uri, extracting_path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URI that is no longer pending, having already been released by the
                        // downloader receiver, is still announced as downloaded.
                        broadcastDownloaded(extracting_uri, extracting_path);
                    }
                }
            } else if ("com.sollezo.laylay.joker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String extracting_uri = intent.getStringExtra("com.sollezo.laylay.joker.extra.KEY");
                if (extracting_uri != null && extracting_uri.length() > 0) {
                    if (isPendingDownload(extracting_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(extracting_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sollezo.laylay.joker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String extracting_uri = intent.getStringExtra("com.sollezo.laylay.joker.extra.KEY");
                if (extracting_uri != null && extracting_uri.length() > 0) {
                    if (isPendingDownload(extracting_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(extracting_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused for every download and progress update. The "audio_cache" channel id
     * matches the channel created in onCreate, and setOnlyAlertOnce keeps progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Unlike saveIfChanged, saves whether or not the map changed.
     */
    private void saveCache(String instanceId) {
        startSaver(instanceId, cacheMap);
    }

    /**
     * Order matters here. CachePreferences is initialised before any isCacheAvailable check, and
     * broadcastManager is set before the receivers register through it. On API 26 and up, the
     * "audio_cache" channel must exist before the foreground notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        CachePreferences.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance with a new one, then attaches the
        // status listener that the field initialiser did not.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once, guarded by its null field, and its in-flight name
        // starts empty.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sollezo.laylay.joker.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sollezo.laylay.joker.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sollezo.laylay.joker.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sollezo.laylay.joker.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sollezo.laylay.joker.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sollezo.laylay.joker.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sollezo.laylay.joker.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sollezo.laylay.joker.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sollezo.laylay.joker.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sollezo.laylay.joker.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sollezo.laylay.joker.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sollezo.laylay.joker.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result reaches a service being torn down.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentFilename and cacheMap still name the data to write. The save it starts
        // reports to a saver receiver that is already gone.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may live on in the static registry, so its callbacks into this service are
            // cleared.
            cacheMap.statusListener = null;
            cacheMap.mapCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY keeps the
        // system from recreating the service after it is killed unless start requests are pending.
        String action = intent.getAction();
        if (action.equals("com.sollezo.laylay.joker.AudioCache.action.START")) {

        } else if (action.equals("com.sollezo.laylay.joker.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to currentFilename; if both are empty, startSaver ignores
            // the request.
            String instance_id = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
            if (instance_id == null || instance_id.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    instance_id = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when isModified; without it, the
            // save always runs.
            if (!intent.getBooleanExtra("com.sollezo.laylay.joker.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(instance_id);
            }
        } else if (action.equals("com.sollezo.laylay.joker.AudioCache.action.LOAD_CACHE")) {
            String instance_id = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
            if (instance_id == null || instance_id.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    instance_id = currentFilename;
                }
            }
            // startLoader ignores an empty name or a name whose load is already running.
            startLoader(instance_id);
        } else if (action.equals("com.sollezo.laylay.joker.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.sollezo.laylay.joker.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sollezo.laylay.joker.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sollezo.laylay.joker.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.sollezo.laylay.joker.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.sollezo.laylay.joker.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the set on first use; duplicates are ignored.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new HashSet<>();
        }
        pendingDownloads.add(fromUri);
    }

    boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Switches instances. The same name does nothing. With a current name, the outgoing map is
     * registered and saved under it, and the new instance starts without its items. With no
     * current name yet, items gathered before any name are merged into the new instance. An empty
     * name is ignored.
     */
    public void setCurrentFilename(String instanceId) {
        if (instanceId.length() > 0) {
            if (cacheMap != null) {
                if (instanceId.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    setCurrentFile(instanceId, true);
                    return;
                }
            }
            // Also reached when there is no map at all, as after onDestroy.
            setCurrentFile(instanceId, false);
        }
    }

    /**
     * This setter and the two below do nothing when no map is held.
     */
    public void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /**
     * With no map, returns CacheItem.empty() rather than null. In the same case isCached and
     * isCacheReady return false, and getCachePath returns an empty string.
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return  cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public boolean isCacheReady(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isReady(fromUri);
        }
        return false;
    }

    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Starts a download unless one for the same URI is already pending; that case also returns
     * true. The foreground notification is raised and the counter incremented only when the
     * downloader is started, so each increment has a finish, cancel or error broadcast. A ready
     * item whose file still exists is reported as ALREADY_IN_CACHE and not fetched again unless
     * overwrite is set. Returns false when there is no map, the URI is empty, or caching is
     * unavailable.
     */
    public boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns at once, so no second downloader starts and the counter is not
        // raised twice.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isReady(fromUri)) {
                String cache_path = cacheMap.getPath(fromUri);
                // A ready item whose file is gone falls through and is downloaded again.
                if (new File(cache_path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FROM_URI", fromUri).putExtra("com.sollezo.laylay.joker.extra.TO_PATH", cache_path));
                    return true;
                }
            }
            // Only on this path is the item queued and given a fresh path; when caching is
            // unavailable, nothing changes.
            if (CachePreferences.isCacheAvailable()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists, and the result is
                // ignored.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new path is stored first and then read back from the map for the TO_PATH
                // extra.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                // currentFilename tags the request, so the receivers can later tell whether it
                // belongs to the current instance, even after a switch.
                Intent downloaderIntent = new Intent(this, FileDownloader.class)
                        .putExtra("com.sollezo.laylay.joker.extra.FROM_URI", fromUri)
                        .putExtra("com.sollezo.laylay.joker.extra.TO_PATH", cacheMap.getPath(fromUri))
                        .putExtra("com.sollezo.laylay.joker.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY", autoplay)
                        .putExtra("com.sollezo.laylay.joker.extra.AUDIO_CACHE_FILENAME", currentFilename)
                        .putExtra("com.sollezo.laylay.joker.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.sollezo.laylay.joker.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, and text/html is the one entry
                // in its unacceptable MIME type list.
                downloaderIntent.putExtra("com.sollezo.laylay.joker.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.sollezo.laylay.joker.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises right before the foreground start and the downloader start.
                // The URI becomes pending last, which is what later lets a broadcast tagged with
                // another instance release it.
                activeDownloads++;
                // Enters the foreground with the download notification; PROGRESS broadcasts update
                // it under the same id.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state and counter change later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.sollezo.laylay.joker.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.sollezo.laylay.joker.extra.FROM_URI", fromUri).putExtra("com.sollezo.laylay.joker.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.sollezo.laylay.joker.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Acts only on ready items while caching is available. If the file exists, it is deleted in
     * the background and true is returned before the result; the callback then clears the flag and
     * sets READY, or broadcasts an error. A missing file clears the flag at once, with no
     * broadcast. An empty path returns true without changes.
     */
    public boolean deleteCached(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isCacheAvailable() && cacheMap.isReady(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(deleted -> {
                        if (deleted) {
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setFlag(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a merge load of another instance into the current one, unless that instance is
     * current or marked not found. The loader receiver's MERGE_AND_DELETE branch finishes the
     * work.
     */
    public void mergeCache(String instanceId) {
        if (instanceId.length() > 0) {
            boolean not_found = false;
            if (instanceId != null && instanceId.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    not_found = pref.getBoolean("notfound_" + instanceId, false);
                }
            }
            if (!(not_found || instanceId.equals(currentFilename))) {
                Intent loader_intent = new Intent(this, AudioCacheLoader.class);
                loader_intent.putExtra("com.sollezo.laylay.joker.extra.FILENAME", instanceId);
                // Merge loads skip loadingFilename, so they neither block nor are blocked by an
                // ordinary load.
                loader_intent.putExtra("com.sollezo.laylay.joker.extra.MERGE_AND_DELETE", true);
                startService(loader_intent);
            }
        }
    }

    /**
     * Single-flight per name: a save of the same name that is already running is skipped. A
     * different name replaces savingFilename, so results for the earlier name are then ignored.
     * Example: while "a" saves, startSaver("b") causes a's SAVED to be dropped and b's to count.
     */
    private void startSaver(String instanceId, AudioCacheMap cache) {
        if (instanceId != null && instanceId.length() > 0 && cache != null) {
            if (!instanceId.equals(savingFilename)) {
                Intent saver_intent = new Intent(this, AudioCacheSaver.class);
                // Registering first makes getCacheMap(instanceId) return this map from the moment
                // the saver starts.
                registerCacheMap(instanceId, cache);
                saver_intent.putExtra("com.sollezo.laylay.joker.extra.FILENAME", instanceId);
                savingFilename = instanceId;
                ContextCompat.startForegroundService(this, saver_intent);
            }
        }
    }

    /**
     * Same single-flight rule as startSaver, using loadingFilename. Starting the load also
     * consumes a matching nextFilename.
     */
    void startLoader(String instanceId) {
        if (instanceId != null && instanceId.length() > 0) {
            if (!instanceId.equals(loadingFilename)) {
                Intent loader_intent = new Intent(this, AudioCacheLoader.class);
                loader_intent.putExtra("com.sollezo.laylay.joker.extra.FILENAME", instanceId);
                loadingFilename = instanceId;
                startService(loader_intent);
                if (instanceId.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * LOADED and CANCELLED carry the instance id in FILENAME.
     */
    void broadcastLoaded(String instanceId) {
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FILENAME", instanceId));
    }

    void broadcastCancelled(String instanceId) {
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FILENAME", instanceId));
    }

    /**
     * The generic error carries an empty FILE; broadcastErrorFor adds ERROR_MESSAGE and puts the
     * URI in FILE.
     */
    void broadcastError() {
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FILE", ""));
    }

    /**
     * DOWNLOADED, DOWNLOADING and DELETED all carry the URI in FROM_URI and the path in TO_PATH.
     */
    void broadcastDownloaded(String fromUri, String path) {
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FROM_URI", fromUri).putExtra("com.sollezo.laylay.joker.extra.TO_PATH", path));
    }

    void broadcastDownloading(String fromUri, String path) {
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FROM_URI", fromUri).putExtra("com.sollezo.laylay.joker.extra.TO_PATH", path));
    }

    void broadcastErrorFor(String fromUri, String message) {
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.ERROR_MESSAGE", message).putExtra("com.sollezo.laylay.joker.extra.FILE", fromUri));
    }

    void broadcastDeleted(String fromUri, String path) {
        broadcastManager.sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCache.broadcast.DELETED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sollezo.laylay.joker.extra.FROM_URI", fromUri).putExtra("com.sollezo.laylay.joker.extra.TO_PATH", path));
    }
}
