/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and may check its age, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE stores the current playlist under a filename. CANCEL is acted
 * on earlier, in onStartCommand on the main thread, through a flag and the loader and expander
 * references that the worker checks. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, where the static helpers read it. Outcomes go out as local broadcasts; the
 * static currentPlaylist carries the playlist between intents.
 */
package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio606968_PlaylistManager extends IntentService {

    /**
     * Used both as the SharedPreferences file name and as the prefix of every broadcast action
     * sent here.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.sollezo.laylay.joker.Audio606968.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus; broadcastError copies it into its STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Only onStartCommand sets it, and nothing resets it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelRequested;

    public Audio606968_PlaylistManager() {
        super("Audio606968_PlaylistManager");
        // This value is not persisted, so readStatus still returns the stored or UNKNOWN status
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The explicit 0 below overrides the one-day default that onHandleIntent uses when the extra
     * is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.LOAD", null, context, Audio606968_PlaylistManager.class);
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when loading succeeded and the age check passed; otherwise it
     * returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel
     * or a failed load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Kept in the field so a CANCEL or onDestroy can mark this load cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so time spent in load does not count towards the playlist's
            // age.
            long nowMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                return loadedPlaylist;
            }
            long ageMillis = nowMillis - playlistLoader.savedAtMillis;
            // Example: maxAgeMillis 86400000 with a save 172800000 ms ago gives STALE; a save time
            // in the future gives a negative age, also STALE.
            if ((maxAgeMillis > 0L) && (((ageMillis < 0L) || (ageMillis > maxAgeMillis)))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                loadedPlaylist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.notifyPlaylistLoaded(loadedPlaylist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * The trailing dot makes this text plus "broadcast.PLAYLIST_SAVED" equal the action that
     * savePlaylist sends, and likewise for the other broadcasts.
     */
    public static String getPreferencesName() {
        return "com.sollezo.laylay.joker.Audio606968.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; a save that
     * throws IOException falls through to the same error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load; onDestroy leaves this one alone while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here is what keeps a successful save from reaching the error steps
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, and commit writes synchronously, so readStatus in another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                prefsedit.putString("STATUS", status.name());
                prefsedit.commit();
            }
        }
    }

    /**
     * Callers set the status first, because the STATUS extra is read from the field; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted value, not the field, so they work without a reference
        // to the running service.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which the service lifecycle creates before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; a load or an expansion that has started or is
        // running is.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the filename check, so an empty filename moves LOADING to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAge = intent.getLongExtra("com.sollezo.laylay.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first and wins even over a loaded playlist; a cancelled
                // expander from an earlier EXPAND in this instance counts too.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when nothing was loaded and nothing was cancelled; the STATUS extra
                    // tells STALE, NOT_FOUND and ERROR_LOADING apart, or is still LOADING after a
                    // failed load.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static playlist; without one, it reports ERROR_EXPANDING with no
            // extras.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist != null) {
                Playlist newPlaylist = null;
                String basePlaylistId = basePlaylist.id;
                String filename = null;
                boolean savePlaylist = false;
                // Each id names a string-array resource, and all four arrays are read before
                // addTracks is called.
                int filesResourceId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.sollezo.laylay.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so a requested save then ends in ERROR_SAVING
                // inside savePlaylist.
                if (!"".equals(filename) && intent.getBooleanExtra("com.sollezo.laylay.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    savePlaylist = true;
                }
                // A cancel before the start leaves newPlaylist null; the final else-if below then
                // skips the error report.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand can cancel it while addTracks and
                        // build run.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (playlistExpander != null) {
                            String[] filenameRes = resources.getStringArray(filesResourceId);
                            String[] titlesRes = resources.getStringArray(titlesResourceId);
                            String[] descriptionsRes = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypesRes = resources.getStringArray(trackTypesResourceId);
                            // The new playlist takes these fields from the base playlist, along
                            // with its id and name.
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.category = basePlaylist.category;
                            newPlaylist = playlistExpander.addTracks(filenameRes, titlesRes, descriptionsRes, trackTypesRes).build();
                        }
                    }
                }
                // An expander cancelled mid-build is reported as cancelled even if build returned
                // a playlist.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (newPlaylist != null) {
                    // Order: status EXPANDED, AudioService told with the base playlist, the static
                    // playlist replaced and its id broadcast, then the optional save, which moves
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(basePlaylist);
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.sollezo.laylay.joker.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelRequested) {
                    // A cancel already reported CANCELLED_EXPANDING above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself; this early call also covers the null and
            // empty cases it rejects.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME"));
        } else if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sollezo.laylay.joker.Audio606968.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
