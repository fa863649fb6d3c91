/*
 * Drives Playlist, its PlaylistExpander and AudioItem directly, and Audio606968_PlaylistManager
 * through onHandleIntent on the test thread. Each manager call goes through run(), which builds
 * the action intent from name and value pairs, clears the recorded broadcasts, handles the intent,
 * drains the main looper and returns the stored status with the broadcast names. The receiver
 * registered in setUp is the only writer of events. The manager's current playlist is static, so
 * each manager test sets it before acting.
 */
package com.sollezo.laylay.joker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Requests use M + ".action." + name and broadcasts M + ".broadcast." + name, while extras
     * take the separate EXTRA prefix.
     */
    private static final String M = "com.sollezo.laylay.joker.Audio606968.PlaylistManager";
    private static final String EXTRA = "com.sollezo.laylay.joker.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private Audio606968_PlaylistManager manager;

    @Before
    public void setUp() {
        // The service is created but never started; the tests call onHandleIntent themselves, so
        // each action finishes before run() reads the status.
        manager = Robolectric.buildIntentService(Audio606968_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + ".broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips M plus ".broadcast." (11 characters), so
                // "…PlaylistManager.broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                events.add(intent.getAction().substring(M.length() + 11));
            }
        }, filter);
    }

    /** Runs a manager action; gives the stored status followed by the broadcasts sent. */
    private String run(String action, Object... extras) {
        Intent intent = new Intent(M + ".action." + action);
        // Extras come as name, value pairs; an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // Unboxing picks the primitive putExtra overload, so a Long such as a max age stays a
            // long extra and an Integer stays an int; every other value is cast to String, and a
            // value of another type throws ClassCastException.
            if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        // Cleared first, so the result lists only the broadcasts of this one action.
        events.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager hands its broadcasts to receivers through the main looper, so they
        // reach events only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // A result reads like "SAVED [PLAYLIST_EXPANDED, PLAYLIST_SAVED]": the stored status, a
        // space, then the list's toString.
        return Audio606968_PlaylistManager.readStatus(app) + " " + events;
    }

    private Playlist.PlaylistExpander screenExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // buildsPlaylistFromScreenArrays checks that build() carries this key into the playlist.
        expander.cacheKey = "Audio606968/playlist_1046630_245788_606968";
        return expander;
    }

    private static Playlist list(String... urls) {
        List<AudioItem> items = new ArrayList<>();
        for (String url : urls) {
            // Each title is "t" plus the url, the description is null and the source is FILE; only
            // the url order matters to the tests that use it.
            items.add(new AudioItem(url, "t" + url, null, AudioItem.Source.FILE));
        }
        return new Playlist(items);
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Each entry reads like "audio/606968_1.wav=ASSET", so comparing lists also checks the
            // source each track was given.
            urls.add(playlist.getUrl(i) + "=" + playlist.getItem(i).source);
        }
        return urls;
    }

    // The screen builds its playlist from its four arrays, no network.
    @Test
    public void buildsPlaylistFromScreenArrays() {
        // The four arrays hold files, titles, descriptions and track types, index for index, and
        // the type decides each item's Source.
        Playlist.PlaylistExpander expander = screenExpander().withResources(app, R.array.Audio606968_track_files,
                R.array.Audio606968_track_titles, R.array.Audio606968_track_descriptions, R.array.Audio606968_track_types);
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.playlistId = "com.sollezo.laylay.joker.Audio606968";
        Playlist playlist = expander.build();

        // Asset paths become ASSET, the remote file FILE and the stream SHOUTCAST, in array order,
        // with nothing fetched.
        assertEquals(Arrays.asList("audio/606968_1.wav=ASSET", "audio/606968_2.wav=ASSET",
                "http://localhost:8765/audio/song1.wav=FILE", "http://localhost:8765/stream=SHOUTCAST"), urls(playlist));
        assertEquals("High Tone", playlist.getItem(1).title);
        assertEquals("A live Shoutcast stream", playlist.getItem(3).description);
        assertEquals("com.sollezo.laylay.joker.Audio606968", playlist.id);
        assertEquals("Audio606968/playlist_1046630_245788_606968", playlist.cacheKey);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // A fresh playlist starts on track 0 even with shuffle on.
        assertEquals(0, playlist.getCurrentIndex());
        // Only 68's arrays have no expandable track; the arrays of 71 and 76 each hold one, which
        // is why those two screens expand.
        assertFalse(Playlist.hasExpandableTracks(app, R.array.Audio606968_track_types, R.array.Audio606968_track_files));
        assertTrue(Playlist.hasExpandableTracks(app, R.array.Audio606971_track_types, R.array.Audio606971_track_files));
        assertTrue(Playlist.hasExpandableTracks(app, R.array.Audio606976_track_types, R.array.Audio606976_track_files));
    }

    // A podcast track becomes the feed's episodes, as the manager's EXPAND builds them.
    @Test
    public void expandsPodcastFeedIntoEpisodes() {
        // Port 0 picks a free port, and server.url builds the addresses on it.
        StandInServer server = new StandInServer(0);
        server.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Mine");
            expander.description = "Kept";
            // " Podcast", with its leading space and capital letter, still marks the first track
            // as a feed: it is replaced by three episodes, and the asset track follows unchanged.
            Playlist playlist = expander.addTracks(new String[]{server.url("/podcast.xml"), "audio/606968_1.wav"},
                    new String[]{"Feed", "Tone"}, new String[]{"d", "e"}, new String[]{" Podcast", ""}).build();

            assertEquals(Arrays.asList(server.url("/audio/episode1.wav") + "=FILE", server.url("/audio/episode2.wav") + "=FILE",
                    server.url("/audio/episode3.wav") + "=FILE", "audio/606968_1.wav=ASSET"), urls(playlist));
            AudioItem episode = playlist.getItem(1);
            // The episode's title, description, artist, album and year come from the feed.
            assertEquals(Arrays.asList("Episode 2", "Tone number 2.", "Stand-in Author", "Stand-in Podcast", "2020"),
                    Arrays.asList(episode.title, episode.description, episode.artist, episode.album, episode.year));
            // The image, author and category also come from the feed, while the expander's own id,
            // name and description are kept over it.
            assertEquals(Arrays.asList("owner", "Mine", "Kept", server.url("/page.html"), "Stand-in Author", "Testing"),
                    Arrays.asList(playlist.id, playlist.name, playlist.description, playlist.imageUrl, playlist.author,
                            playlist.category));

            // The title and description arrays are empty here, shorter than the files; a feed that
            // cannot be fetched makes build() return null without counting as cancelled.
            Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("owner", null)
                    .addTracks(new String[]{server.url("/missing.xml")}, new String[0], new String[0], new String[]{"podcast"});
            assertNull(broken.build());
            assertFalse(broken.isCancelled());
        } finally {
            server.stop();
        }
        Playlist.PlaylistExpander cancelled = screenExpander().withResources(app, R.array.Audio606968_track_files,
                R.array.Audio606968_track_titles, R.array.Audio606968_track_descriptions, R.array.Audio606968_track_types);
        // withResources already counts as started; cancel() before build() makes build() return
        // null and isCancelled() true.
        assertTrue(cancelled.isStarted());
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    // Through the manager: EXPAND saves, SAVE and LOAD round-trip the playlist.
    @Test
    public void managerExpandsSavesAndLoads() {
        Playlist.PlaylistExpander base = screenExpander();
        base.playlistId = "com.sollezo.laylay.joker.Audio606968";
        // The current playlist holds only the screen's id; after EXPAND it holds four tracks, and
        // the id reaches the loaded copy.
        Audio606968_PlaylistManager.setCurrentPlaylist(base.build());
        // SAVE_AFTER_EXPANDING makes this one action expand and then write t.json, so two
        // broadcasts come in that order and the status reads SAVED.
        assertEquals("SAVED [PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run("EXPAND", "FILES_RES_ID", R.array.Audio606968_track_files,
                "TITLES_RES_ID", R.array.Audio606968_track_titles, "DESCRIPTIONS_RES_ID", R.array.Audio606968_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio606968_track_types, "FILENAME", "t.json", "SAVE_AFTER_EXPANDING", true));
        Playlist saved = Audio606968_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, saved.size());
        // Every field is changed before the second save, so the loaded copy proves each one is
        // written and read back.
        saved.name = "N";
        saved.description = "D";
        saved.imageUrl = "I";
        saved.author = "A";
        saved.category = "C";
        saved.cacheKey = "K";
        saved.folder = "F";
        saved.getItem(2).year = "1999";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.setCurrentIndex(2);
        // The changes made through saved appear in the loaded copy, so SAVE writes the playlist
        // the manager returned.
        assertEquals("SAVED [PLAYLIST_SAVED]", run("SAVE", "FILENAME", "t.json"));

        // With the current playlist cleared, LOAD must rebuild it from the file; assertNotSame
        // then shows it is a new object.
        Audio606968_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("FRESH [PLAYLIST_LOADED]", run("LOAD", "FILENAME", "t.json"));
        Playlist loaded = Audio606968_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(urls(saved), urls(loaded));
        assertTrue(loaded.getItem(3).isSameAs(saved.getItem(3)));
        // The item's artist was never set, and it comes back null rather than empty.
        assertEquals(Arrays.asList("com.sollezo.laylay.joker.Audio606968", "N", "D", "I", "A", "C", "K", "F", "1999", null),
                Arrays.asList(loaded.id, loaded.name, loaded.description, loaded.imageUrl, loaded.author, loaded.category,
                        loaded.cacheKey, loaded.folder, loaded.getItem(2).year, loaded.getItem(2).artist));
        // expansionMode is never set here yet reads AUTOMATIC, and the current index 2 comes back
        // together with both modes.
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, Playlist.ExpansionMode.AUTOMATIC, 2),
                Arrays.asList(loaded.shuffleMode, loaded.repeatMode, loaded.expansionMode, loaded.getCurrentIndex()));
    }

    @Test
    public void loadAndSaveErrors() throws Exception {
        Audio606968_PlaylistManager.setCurrentPlaylist(list("a"));
        // An empty file name fails in both directions with the ERROR broadcast.
        assertEquals("ERROR_SAVING [ERROR]", run("SAVE", "FILENAME", ""));
        assertEquals("ERROR_LOADING [ERROR]", run("LOAD", "FILENAME", ""));
        // A missing file gives NOT_FOUND, not an error.
        assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED]", run("LOAD", "FILENAME", "none.json"));
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            // Truncated JSON: the file exists but cannot be parsed.
            out.write("{\"savedAtMillis\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        // A parse failure sends PLAYLIST_NOT_LOADED, where the empty name sent ERROR.
        assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED]", run("LOAD", "FILENAME", "bad.json"));
    }

    // The manager's max-age rule on the saved time: older than the limit, or in the future, is STALE; 0 turns it off.
    @Test
    public void maxAgeRule() throws Exception {
        Audio606968_PlaylistManager.setCurrentPlaylist(list("a", "b"));
        run("SAVE", "FILENAME", "age.json");
        File file = new File(app.getFilesDir(), "age.json");
        long now = System.currentTimeMillis();
        // Each row is {savedAtMillis, MAX_AGE_MILLISECS, 1 if FRESH}. Saved a day and an hour ago
        // with a one-day limit is STALE, and an hour in the future is STALE. Saved a day less an
        // hour ago is FRESH. Saved thirty days ago with limit 0 is FRESH, since 0 turns the rule
        // off.
        for (long[] c : new long[][]{{now - DAY - 3600000, DAY, 0}, {now + 3600000, DAY, 0}, {now - DAY + 3600000, DAY, 1},
                {now - 30 * DAY, 0, 1}}) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Only savedAtMillis is replaced; the rest of the file stays as the first SAVE wrote
            // it.
            Files.write(file.toPath(), json.put("savedAtMillis", c[0]).toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(c[2] == 1 ? "FRESH [PLAYLIST_LOADED]" : "STALE [PLAYLIST_NOT_LOADED]",
                    run("LOAD", "FILENAME", "age.json", "MAX_AGE_MILLISECS", c[1]));
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = list("a", "b", "c");
        // OFF: stops at both ends
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        // MANUAL moves a to b and COMPLETED moves b to c, so the index is 2; at the end both
        // reasons return false and leave it there.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertTrue(p.previous());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK: a completed track repeats, "next" moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        // ALL_TRACKS: wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // COMPLETED from index 2 wraps to 0, then previous() from 0 wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // no current track: next starts at the first
        p.setCurrentIndex(-1);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // An empty list has nothing to move to, so advance returns false.
        assertFalse(list().advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist p = list("a", "b", "c", "d", "e", "f");
        AudioItem third = p.getItem(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() changes only the play order: the item at position 2 is still the same object.
        p.shuffle();
        assertSame(third, p.getItem(2));
        List<Integer> played = new ArrayList<>();
        p.setCurrentIndex(-1);
        // From -1 with repeat off, COMPLETED steps through the shuffled order once and then
        // returns false, so played holds each index exactly once.
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        List<Integer> sorted = new ArrayList<>(played);
        // sort(null) uses natural order; a sorted list of 0 to 5 shows that no track was skipped
        // or played twice.
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        // previous() walks the shuffled order backwards, from played[5] through played[4] down to
        // played[0].
        for (int n = 4; n >= 0; n--) {
            assertTrue(p.previous());
            assertEquals(played.get(n), (Integer) p.getCurrentIndex());
        }
        assertTrue(p.matchesOrder(p));
        // Back in SEQUENTIAL, advancing follows index order again, so 3 goes to 4.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void matchesAndMatchesOrder() {
        Playlist a = list("a", "b");
        Playlist other = list("x");
        a.id = "one";
        other.id = "one";
        // matches compares ids only: the two lists share no tracks.
        assertTrue(a.matches(other));
        assertFalse(a.matches(null));
        other.id = "two";
        assertFalse(a.matches(other));
        // matchesOrder needs the same urls, in the same order and the same number.
        assertTrue(a.matchesOrder(list("a", "b")));
        assertFalse(a.matchesOrder(list("b", "a")));
        assertFalse(a.matchesOrder(list("a")));
        // indexOf finds an equal item taken from another list: url "b" is at position 1.
        assertEquals(1, a.indexOf(list("b").getItem(0)));
        assertEquals(1, a.indexOfUrl("b"));
        // Out-of-range positions give null or false rather than throwing.
        assertNull(a.getItem(2));
        assertNull(a.getUrl(-1));
        assertFalse(a.isPlayable(2));
    }

    @Test
    public void audioItemParcelAndSourceRules() {
        AudioItem item = new AudioItem("http://h/x.wav", "T", "D", AudioItem.Source.SHOUTCAST);
        item.artist = "Ar";
        item.album = "Al";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // After writing, the parcel's position is at its end; rewinding to 0 lets createFromParcel
        // read the fields back in the order they were written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("http://h/x.wav", "T", "D", "Ar", "Al", "2001", AudioItem.Source.SHOUTCAST),
                Arrays.asList(copy.url, copy.title, copy.description, copy.artist, copy.album, copy.year, copy.source));
        // The copy counts as the same item, while a null never does.
        assertTrue(AudioItem.isSameItem(copy, item));
        assertFalse(AudioItem.isSameItem(null, item));
        assertFalse(item.isSameAs(AudioItem.empty()));
        // A SHOUTCAST item with an http url is a live stream with a link and is not cacheable.
        assertTrue(copy.source.isLiveStream() && copy.hasLink() && !copy.isCacheable());

        // An explicit type wins. An empty type with an .RSS url, in any letter case, gives
        // PODCAST. An unknown type with a remote url gives FILE, and a null type with a relative
        // path gives ASSET.
        assertEquals(AudioItem.Source.FILE, AudioItem.Source.parse("FILE", "a.wav"));
        assertEquals(AudioItem.Source.PODCAST, AudioItem.Source.parse("", "http://h/feed.RSS"));
        assertEquals(AudioItem.Source.FILE, AudioItem.Source.parse("other", "https://h/a.mp3"));
        assertEquals(AudioItem.Source.ASSET, AudioItem.Source.parse(null, "audio/a.wav"));
        // A relative asset path has no link.
        assertFalse(new AudioItem("audio/a.wav", null, null, AudioItem.Source.ASSET).hasLink());
    }
}
