/*
 * Holds a fixed list of audio tracks together with the playlist's metadata and its shuffle, repeat
 * and current-track state. PlaylistExpander builds one from resource string arrays, replacing each
 * podcast feed with the episodes read from its RSS, and PlaylistLoader stores and restores one as
 * JSON. Navigation uses two index spaces: getItem indices in display order, and play positions
 * that indexAt maps to indices, shuffled lazily when shuffleMode is SHUFFLE. advance and previous
 * move currentIndex through the play order. The play order is never saved, so a loaded playlist
 * gets a new shuffle on first use.
 */
package com.sollezo.laylay.joker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio screen. getItem indices are the display order and never change;
 * shuffling only makes a play order that advance and previous follow. The item list is fixed
 * once built, so the activity, the managers' worker threads and the services can share it.
 */
public class Playlist {

    /**
     * SHUFFLE makes indexAt follow the shuffled order; SEQUENTIAL plays in display order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end of the play order, ONE_TRACK replays a completed track, and
     * ALL_TRACKS wraps around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is the user's "next"; COMPLETED is the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning activity's class name. */
    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String cacheKey;
    /** Asset sub-folder; null when the asset urls are relative to the assets root. */
    public String folder;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The volatile fields make a change on one thread visible to the others; they take no lock.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * setCurrentIndex and load store any int as given; getItem and getCurrentItem return null for
     * an index out of range.
     */
    private volatile int currentIndex;
    /** Play order while shuffling: order[n] is the index played n-th. Made on the first shuffle. */
    private volatile int[] order;

