/*
 * Exercises AudioService against ShadowMediaPlayer, where every source reports a 2000 ms duration.
 * FAILS_NOW throws when its source is set, and FAILS_LATER raises an error 100 ms into playback.
 * Each broadcast from the service is reduced to a short string in events, so a test can compare a
 * whole sequence at once. command calls onStartCommand directly and idles without moving the
 * clock, while idle(ms) advances the looper so playback moves on or tracks complete.
 */
package com.sollezo.laylay.joker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.sollezo.laylay.joker.";
    private static final String OWNER = P + "Audio606968";
    private static final String FAILS_LATER = "http://localhost/fails.wav";
    private static final String FAILS_NOW = "http://localhost/missing.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED is recorded as the state name, the others as "ACTION extra". */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Setting FAILS_NOW as a data source throws this IOException straight away.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FAILS_NOW), new IOException("gone"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            if (source.equals(DataSource.toDataSource(FAILS_LATER))) {
                // An error is scheduled 100 ms into playback of FAILS_LATER.
                info.scheduleErrorAtOffset(100, 1, -1004);
            }
            return info;
        });
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Strips the prefix and "broadcast.", so an entry reads like "POSITION_CHANGED
                // 1200".
                String action = i.getAction().substring(P.length() + "broadcast.".length());
                if (action.equals("STATE_CHANGED")) {
                    events.add(i.getStringExtra(P + "extra.STATE"));
                } else if (action.equals("POSITION_CHANGED")) {
                    events.add(action + " " + i.getIntExtra(P + "extra.SEEK_POSITION", -1));
                } else if (action.equals("TRACK_CHANGED")) {
                    events.add(action);
                } else {
                    // ERROR records its message, and NOW_PLAYING_TEXT_CHANGED records its text.
                    events.add(action + " " + i.getStringExtra(P + "extra." + (action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT")));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist("file", "file", "shoutcast");
    }

    private static Playlist playlist(String... types) {
        String[] urls = new String[types.length], titles = new String[types.length], descriptions = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            urls[i] = "http://localhost/" + i + ".wav";
            titles[i] = "T" + i;
            descriptions[i] = "";
        }
        return new Playlist.PlaylistExpander(OWNER, "Test").addTracks(urls, titles, descriptions, types).build();
    }

    private void command(String action, int index) {
        // TRACK_INDEX is always sent; the tests pass -1 when a command picks no track.
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor moves the looper clock, so 300 ms of idling advances the playback position by
        // 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(int index) {
        // The playback state is checked on both the service and the playlist, because each holds
        // its own copy.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals("T" + index, service.getCurrentItem().title);
    }

    @Test
    public void playPreparesPlaysAndBroadcasts() {
        service.setPlaylist(playlist);
        command("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED T1", "Playing"), events);
        assertPlaying(1);
        // A track of type file is streamed from its url.
        assertTrue(service.isPrepared() && service.isStreaming());
        assertEquals("T1", service.getTrackTitle());
        assertEquals(2000, service.getDuration());
        idle(300);
        assertEquals(300, service.getPosition());

        command("PLAY", 2);
        assertPlaying(2);
        // The shoutcast track reports a duration of -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void assetTracksOpenFromFolderAndUrl() {
        playlist = playlist("asset", "asset");
        playlist.getItem(0).url = "606968_1.wav";
        playlist.getItem(1).url = "audio/606968_2.wav";
        // Track 0 is a bare name under folder "audio", while track 1 already includes the folder.
        // Track 1 must still open after the folder is cleared.
        playlist.folder = "audio";
        service.setPlaylist(playlist);
        command("PLAY", 0);
        assertPlaying(0);
        // Asset tracks are not streamed.
        assertFalse(service.isStreaming());
        playlist.folder = "";
        command("PLAY", 1);
        assertPlaying(1);
    }

    @Test
    public void pauseResumeSeekAndStop() {
        service.setPlaylist(playlist);
        command("PLAY", 0);
        idle(500);
        command("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        idle(500);
        // While paused, the position stays at 500 even though another 500 ms passed.
        assertEquals(500, service.getPosition());
        events.clear();
        service.seekTo(1200);
        idle(0);
        assertEquals(1200, service.getPosition());
        command("PLAY", 0);
        assertPlaying(0);
        command("STOP", -1);
        // The seek gives POSITION_CHANGED 1200, PLAY resumes from there, and STOP follows.
        assertEquals(Arrays.asList("POSITION_CHANGED 1200", "Playing", "Stopped"), events);
        assertSame(playlist, service.getCurrentPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // After STOP the playlist is kept, but the position reads -1 and nothing is prepared.
        assertEquals(-1, service.getPosition());
        assertFalse(service.isPrepared() || service.isStreaming());
    }

    @Test
    public void nextPreviousAndCompletionWrap() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        command("PLAY", 0);
        command("NEXT", -1);
        assertPlaying(1);
        command("PREVIOUS", -1);
        assertPlaying(0);
        playlist = playlist("file", "file");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        command("PLAY", 1);
        // 2100 ms passes the 2000 ms duration, so track 1 completes and ALL_TRACKS wraps to track
        // 0.
        idle(2100);
        assertPlaying(0);
    }

    @Test
    public void completionFollowsRepeatMode() {
        playlist = playlist("file", "file");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 1);
        events.clear();
        idle(2100);
        // Completion under ONE_TRACK prepares the same track again, producing the same four events
        // as a fresh PLAY.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED T1", "Playing"), events);
        assertPlaying(1);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(2100);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // With repeat OFF, completion stops playback and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playFromPendingIntentLoadsThePlaylist() throws IOException {
        // The saved file is the one the pending PLAY's load intent names.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio606968_playlist.json");
        service.onStartCommand(pendingPlay("Audio606968_playlist.json"), 0, 1);
        // Before the manager loads the playlist, the service is already Preparing and has the
        // title from the TITLE extra.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals("T1", service.getTrackTitle());
        loadInManager();
        assertEquals(OWNER, service.getCurrentPlaylist().id);
        playlist = service.getCurrentPlaylist();
        assertPlaying(1);

        events.clear();
        service.onStartCommand(pendingPlay("none.json").putExtra(P + "extra.PLAYLIST_ID", P + "Other"), 0, 1);
        loadInManager();
        // A missing file under another playlist id stops the service and then reports
        // error_no_playlist.
        assertEquals(Arrays.asList("Stopped", "Preparing", "Stopped", "ERROR " + app.getString(R.string.error_no_playlist)), events);
    }

    private Intent pendingPlay(String file) {
        // Builds a PLAY for track 1 carrying the owner, the manager prefix and the title. It also
        // carries a PendingIntent that starts the manager's LOAD for the given file.
        Intent load = Audio606968_PlaylistManager.createLoadIntent(app, file);
        return new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", OWNER)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio606968_PlaylistManager.getPreferencesName())
                .putExtra(P + "extra.TITLE", "T1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, NextId.next(), load, PendingIntent.FLAG_IMMUTABLE));
    }

    /** Runs the LOAD the service sent through the manager, on this thread. */
    private void loadInManager() {
        Intent load = shadowOf(app).getNextStartedService();
        // The manager's request is taken from the started-service queue and handled directly.
        Robolectric.buildService(Audio606968_PlaylistManager.class).create().get().onHandleIntent(load);
        idle(0);
    }

    @Test
    public void notificationWhilePlayingOpensTheOwner() {
        service.setPlaylist(playlist);
        command("PLAY", 0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("T0", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // The content intent opens the OWNER class with fromNotification set and no AutoPlayTrack
        // extra.
        assertFalse(open.hasExtra("AutoPlayTrack"));
        command("STOP", -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playerErrorsEndStoppedThenError() {
        playlist = playlist("file", "file");
        playlist.getItem(0).url = FAILS_LATER;
        playlist.getItem(1).url = FAILS_NOW;
        service.setPlaylist(playlist);
        command("PLAY", 0);
        events.clear();
        idle(200);
        command("PLAY", 1);
        String error = "ERROR " + app.getString(R.string.error_unable_to_start_audio_service);
        // FAILS_LATER errors within the 200 ms idle, and FAILS_NOW fails on PLAY. Each failure
        // gives Stopped followed by the unable-to-start error.
        assertEquals(Arrays.asList("Stopped", error, "Stopped", error), events);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void playRules() {
        service.setPlaylist(playlist);
        playlist.setCurrentIndex(1);
        service.startPosition = 700;
        command("PLAY", -1);
        assertPlaying(1);
        assertEquals(700, service.getPosition());
        // startPosition is used for one prepare and then reset to 0.
        assertEquals(0, service.startPosition);
        // The item that plays is not restarted by a second PLAY.
        events.clear();
        command("PLAY", 1);
        assertTrue(events.isEmpty());
        // Paused while preparing: prepared, but it starts only on the next PLAY.
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        // PAUSE arrives before the looper runs, so preparation completes with the pause already
        // set.
        service.onStartCommand(new Intent(P + "audio.action.PAUSE"), 0, 1);
        idle(0);
        assertTrue(service.isPrepared() && service.isPaused());
        command("PLAY", 0);
        assertPlaying(0);
    }

    @Test
    public void playlistHandOverAndStoppedSkip() {
        service.setPlaylist(playlist);
        command("PLAY", 0);
        service.setPlaylist(null);
        // setPlaylist(null) keeps the current playlist.
        assertSame(playlist, service.getCurrentPlaylist());
        Playlist old = playlist;
        playlist = playlist("file", "file", "shoutcast");
        playlist.setCurrentIndex(0);
        service.setPlaylist(playlist);
        assertEquals(AudioService.PlaybackState.Stopped, old.playbackState);
        // A new playlist with an index set stops the old one and starts playing at that index.
        assertPlaying(0);
        assertTrue(service.isPrepared());

        command("STOP", -1);
        events.clear();
        command("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        // NEXT while stopped moves the index but only broadcasts Stopped again.
        assertEquals(Arrays.asList("Stopped"), events);
    }
}
