/*
 * Runs one MediaPlayer at a time on the main thread and drives it as a state machine: Stopped,
 * Preparing, then Playing or Paused. Start commands arrive through onStartCommand, and MediaPlayer
 * callbacks return to onPrepared, onCompletion and fail. setState is the single place that records
 * the state, updates the playlist's playbackState, moves the service in or out of the foreground
 * and broadcasts STATE_CHANGED. A PLAY for a playlist the service does not hold fires that
 * playlist's load PendingIntent. It then waits for notifyPlaylistLoaded, which the manager calls
 * on a worker thread and which is posted back to the main thread through the static instance.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the activities hand over with MediaPlayer. It is started with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions and bound for the getters below. Every change of state
 * is written to the playlist object (current index, playbackState) before it is broadcast through
 * LocalBroadcastManager, because the activities show that same object. While a track is
 * preparing, playing or paused the service runs in the foreground with one ongoing notification.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The getters return these action strings, and onStartCommand compares incoming actions
     * against them.
     */
    private static final String ACTION_PLAY = "com.sollezo.laylay.joker.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.sollezo.laylay.joker.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.sollezo.laylay.joker.audio.action.STOP";
    private static final String ACTION_PREV = "com.sollezo.laylay.joker.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.sollezo.laylay.joker.audio.action.NEXT";
    /**
     * Prefixes for extra keys and broadcast actions. Every broadcast is sent through send(), which
     * adds CATEGORY_DEFAULT.
     */
    private static final String EXTRA = "com.sollezo.laylay.joker.extra.";
    private static final String BROADCAST = "com.sollezo.laylay.joker.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * A single ID is used, so each startForeground call updates one notification instead of
     * posting another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static entry points the playlist managers call from their
     * worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Millisecond offset at which the next prepared track starts; reset to 0 once used.
     */
    public int startPosition;

    // Read from worker threads too, so these are volatile and never ask the MediaPlayer.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and releasePlayer. It guards every call on the player outside
     * the playback commands.
     */
    private volatile boolean prepared;
    private volatile String trackTitle = "";
    /**
     * Set by every PLAY, skip and completion, and cleared by a pause during preparing; onPrepared
     * checks it.
     */
    private volatile boolean playOnReady;
    /**
     * A fallback used only while there is no playlist; setRepeatMode writes both this field and
     * the playlist's own value.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from the last PLAY and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /**
     * A new instance is created for each track and is null when nothing is loaded.
     */
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    // A PLAY from a PendingIntent whose playlist the service does not hold waits here for the load.
    private String pendingPlaylistId;
    /**
     * The index the waiting PLAY asked for; it is used once the playlist arrives.
     */
    private int pendingIndex;
    /**
     * Registered only while pendingPlaylistId is set, for the manager's PLAYLIST_NOT_LOADED and
     * ERROR broadcasts. fail() stops the service, and stopping unregisters the receiver through
     * cancelPendingLoad.
     */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fail(getString(R.string.error_no_playlist));
        }
    };

    /**
     * Called on a playlist manager's worker thread with the playlist it has just loaded. A PLAY
     * waiting for that playlist is resumed on the main thread.
     */
    public static void notifyPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the service used is the same one that was checked.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The load is handed to the main thread, where every other state change happens. This
            // is what lets player and the pending fields stay non-volatile.
            service.handler.post(() -> service.onPlaylistLoaded(loaded));
        }
    }

    /**
     * Called on a playlist manager's worker thread with the playlist as it was before expansion.
     * Nothing is needed here: the activity hands the expanded copy over itself.
     */
    public static void notifyPlaylistExpanded(Playlist original) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel must exist on Android O and later before startForeground can post to it.
        // Creating it again on each onCreate keeps an existing channel's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The instance is published last, after the handler exists, so notifyPlaylistLoaded never
        // finds a service without a handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so loads finishing during teardown are no longer posted.
        instance = null;
        cancelPendingLoad();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The activities also bind with the PLAY intent, so the action is not acted on here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPrevAction().equals(action)) {
            skip(false);
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Replaces the playlist without interrupting the track that plays; null is ignored. The new
     * object takes the player's state, and one that is dropped is marked stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // The dropped playlist is marked Stopped, so its screen stops showing it as playing.
        // Passing the same object again leaves it unchanged.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Whether a track that finishes preparing starts playing; PLAY sets it.
     */
    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Preparing or playing.
     */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the loaded track is read from the network rather than from the assets.
     */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && state != PlaybackState.Stopped && !item.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /**
     * Position in ms, or -1 when nothing is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length in ms, or -1 when nothing is prepared or the track is a live stream.
     */
    public int getDuration() {
        AudioItem item = currentItem;
        // A Shoutcast stream reports -1 even while prepared.
        return prepared && !item.source.isLiveStream() ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track and reports the position; otherwise the next track starts there.
     */
    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", msec));
        } else {
            // For example, seekTo(30000) during preparing makes onPrepared seek to 30000 and then
            // reset the field to 0.
            startPosition = msec;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own value wins over the field whenever a playlist is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A PLAYLIST_ID the service does not hold (a PendingIntent sent after a download) makes the
     * service send PLAYLIST_LOAD_INTENT and wait for notifyPlaylistLoaded with that id.
     */
    private void onPlay(Intent intent) {
        // The default of -1 lets play() pick the playlist's current index.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        // A new PLAY drops any earlier wait, along with its receiver.
        cancelPendingLoad();
        playOnReady = true;
        // No id, or the id of the held playlist, plays within the current playlist.
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(index);
            return;
        }
        // The old playlist's screen sees it stop; the title shows until the playlist arrives.
        releasePlayer();
        // This runs while the old playlist is still set, so setState marks it Stopped before it is
        // dropped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        playlist = null;
        currentItem = null;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        trackTitle = title != null ? title : "";
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // The manager's prefix comes from the intent; for example, a prefix "p." listens for
        // "p.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is triggered, so a failure broadcast from
        // that load cannot be missed.
        broadcastManager.registerReceiver(loadFailedReceiver, filter);
        // Preparing is set only after pendingPlaylistId, so the notification already opens the
        // waiting playlist's screen.
        setState(PlaybackState.Preparing);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot load anything, so the wait ends in an error.
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void onPlaylistLoaded(Playlist loaded) {
        // A load for another id, or one arriving when nothing is waiting, is ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        cancelPendingLoad();
        setPlaylist(loaded);
        // A PAUSE during the wait clears playOnReady and sets Paused, so the arriving playlist
        // ends Stopped instead of playing.
        if (playOnReady) {
            play(pendingIndex);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    private void cancelPendingLoad() {
        if (pendingPlaylistId != null) {
            // Unregistering only while an id is pending keeps this call paired with the
            // registration in onPlay.
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            pendingPlaylistId = null;
        }
    }

    /**
     * Index -1 means the playlist's current item, else the first. The item already loaded is
     * resumed when paused and left alone when preparing or playing; any other is prepared.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, index -1 with a current index of 3 plays track 3. If the current index is
        // also invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // A null item, for example from an empty playlist, leaves everything as it was.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // A paused item that is not yet prepared was paused while preparing. It goes back to
        // Preparing, and the playOnReady that PLAY set makes onPrepared start it.
        if (player == null || !AudioItem.isSameItem(currentItem, item)) {
            prepare(item);
        } else if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        }
    }

    /**
     * Assets are opened from folder/url (url alone without a folder); other tracks by url.
     */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        // A missing or empty title falls back to the url.
        trackTitle = item.title != null && !item.title.isEmpty() ? item.title : item.url;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> onCompletion());
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            fail(getString(R.string.error_unable_to_start_audio_service));
            return true;
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null or
                // empty folder gives "a.mp3".
                String path = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
                // openFd only works for assets stored uncompressed; a compressed one throws an
                // IOException here and fails the track.
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_unable_to_start_audio_service));
            return;
        }
        // The state is set before the track broadcasts, so their receivers already see Preparing.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", trackTitle));
    }

    private void onPrepared() {
        prepared = true;
        // A saved offset is applied before start, so playback begins there.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        if (playOnReady) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // A track paused while preparing ends prepared and Paused. A later PLAY resumes it
            // through the Paused-and-prepared branch of play().
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist's repeat and shuffle modes decide what follows; at the end the service stops.
     */
    private void onCompletion() {
        // advance returns false at the end of the playlist when the repeat mode does not continue,
        // and the service stops then.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playOnReady = true;
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * A stopped service only moves the playlist's selection; otherwise the new track plays.
     */
    private void skip(boolean forward) {
        if (playlist == null || !(forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
            return;
        }
        // Stopped is set again, so listeners get a STATE_CHANGED for the moved selection without a
        // track being started.
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            playOnReady = true;
            prepare(playlist.getCurrentItem());
        }
    }

    /**
     * A track still preparing is kept, but does not start when ready.
     */
    private void pause() {
        // player is non-null here, because Playing is set only right after player.start().
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            playOnReady = false;
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist is kept, so the activities still see the Stopped broadcast.
     */
    private void stop() {
        cancelPendingLoad();
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service keeps running while activities are still bound to it.
        stopSelf();
    }

    /**
     * Stopped goes out first: the activities blank the title on Stopped, and the message must
     * stay.
     */
    private void fail(String message) {
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        // prepared is cleared first, so getters that check it stop calling the player before it is
        // released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Stopped leaves the foreground and removes the notification. Every other state calls
        // startForeground again, which refreshes the notification's title.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        send(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /**
     * Opens the screen that owns the playlist (its id is the activity's class name), without
     * AutoPlayTrack, so tapping it does not restart the track.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(trackTitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // While a load is pending no playlist is held, so the waiting id names the screen.
        String owner = playlist != null ? playlist.id : pendingPlaylistId;
        if (owner != null) {
            Intent intent = new Intent().setClassName(this, owner).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its
            // extras are replaced each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers whose filters include that category match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