    Playlist(List<AudioItem> items) {
        // Copies the caller's list, so later changes to it do not reach the playlist; the
        // AudioItem objects themselves are shared.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // An empty playlist starts with no current track; otherwise the first track is current.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Called before reconciling with the service's playlist; there is nothing to load. */
    public static void ensureLoaded() {
    }

    /** Whether any track of the arrays is a podcast feed. Reads only the arrays. */
    public static boolean hasExpandableTracks(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < files.length; i++) {
            // The files array sets how many tracks there are; a track past the end of the types
            // array gets a null type.
            if (AudioItem.Source.parse(at(types, i), files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int i) {
        // Lets the parallel arrays differ in length, or be null, without an exception.
        return values != null && i < values.length ? values[i] : null;
    }

    public int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && !TextUtils.isEmpty(item.url);
    }

    /** The same playlist, whatever its tracks. */
    public boolean matches(Playlist other) {
        // Compares only id, so two builds of the same screen match even when their episodes
        // differ.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSame(Playlist other) {
        // Identity, unlike matches and matchesOrder.
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean matchesOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Walks both playlists position by position in their own play orders, so shuffle state
        // counts: the same three tracks match only if both sides play them in the same sequence.
        // Through indexAt this can start a first shuffle on either side.
        for (int n = 0; n < size(); n++) {
            if (!items.get(indexAt(n)).isSameAs(other.items.get(other.indexAt(n)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order; the getItem indices stay as they are. */
    public void shuffle() {
        // Inside-out Fisher–Yates: step i puts i at a random slot j no greater than i and moves
        // that slot's old value up to slot i. For three tracks with j = 0, 0, 1 this gives [0],
        // then [1,0], then [1,2,0].
        int[] newOrder = new int[size()];
        Random random = new Random();
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // Published with one volatile write, so readers see either the old order or the whole new
        // one; currentIndex is kept, and only its play position changes.
        order = newOrder;
    }

    /** The index played n-th. */
    private int indexAt(int n) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return n;
        }
        // The first shuffle happens here, so switching shuffleMode to SHUFFLE needs no separate
        // shuffle call; later switches reuse the last order.
        if (order == null) {
            shuffle();
        }
        return order[n];
    }

    /** The place of an index in the play order; -1 for none. */
    private int positionOf(int index) {
        // A linear scan through indexAt, so an index outside the playlist, such as -1, finds
        // nothing.
        for (int n = 0; n < size(); n++) {
            if (indexAt(n) == index) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track repeats in ONE_TRACK; at the end
     * the list wraps unless repeat is OFF, and then this returns false and nothing changes.
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a completed track repeats; a MANUAL advance moves on even in ONE_TRACK, and without
        // a valid current track the repeat does not apply.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so n is 0 and the first track in play order
        // becomes current. With three tracks in display order and current 2, n is 3: ALL_TRACKS
        // wraps it to 0, while OFF returns false and current stays 2.
        int n = positionOf(currentIndex) + 1;
        if (n >= size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            n = 0;
        }
        currentIndex = indexAt(n);
        return true;
    }

    /** Moves back one track in play order; at the start it wraps unless repeat is OFF. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int n = positionOf(currentIndex) - 1;
        // -2 means there was no current track, so the first track in play order becomes current
        // instead of wrapping to the end.
        if (n == -2) {
            n = 0;
        } else if (n < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // From the first position, ALL_TRACKS and ONE_TRACK both wrap to the last track in
            // play order.
            n = size() - 1;
        }
        currentIndex = indexAt(n);
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // When urls repeat the first match wins, and a null url matches the first item whose
            // url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays. build() replaces each podcast feed
     * by its episodes, fetched over HTTP, so it runs on a worker thread when the tracks hold a
     * feed. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {

        public String cacheKey;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String description;
        public String imageUrl;
        public String author;
        public String category;

        private String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Shares LoaderState with PlaylistLoader; volatile because cancel may be called from
         * another thread while build runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

        /** For the activity; the arrays are read by withResources. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // One track per file; missing titles, descriptions or types become null, and each type
            // is parsed together with its file.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.parse(at(types, i), files[i])));
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the expander was cancelled. */
        public Playlist build() {
            // setState never leaves CANCELLED, so an expander cancelled before build stays
            // cancelled and build returns null at its first check.
            setState(PlaylistLoader.LoaderState.RUNNING);
            List<AudioItem> items = new ArrayList<>();
            for (AudioItem track : tracks) {
                // Cancellation is checked once per track, so a feed fetch already under way runs
                // to its end before build notices.
                if (isCancelled()) {
                    return null;
                }
                if (!track.source.isExpandable()) {
                    items.add(track);
                    continue;
                }
                try {
                    // A feed's episodes take the feed track's place, in feed order, so the display
                    // indices of later tracks shift.
                    items.addAll(readFeed(track.url));
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    setState(PlaylistLoader.LoaderState.FAILED);
                    // One unreadable feed fails the whole build, and no partial playlist is
                    // returned.
                    return null;
                }
            }
            setState(PlaylistLoader.LoaderState.FINISHED);
            // folder is not set here, so built playlists keep it null.
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.cacheKey = cacheKey;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * The RSS items that have an enclosure. The channel's title and author stand in for an
         * episode's album and artist, and it fills the blank playlist metadata.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // getInputStream throws an IOException for an error status of 400 or above, which
            // fails the build.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            String channelAuthor = null;
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // qualified names, such as itunes:author
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser determine the encoding from the input itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // The end of an item is handled before the START_TAG filter, so tags after it
                    // count as channel tags again.
                    if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        episode = null;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    // Depth 3 is a direct child of channel in an rss/channel document, so nested
                    // tags such as the image's title at depth 4 are not taken as channel fields.
                    boolean inChannel = episode == null && parser.getDepth() == 3;
                    if ("item".equals(tag)) {
                        // Every item is collected, even one without an enclosure; items that never
                        // get a url are dropped after parsing.
                        episode = new AudioItem(null, null, null, AudioItem.Source.FILE);
                        episodes.add(episode);
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // nextText also consumes the element's end tag, so the loop resumes after
                        // the element.
                        String text = parser.nextText();
                        if (episode != null) {
                            episode.title = text;
                        } else if (inChannel) {
                            channelTitle = text;
                        }
                    } else if ("description".equals(tag)) {
                        String text = parser.nextText();
                        if (episode != null) {
                            episode.description = text;
                        } else if (inChannel && TextUtils.isEmpty(description)) {
                            description = text;
                        }
                    } else if ("itunes:author".equals(tag)) {
                        String text = parser.nextText();
                        if (episode != null) {
                            episode.artist = text;
                        } else if (inChannel) {
                            channelAuthor = text;
                        }
                    } else if ("pubDate".equals(tag) && episode != null) {
                        // Keeps the first run of four digits in the pubDate text as the year, or
                        // null when there is none.
                        Matcher year = Pattern.compile("\\d{4}").matcher(parser.nextText());
                        episode.year = year.find() ? year.group() : null;
                    } else if ("url".equals(tag) && episode == null && TextUtils.isEmpty(imageUrl)) {
                        imageUrl = parser.nextText();
                    } else if ("itunes:image".equals(tag) && episode == null && TextUtils.isEmpty(imageUrl)) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("category".equals(tag) && inChannel && TextUtils.isEmpty(category)) {
                        category = parser.nextText();
                    } else if ("itunes:category".equals(tag) && episode == null && TextUtils.isEmpty(category)) {
                        category = parser.getAttributeValue(null, "text");
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The channel's itunes:author fills the playlist author only while that author is
            // still blank.
            if (TextUtils.isEmpty(author)) {
                author = channelAuthor;
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (AudioItem episode : episodes) {
                if (!TextUtils.isEmpty(episode.url)) {
                    // An episode keeps its own itunes:author, and the channel's fills a blank one;
                    // the channel title always becomes the album, and is null if the feed had
                    // none.
                    episode.artist = TextUtils.isEmpty(episode.artist) ? channelAuthor : episode.artist;
                    episode.album = channelTitle;
                    tracks.add(episode);
                }
            }
            return tracks;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            // Once cancelled, the state stays CANCELLED, so a build that ends after cancel()
            // cannot report FINISHED or FAILED.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Created but not yet building. */
        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Stops build() before its next track; stays cancelled. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The managers set
     * state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Written by the managers on the main thread and by load or save on the calling thread;
         * volatile so each side sees the other's writes.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /** When the playlist was saved, in epoch milliseconds. */
        public long savedAtMillis;
        private Playlist playlist;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException, a broken one IOException. */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
                // Malformed JSON, a missing required key (savedAtMillis, items, the mode names,
                // currentIndex or an item's source) or an unknown enum name all end as an
                // IOException below, with the state FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAtMillis");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "url"), text(o, "title"), text(o, "description"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = text(json, "id");
                p.name = text(json, "name");
                p.description = text(json, "description");
                p.imageUrl = text(json, "imageUrl");
                p.author = text(json, "author");
                p.category = text(json, "category");
                p.cacheKey = text(json, "cacheKey");
                p.folder = text(json, "folder");
                p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex is taken as saved, but the shuffled order is not stored, so a
                // SHUFFLE playlist gets a fresh order on first use.
                p.currentIndex = json.getInt("currentIndex");
                playlist = p;
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
            setState(LoaderState.FINISHED);
        }

        private static String text(JSONObject json, String key) {
            // A missing key and a JSON null both read as null, which matches save, where putting a
            // null value leaves the key out.
            return json.isNull(key) ? null : json.optString(key);
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // Uses the playlist given to the constructor, or the one read by an earlier successful
            // load.
            Playlist p = playlist;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                // The timestamp is taken as the write starts and is kept on the loader as well as
                // in the file.
                savedAtMillis = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("savedAtMillis", savedAtMillis).put("id", p.id)
                        .put("name", p.name).put("description", p.description).put("imageUrl", p.imageUrl)
                        .put("author", p.author).put("category", p.category).put("cacheKey", p.cacheKey)
                        .put("folder", p.folder).put("expansionMode", p.expansionMode.name())
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex).put("items", items);
                // The whole document is written at once in UTF-8, the charset load reads it back
                // with.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
            setState(LoaderState.FINISHED);
        }

        /** The playlist read by load. */
        public Playlist toPlaylist(Context context) {
            // Null until a load has succeeded, unless the loader was built around a playlist.
            return playlist;
        }

        private void setState(LoaderState newState) {
            // Cancelling takes priority over any later state, so a load or save that finishes
            // after cancellation still leaves isCancelled true.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Created but not yet reading or writing. */
        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
