/*
 * Runs each audio screen (Audio606968, 71 and 76, one parameter each) through its jobs from a
 * launcher intent, with a server on port 8765 for every test and a SystemHost whose AudioService
 * the assertions read. open() builds and resumes the activity, drains the main looper and settles
 * the host. Tests then drive views, menus and context items and compare what shows, what the
 * service holds and what was started. The helpers share a, controller and host, and started() and
 * shared() consume Robolectric's queues, so each call sees only what came since the previous one.
 */
package com.sollezo.laylay.joker;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.sollezo.laylay.joker.AudioService.PlaybackState.Paused;
import static com.sollezo.laylay.joker.AudioService.PlaybackState.Playing;
import static com.sollezo.laylay.joker.AudioService.PlaybackState.Stopped;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The jobs of the audio screens, each run on every screen from its launcher
 * entry, with the stand-in server on the port the resources name; then the rules the jobs rest on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private static final String P = "com.sollezo.laylay.joker.";
    private static final String X = P + "extra.";
    private static final String URL = "http://localhost:8765/audio/";
    /**
     * The text shared for the first episode: its title, then the artist, album and year from the
     * feed, then its link.
     */
    private static final String EPISODE = "Listening to Episode 1 (Stand-in Author, Stand-in Podcast, 2020) " + URL + "episode1.wav";
    /** Each screen's title, then its rows. */
    private static final Map<String, List<String>> SCREENS = Map.of(
            "Audio606968", asList("Tones", "Low Tone", "High Tone", "Remote Song", "Live Radio"),
            "Audio606971", asList("Podcast", "Episode 1", "Episode 2", "Episode 3", "Bonus Song", "Live Radio"),
            "Audio606976", asList("Mixed Playlist", "Middle Tone", "Episode 1", "Episode 2", "Episode 3", "Live Radio"));

    /**
     * "{0}" names each run after its screen, as in opensWithTitleRowsAndControls[Audio606971].
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return asList(new Object[]{"Audio606968"}, new Object[]{"Audio606971"}, new Object[]{"Audio606976"});
    }

    private final String name;
    private final Class<? extends Activity> cls;
    private final List<String> rows;
    /** An expandable playlist holds a podcast feed; 68's does not. */
    private final boolean expandable;
    /** The row of a remote file, with a link, and of the live stream. */
    private final int file;
    private final String fileUrl;
    private final int stream;
    private final String manager;

    /**
     * JUnit makes a new instance for each test, so every test starts and stops its own server on
     * the same port.
     */
    private final StandInServer server = new StandInServer(8765);
    private SystemHost host;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private AppCompatActivity a;

    public ScreensTest(String name) throws ClassNotFoundException {
        this.name = name;
        cls = Class.forName(P + name).asSubclass(Activity.class);
        // A view of the list without the title, so rows.get(0) is the first row.
        rows = SCREENS.get(name).subList(1, SCREENS.get(name).size());
        expandable = !name.equals("Audio606968");
        // rows.indexOf gives -1 when a screen lacks the row. Here "Remote Song" is row 2 of 68,
        // and "Episode 1" is row 0 of 71 and row 1 of 76.
        file = rows.indexOf(expandable ? "Episode 1" : "Remote Song");
        fileUrl = URL + (expandable ? "episode1" : "song1") + ".wav";
        // Every screen listed has Live Radio, yet the tests still check stream >= 0 before using
        // it.
        stream = rows.indexOf("Live Radio");
        // For example "com.sollezo.laylay.joker.Audio606971.PlaylistManager.", the prefix of that
        // screen's manager actions.
        manager = P + name + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        server.start();
        // Setting a sound needs mounted storage; soundsThatCannotBeSetGiveTheirToast removes it
        // for its own case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new SystemHost();
        // The single AudioService the screens bind to; tests read playback state from it directly.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // controller is null when finish() already destroyed the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // Clears the static descriptor transform and the metadata that
        // showsTrackInfoThatSurvivesRecreation registers.
        DataSource.reset();
    }

    // ---- open

    @Test
    public void opensWithTitleRowsAndControls() {
        if (expandable) {
            // No saved file yet: the load finds none, so the list is expanded, the spinner turning until it is done.
            start(launcher());
            // The screen was only started, not settled, so the LOAD is still queued and can be
            // checked and run by hand; it asks for a saved file no older than one day.
            Intent load = started().get(0);
            assertEquals(manager + "action.LOAD", load.getAction());
            assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
            host.run(load);
            // Between the load and the expansion the refresh item shows its spinner; settling lets
            // the expansion finish and collapses it.
            assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
            host.settle();
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        } else {
            open();
        }
        assertEquals(SCREENS.get(name).get(0), a.getSupportActionBar().getTitle());
        assertEquals(rows, rows());
        // Row 0 is selected (bold) but nothing plays, so its state mark is hidden.
        assertEquals(asList(true, false, INVISIBLE), asList(bold(0), bold(1), mark(0)));
        // Nothing is prepared: "No track", zero times, play shown, pause gone and the seek bar
        // disabled.
        assertEquals(asList("No track", "0:00", "0:00", VISIBLE, GONE, false), controls());
        if (expandable) {
            // The next start reads the saved file and expands nothing.
            finish();
            // Cleared so that only this second start's runs are checked; the first start saved the
            // expanded list, so this one loads it and sends no EXPAND.
            host.ran.clear();
            open();
            assertEquals(rows, rows());
            assertTrue(actions(host.ran).contains(manager + "action.LOAD"));
            assertFalse(actions(host.ran).contains(manager + "action.EXPAND"));
        }
    }

    // ---- play, pause, previous, next

    @Test
    public void playsFromRowsAndButtons() {
        open();
        row(1).performClick();
        host.settle();
        // A row click plays that row at once, and the bold and the mark move to it.
        assertEquals(asList(Playing, rows.get(1)), asList(service.getPlaybackState(), service.getCurrentItem().title));
        assertEquals(asList(rows.get(1), "0:00", "0:02", GONE, VISIBLE, true), controls());
        // The seek bar's max is the duration in milliseconds: 2000 ms shows as "0:02".
        assertEquals(2000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals(asList(false, true, INVISIBLE, VISIBLE), asList(bold(0), bold(1), mark(0), mark(1)));
        // Moving the looper clock on by one second moves the shown time to "0:01".
        later(1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        List<Object> controls = controls();
        assertEquals(asList(Paused, VISIBLE, GONE), asList(service.getPlaybackState(), controls.get(3), controls.get(4)));
        // A paused row shows the pause icon as its state mark.
        assertEquals(R.drawable.ic_pause_black_24dp,
                shadowOf(((ImageView) row(1).findViewById(R.id.track_row_state)).getDrawable()).getCreatedFromResId());
        View time = a.findViewById(R.id.time_current);
        // While paused, the current time blinks: hidden after 500 ms, then shown again after
        // another 500.
        later(500);
        assertEquals(INVISIBLE, time.getVisibility());
        later(500);
        assertEquals(VISIBLE, time.getVisibility());

        tap(R.id.play);
        assertEquals(asList(Playing, rows.get(1)), asList(service.getPlaybackState(), service.getCurrentItem().title));
        tap(R.id.next);
        assertEquals(asList(Playing, rows.get(2), rows.get(2), true), asList(service.getPlaybackState(),
                service.getCurrentItem().title, text(R.id.track_title), bold(2)));
        tap(R.id.prev);
        assertEquals(asList(rows.get(1), rows.get(1)), asList(service.getCurrentItem().title, text(R.id.track_title)));
    }

    @Test
    public void previousAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() {
        // The service already holds a different playlist before the screen opens.
        Playlist other = other();
        service.setPlaylist(other);
        open();
        // With another playlist in the service, next and previous move only the bold selection;
        // the service keeps its playlist, its index and its stopped state.
        tap(R.id.next);
        assertEquals(asList(false, true), asList(bold(0), bold(1)));
        tap(R.id.prev);
        assertEquals(asList(true, false), asList(bold(0), bold(1)));
        assertEquals(asList(other, 0, Stopped, "No track"),
                asList(service.getCurrentPlaylist(), other.getCurrentIndex(), service.getPlaybackState(), text(R.id.track_title)));
    }

    // ---- seek

    @Test
    public void seeksWhilePlaying() {
        open();
        row(0).performClick();
        host.settle();
        SeekBar bar = a.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag. The service then sits at 1.5 s, and the check allows up
        // to 100 ms more.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle();
        assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);
        // 1500 ms shows as "0:01", the whole seconds rounded down.
        assertEquals(asList(1500, "0:01"), asList(bar.getProgress(), text(R.id.time_current)));
    }

    // ---- shuffle and repeat

    @Test
    public void shuffleAndRepeatAreStoredAndComeBack() {
        open();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // Shuffle is off at first, so its filter gives the off colour, and the play button's
        // filter gives the on colour.
        Object off = shuffle.getColorFilter();
        Object on = ((ImageView) a.findViewById(R.id.play)).getColorFilter();
        List<Object> seen = new ArrayList<>();
        List<Object> lit = new ArrayList<>();
        Predicate<ImageView> isLit = button -> button.getColorFilter().equals(on) && !button.getColorFilter().equals(off);
        // Each click steps one mode: shuffle on, repeat one track, repeat all, repeat off, shuffle
        // off. After each click the toast, the icon and the lit state are collected in turn.
        for (ImageView button : asList(shuffle, repeat, repeat, repeat, shuffle)) {
            button.performClick();
            seen.add(ShadowToast.getTextOfLatestToast());
            seen.add(shadowOf(button.getDrawable()).getCreatedFromResId());
            lit.add(isLit.test(button));
        }
        int sh = R.drawable.ic_shuffle_black_24dp;
        int re = R.drawable.ic_repeat_black_24dp;
        // Only ONE_TRACK swaps the icon to repeat-one; repeat off keeps the plain repeat icon,
        // just unlit.
        assertEquals(asList("Shuffle is on", sh, "Repeating the current track", R.drawable.ic_repeat_one_black_24dp,
                "Repeating all tracks", re, "Repeat is off", re, "Shuffle is off", sh), seen);

        // The options menu sets the same modes in the service, and they outlast recreation:
        // checked in the menu and lit on both indicators.
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                asList(service.getShuffleMode(), service.getRepeatMode()));
        controller.recreate();
        a = (AppCompatActivity) controller.get();
        host.settle();
        assertEquals(asList(true, true), asList(menu().findItem(R.id.shuffle_mode_on).isChecked(),
                menu().findItem(R.id.repeat_mode_all).isChecked()));
        // The indicators are lit (the title colour) when on, and in the control colour when off.
        lit.add(isLit.test(a.findViewById(R.id.indicator_shuffle)));
        lit.add(isLit.test(a.findViewById(R.id.indicator_repeat)));
        // Five values from the clicks (on, on, on, off, off), then two after recreation.
        assertEquals(asList(true, true, true, false, false, true, true), lit);
    }

    // ---- track info

    @Test
    public void showsTrackInfoThatSurvivesRecreation() throws Exception {
        // Row 0 is a bundled asset (68, 76) or a remote file (71); its tags come from the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset descriptor maps to the key "asset", so one set of tags covers any bundled
        // file; 71's row 0 is a remote file, so its key is the url.
        DataSource tagged = DataSource.toDataSource(name.equals("Audio606971") ? fileUrl : "asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "1999");
        // On this small screen the dialog's scroll view can move, which is what lets scrollTo(0,
        // 40) take effect.
        RuntimeEnvironment.setQualifiers("w320dp-h240dp");
        open();
        String description = rowText(0, R.id.track_row_subtitle);
        // The long-press menu lists five entries, and "Track info" is picked.
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                longPress(0, "Track info"));
        Dialog info = info();
        // 68 titles the dialog with the row, 71 and 76 with the tag.
        assertEquals(asList(expandable ? "Tagged" : rows.get(0), "Artist", "Album", "1999", null, description), fields(info));

        // After recreation the dialog is shown again with the same fields and the same scroll
        // offset of 40.
        ScrollView scroll = info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        controller.recreate();
        a = (AppCompatActivity) controller.get();
        host.settle();
        // Android restores a managed dialog by creating and preparing it again; the shadow activity does not.
        a.showDialog(2);
        // Drains the main looper so the created dialog is showing before it is read.
        idle();
        info = ShadowDialog.getLatestDialog();
        assertEquals(asList(expandable ? "Tagged" : rows.get(0), "Artist", "Album", "1999", null, description), fields(info));
        assertEquals(40, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());

        // A progress dialog restored after its fetch has gone has nothing to fetch.
        a.showDialog(3);
        idle();
        // Dialog id 3 with nothing left to fetch ends in this toast.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamInfoShowsTheStationStatusOnceItHasOne() throws Exception {
        open();
        // Live Radio's info carries the station status from the server's status page, and its
        // title adds the current song after a blank line.
        longPress(stream, "Track info");
        String status = "The stream is online.\nListeners: 0 now, 0 unique\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 128 kbps";
        assertEquals(asList("Live Radio\n\nSilence, Take 1", null, null, null, status, "A live Shoutcast stream"), fields(info()));
        close();
        // Without a status page the dialog opens without status, and the url is remembered ...
        server.setStatusPage(false);
        longPress(stream, "Track info");
        assertEquals(asList("Live Radio", null, null, null, null, "A live Shoutcast stream"), fields(info()));
        close();
        // ... so later it opens at once, without asking again.
        server.setStatusPage(true);
        longPress(stream, "Track info");
        // Read without info(), which would wait, to show the dialog is already showing.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(asList("Live Radio", null, null, null, null, "A live Shoutcast stream"), fields(info));
    }

    // ---- set as ringtone, notification sound, alarm sound

    @Test
    public void setsTheAlarmSoundAfterBothPermissions() throws Exception {
        open();
        // WRITE_SETTINGS is denied first, so the app asks for it before anything else.
        writeSettings(false);
        longPress(0, "Set as alarm sound");
        assertEquals(a.getString(R.string.write_settings_permission_request), confirm(DialogInterface.BUTTON_POSITIVE));
        // The settings screen for this package is started for a result, with request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(asList(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:com.sollezo.laylay.joker", 50),
                asList(settings.intent.getAction(), settings.intent.getDataString(), settings.requestCode));
        writeSettings(true);
        // With the permission now allowed, that result leads on to the storage request with code
        // 3.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(asList(3, WRITE_EXTERNAL_STORAGE), asList(storage.requestCode, storage.requestedPermissions[0]));

        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The copy is expected at row 1 of the external audio table; its output stream is captured
        // so the bytes written can be counted.
        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(host.app.getContentResolver()).registerOutputStream(uri, copy);
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);
        // The storage grant lets the copy and the setting go ahead, and settling waits for them.
        a.onRequestPermissionsResult(3, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(asList(P + "SetRingtoneService.RINGTONE_SET"), got);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // The alarm sound is row 0: the episode for 71, otherwise the screen's first asset, e.g.
        // "Audio606968".substring(5) is "606968", giving "audio/606968_1.wav".
        byte[] track = name.equals("Audio606971") ? StandInServer.wav("episode1")
                : read(host.app.getAssets().open("audio/" + name.substring(5) + "_1.wav"));
        // Equal sizes show that the whole track was copied.
        assertEquals(track.length, copy.size());
    }

    // ---- share

    @Test
    public void sharesATrackAndWhatPlays() {
        open();
        // 68 shares "Remote Song" with its link only; the episodes also add their details.
        longPress(file, "Share");
        assertEquals(expandable ? EPISODE : "Listening to Remote Song " + fileUrl, shared());
        row(file).performClick();
        host.settle();
        option(R.id.share);
        // Once the row plays, the share option uses the player's title and link.
        assertEquals("Listening to " + rows.get(file) + " " + fileUrl, shared());
    }

    // ---- refresh

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        open();
        if (!expandable) {
            // 68 has nothing to expand, so it has no refresh item.
            assertNull(menu().findItem(R.id.refresh));
            return;
        }
        // Refresh expands again with the server up and then down; either way the spinner stops and
        // the rows stay the same.
        for (boolean serverUp : new boolean[]{true, false}) {
            if (!serverUp) {
                server.stop();
            }
            host.ran.clear();
            option(R.id.refresh);
            assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
            host.settle();
            assertTrue(actions(host.ran).contains(manager + "action.EXPAND"));
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
            assertEquals(rows, rows());
        }
        // Left running again, as setUp started it.
        server.start();
    }

    // ---- go to current track, stop

    @Test
    public void goesToTheCurrentTrackAndStops() {
        open();
        option(R.id.goto_current_track);
        // With nothing playing, the toast is the only result.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        host.settle();
        option(R.id.stop);
        host.settle();
        List<Object> controls = controls();
        // After stop the title is empty rather than "No track", the time is back at 0:00, play is
        // shown and row 0 loses its mark.
        assertEquals(asList(Stopped, "", "0:00", VISIBLE, GONE, INVISIBLE), asList(service.getPlaybackState(),
                controls.get(0), controls.get(1), controls.get(3), controls.get(4), mark(0)));
    }

    // ---- the cache and playback groups of the context menu

    @Test
    public void cacheAndPlaybackGroupsFallBackToIntents() {
        open();
        // The item id is the row position and the group picks the job: 11 downloads and then
        // plays, 12 only downloads.
        assertTrue(context(11, file));
        Intent download = single(started(), P + "AudioCache.action.DOWNLOAD");
        assertEquals(asList(AudioCacheService.class.getName(), fileUrl, true), asList(download.getComponent().getClassName(),
                download.getStringExtra(X + "FROM_URI"), download.getBooleanExtra(X + "AUTOPLAY", false)));
        // The download carries a pending PLAY intent naming the track index, the playlist id (the
        // activity's class name), the manager prefix and the title.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(X + "AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(asList(P + "audio.action.PLAY", file, cls.getName(), manager, rows.get(file)), asList(play.getAction(),
                play.getIntExtra(X + "TRACK_INDEX", -1), play.getStringExtra(X + "PLAYLIST_ID"),
                play.getStringExtra(X + "PLAYLIST_MANAGER_PREFIX"), play.getStringExtra(X + "TITLE")));
        // Nested inside it is a pending LOAD of the screen's playlist file, named after the
        // screen, e.g. "Audio606968_playlist.json".
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(X + "PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(asList(manager + "action.LOAD", name + "_playlist.json"),
                asList(load.getAction(), load.getStringExtra(P + "PlaylistManager.extra.FILENAME")));

        assertTrue(context(12, file));
        download = single(started(), P + "AudioCache.action.DOWNLOAD");
        assertEquals(asList(fileUrl, false, false), asList(download.getStringExtra(X + "FROM_URI"),
                download.getBooleanExtra(X + "AUTOPLAY", true), download.hasExtra(X + "AUTOPLAY_INTENT")));
        if (stream >= 0) {
            // A live stream is never downloaded.
            context(11, stream);
            context(12, stream);
        }
        // Cancelling needs the bound cache service.
        assertTrue(context(13, file));
        // Draining again finds nothing: neither the live-stream downloads nor the cancel (group
        // 13) started a service.
        assertEquals(emptyList(), started());

        // Groups 15, 16 and 17 start PLAY, PAUSE and STOP for the player, and host.run hands each
        // intent to the service.
        assertTrue(context(15, 1));
        host.run(single(started(), P + "audio.action.PLAY"));
        assertEquals(asList(Playing, rows.get(1)), asList(service.getPlaybackState(), service.getCurrentItem().title));
        later(500);
        // Group 18, half a second into playback, puts the position back near the start.
        assertTrue(context(18, 1));
        assertTrue(service.getPosition() < 100);
        assertTrue(context(16, 1));
        host.run(single(started(), P + "audio.action.PAUSE"));
        assertEquals(Paused, service.getPlaybackState());
        assertTrue(context(17, 1));
        host.run(single(started(), P + "audio.action.STOP"));
        assertEquals(Stopped, service.getPlaybackState());
        // Group 19 starts a DELETE for the cached file.
        assertTrue(context(19, file));
        assertEquals(fileUrl, single(started(), P + "AudioCache.action.DELETE").getStringExtra(X + "FROM_URI"));
    }

    // ---- up navigation and ads

    @Test
    public void hasNoUpNavigationAndAnEmptyAdArea() {
        open();
        // DISPLAY_HOME_AS_UP is clear, and a home selection is not handled: no activity starts and
        // the screen does not finish.
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(asList(null, false), asList(shadowOf(a).getNextStartedActivity(), a.isFinishing()));
        View ads = a.findViewById(R.id.contentAdLayout);
        // The ad area stays hidden.
        assertEquals(GONE, ads.getVisibility());
    }

    // ---- the rules the jobs rest on

    @Test
    public void permissionStepsDropTheRequestWhenRefused() {
        open();
        // WRITE_SETTINGS refused at the app's prompt: a later result finds nothing to set.
        writeSettings(false);
        longPress(0, "Set as ringtone");
        confirm(DialogInterface.BUTTON_NEGATIVE);
        writeSettings(true);
        // The result comes after a refusal at the app's prompt, so no storage permission is
        // requested.
        shadowOf(a).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(a).getLastRequestedPermission());
        // Storage with a rationale: the app explains, then the system asks with the same code.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        longPress(0, "Set as notification sound");
        // With a rationale the app shows its own message first, and the system request then uses
        // code 2.
        assertEquals(a.getString(R.string.file_save_permission_request), confirm(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        // Denied: nothing is set, and nothing stays pending for a later answer.
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        // A denial starts nothing; a grant that comes afterwards finds no track waiting and gives
        // a toast instead.
        a.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(emptyList(), started());
        a.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(asList(emptyList(), "Could not get the selected track."), asList(started(), ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void soundsThatCannotBeSetGiveTheirToast() {
        open();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        if (stream >= 0) {
            longPress(stream, "Set as notification sound");
            assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        }
        // Without a phone the ringtone entry is left out, and choosing it directly (group 1) only
        // gives a toast.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(0, null).contains("Set as ringtone"));
        context(1, 0);
        assertEquals("This device has no phone, so a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());
        // With storage removed, group 3 (the alarm sound) gives a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        context(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
        // None of these cases started a service.
        assertEquals(emptyList(), started());
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsGone() {
        open();
        row(1).performClick();
        host.settle();
        tap(R.id.pause);
        View time = a.findViewById(R.id.time_current);
        finish();
        // Once the screen is gone, the blinking no longer toggles the time view.
        int shown = time.getVisibility();
        later(500);
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void autoPlayTrackPlaysOnceThePlaylistAndServiceMeet() {
        // An idle service: 68 plays the track as soon as it is bound; after a load, only a busy service plays it.
        open(launcher().putExtra("AutoPlayTrack", 1));
        // The expandable screens load first, which leaves the idle service stopped; 68 has no load
        // and plays row 1 at once.
        assertEquals(expandable ? Stopped : Playing, service.getPlaybackState());
        finish();
        // A service paused on another playlist: every screen plays the track.
        service.setPlaylist(other());
        // The service plays and then pauses another playlist.
        host.run(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class));
        host.run(new Intent(P + "audio.action.PAUSE", null, host.app, AudioService.class));
        assertEquals(Paused, service.getPlaybackState());
        open(launcher().putExtra("AutoPlayTrack", 1));
        // The auto-played track switches the service to this screen's playlist, whose id is the
        // activity's class name.
        assertEquals(asList(Playing, cls.getName(), rows.get(1)),
                asList(service.getPlaybackState(), service.getCurrentPlaylist().id, service.getCurrentItem().title));
    }

    @Test
    public void shareTextCases() {
        if (expandable) {
            // Before the playlist exists: the app's title.
            start(launcher());
            option(R.id.share);
            // Before the playlist is loaded, the share text falls back to the app's title.
            assertEquals("Listening to Tone Player", shared());
            host.settle();
        } else {
            open();
        }
        // Nothing prepared: the current row, with its details and link.
        option(R.id.share);
        // With nothing prepared, row 0 is shared: for 71 that is Episode 1 with its details and
        // link, elsewhere just the title.
        String first = name.equals("Audio606971") ? EPISODE : "Listening to " + rows.get(0);
        assertEquals(first, shared());
        // A prepared track: the player's title, and the link of a remote track.
        row(0).performClick();
        host.settle();
        option(R.id.share);
        // A prepared track shares the player's title, with a link only for 71's remote episode.
        assertEquals("Listening to " + rows.get(0) + (name.equals("Audio606971") ? " " + fileUrl : ""), shared());
    }

    // ---- helpers

    private Intent launcher() {
        // An explicit launcher intent for this screen's class.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, cls.getName());
    }

    private void start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(cls, intent).setup();
        a = (AppCompatActivity) controller.get();
        // Runs what the screen posted to the main looper.
        idle();
    }

    private void finish() {
        // Nulled so tearDown does not destroy the activity a second time.
        controller.pause().stop().destroy();
        controller = null;
    }

    private void open() {
        open(launcher());
    }

    private void open(Intent intent) {
        start(intent);
        // start() alone leaves queued service starts unrun, as the LOAD check in
        // opensWithTitleRowsAndControls relies on; open() also settles the host.
        host.settle();
    }

    private static void idle() {
        // The paused main looper runs posted tasks only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        // Moves the looper clock on by millis and runs everything due by then, which drives the
        // time display and the blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done, while background tasks finish. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of 10 ms, about 20 seconds; the sleep lets background threads finish,
        // and the idle delivers what they posted.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails if done never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        // Settling after a tap lets the service act and the screen update.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Title, current time, total time, play and pause visibility, seek bar enabled. */
    private List<Object> controls() {
        return asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total),
                a.findViewById(R.id.play).getVisibility(), a.findViewById(R.id.pause).getVisibility(),
                a.findViewById(R.id.seekbar).isEnabled());
    }

    /** The row at that position, scrolled into view and laid out. */
    private View row(int position) {
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(position);
        // 20 ms lets the scroll lay the row out; findViewHolderForAdapterPosition gives null for a
        // row not laid out, and the next call then throws.
        later(20);
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Each row is read through row(), which scrolls to it, so rows off screen are read too.
        for (int i = 0; i < ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(rowText(i, R.id.track_row_title));
        }
        return titles;
    }

    private boolean bold(int position) {
        android.graphics.Typeface typeface = ((TextView) row(position).findViewById(R.id.track_row_title)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && typeface.getStyle() == android.graphics.Typeface.BOLD;
    }

    private int mark(int position) {
        return row(position).findViewById(R.id.track_row_state).getVisibility();
    }

    private Menu menu() {
        // The options menu is taken from the appcompat action-bar Toolbar.
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void option(int id) {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses a row and picks the entry with that title from its context menu; returns the entries. */
    private List<String> longPress(int position, String entry) {
        // The long press must be handled, and its menu is then the latest alert dialog.
        assertTrue(row(position).performLongClick());
        idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.add(menu.getAdapter().getItem(i).toString());
        }
        if (entry != null) {
            // indexOf gives -1 for an entry that is not listed.
            menu.clickOnItem(entries.indexOf(entry));
            idle();
        }
        return entries;
    }

    /** A context-menu item of that group for that row, as onContextItemSelected receives it. */
    private boolean context(int group, int position) {
        // The row position as the item id, and the job as the group: the pair that
        // onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = a.onContextItemSelected(item);
        idle();
        return handled;
    }

    /** The services started and not yet run, leaving out the binding of the player service. */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // Each call drains the queue, so a later call sees only newer starts.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            // The player service's START, sent for binding, is left out.
            if (!(P + "audio.action.START").equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private static Intent single(List<Intent> intents, String action) {
        // There must be exactly one intent, with that action.
        assertEquals(asList(action), actions(intents));
        return intents.get(0);
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        intents.forEach(intent -> actions.add(intent.getAction()));
        return actions;
    }

    /** The text of the app's confirmation dialog, after pressing one of its buttons. */
    private String confirm(int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before clicking, since the click dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    private void writeSettings(boolean allowed) {
        // MODE_ERRORED refuses the WRITE_SETTINGS app-op and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The track info dialog, once its fetch is done. */
    private static Dialog info() throws InterruptedException {
        // The dialog is ready once it is showing and has its title view.
        until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the track info dialog with OK and drops it, so the next one is prepared as Android prepares each. */
    private void close() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing dialog 2 makes the next showDialog create it again instead of reusing it.
        a.removeDialog(2);
        idle();
    }

    /** Title, artist, album, year, stream status and description of the track info dialog; null when hidden. */
    private static List<String> fields(Dialog dialog) {
        List<String> fields = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // GONE and INVISIBLE both read as null.
            fields.add(view.getVisibility() == VISIBLE ? view.getText().toString() : null);
        }
        return fields;
    }

    private String shared() {
        // Consumes the next started activity, which must be a plain-text send.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_SEND, "text/plain"), asList(intent.getAction(), intent.getType()));
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Another screen's playlist, as the player service holds it. */
    private static Playlist other() {
        // A single asset track of type "asset", with the playlist id "other".
        return new Playlist.PlaylistExpander("other", "Other").addTracks(new String[]{"audio/606968_2.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the whole stream into the buffer.
        in.transferTo(out);
        return out.toByteArray();
    }
}
