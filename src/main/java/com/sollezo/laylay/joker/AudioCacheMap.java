/*
 * Keeps cache records keyed by URI string in a HashMap guarded by the instance's own monitor.
 * Every setter goes through change(), which creates a missing record, applies one field update
 * under the lock and then notifies statusListener outside it. mergeFrom copies another map's
 * records in without ever holding both maps' locks. write and read turn the map into a JSON object
 * with one entry per URI, holding state, pinned, path and position. The static load and save lock
 * the class, so file access is serialized with AudioCacheUpdater, which takes the same class lock
 * around its whole read-change-save sequence.
 */
package com.sollezo.laylay.joker;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one instance, by URI. It is used from the main thread, from tasks and from
 * the cache services' worker threads, so every access is synchronized. Each change of a record is
 * reported to statusListener with the record's URI.
 */
public class AudioCacheMap {
    /**
     * Reports the outcome of a map-level file deletion for the record's URI.
     */
    public interface MapCallback {
        void onResult(String key, String path, boolean success);
    }

    /**
     * A shared instance built with no MapCallback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile, so one set on any thread is seen by setters on worker threads
     * without taking the lock.
     */
    public volatile MapCallback mapCallback;
    public volatile Listener statusListener;
    /**
     * Read and written only under this map's monitor, except in read(), which fills a map no other
     * thread can see yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    /**
     * Returns whether the record actually changed, which decides whether the listener is called.
     */
    private interface Change {
        boolean apply(CacheItem item);
    }

    /**
     * Applies a change to the record, creating it when missing, and reports it when something
     * changed. The listener is called outside the lock.
     */
    private void change(String key, Change change) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            boolean created = item == null;
            if (created) {
                item = new CacheItem();
                items.put(key, item);
            }
            // A newly created record is reported even when apply returns false, so listeners
            // always learn that a URI now has a record.
            if (!change.apply(item) && !created) {
                return;
            }
            // The state is captured under the lock, so the listener receives this change's value
            // even if another thread changes the record before the call.
            state = item.state;
        }
        // The volatile field is read once into a local, so clearing it concurrently between the
        // check and the call cannot cause a null dereference.
        Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        change(key, item -> {
            boolean changed = item.state != state;
            item.state = state;
            return changed;
        });
    }

    public void setFlag(String key, boolean flag) {
        change(key, item -> {
            boolean changed = item.pinned != flag;
            item.pinned = flag;
            return changed;
        });
    }

    public void setPath(String key, String path) {
        change(key, item -> {
            boolean changed = !item.path.equals(path);
            item.path = path;
            return changed;
        });
    }

    public void setProgress(String key, int position) {
        change(key, item -> {
            boolean changed = item.position != position;
            item.position = position;
            return changed;
        });
    }

    /**
     * A copy of the record, or an empty record for an unknown URI.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned, so callers cannot change a record without going through change() and
        // its listener.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * True when there is a record for the URI, in any state.
     */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the record's file is marked available and has a path.
     */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.path.length() > 0;
    }

    /**
     * The record's local path, or "" for an unknown URI.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The directory is read from CachePreferences on every call, so a new setting affects only
     * paths created afterwards. Records keep the paths they already store.
     */
    public String getDirectory() {
        return CachePreferences.getDirectory().getAbsolutePath();
    }

    /**
     * A path in the cache directory that is the same for the same URI and keeps its file name, so
     * the download notification can show it.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the other map's records into this one. On the same URI the other record wins field by
     * field, only where it is set, so a record without a file does not drop this one's file.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so two maps merging into each other cannot deadlock. The records are copied too,
        // because CacheItem is mutable.
        synchronized (other) {
            copy = new HashMap<>(other.items);
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                entry.setValue(new CacheItem(entry.getValue()));
            }
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem from = entry.getValue();
            change(entry.getKey(), item -> {
                boolean changed = false;
                // NONE in the other record counts as unset and never overwrites a state here.
                if (from.state != CacheItem.CacheState.NONE && from.state != item.state) {
                    item.state = from.state;
                    changed = true;
                }
                // The path and the pinned flag travel together and only when the other path is
                // non-empty. A record with path "" and pinned true therefore changes neither.
                if (from.path.length() > 0 && (!from.path.equals(item.path) || from.pinned != item.pinned)) {
                    item.path = from.path;
                    item.pinned = from.pinned;
                    changed = true;
                }
                // A position of 0 counts as unset, so a record that was never played cannot reset
                // a saved position.
                if (from.position != 0 && from.position != item.position) {
                    item.position = from.position;
                    changed = true;
                }
                return changed;
            });
        }
    }

    /**
     * Synchronized so the records cannot change while they are being iterated.
     */
    synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("path", item.path)
                    .put("position", item.position));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads the whole stream into memory before parsing, because the JSON text is parsed in
        // one piece.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // "state" is required, and getString throws JSONException when it is missing. The
            // other fields fall back to false, "" and 0 through the opt* getters.
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.pinned = record.optBoolean("pinned");
            item.path = record.optString("path");
            item.position = record.optInt("position");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Reads the map saved under the instance id in the app's files; a missing file throws
     * FileNotFoundException. Saver, loader and updater share this lock.
     */
    static synchronized AudioCacheMap load(Context context, String instanceId) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(instanceId)) {
            return read(in);
        }
    }

    /**
     * MODE_PRIVATE replaces the file's contents. The class lock is taken before map.write takes
     * the map's lock, the same order AudioCacheUpdater uses.
     */
    static synchronized void save(Context context, String instanceId, AudioCacheMap map) throws IOException, JSONException {
        try (OutputStream out = context.openFileOutput(instanceId, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }
}
