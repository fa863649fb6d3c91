/*
 * Describes one playlist track and where it comes from: an asset, a remote file, a Shoutcast
 * stream or a podcast feed. Source.parse chooses the kind from a type word, falling back to the
 * url's shape. Identity, as isSameAs decides it, is url plus title. That test is how AudioService
 * tells whether a requested item is the one already loaded. The class is Parcelable, writing its
 * seven fields in a fixed order that createFromParcel reads back.
 */
package com.sollezo.laylay.joker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The url is an asset path relative to the assets root (plus
 * Playlist.folder when set), a remote file, a Shoutcast stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as named by the words of the *_track_types arrays. */
    public enum Source {
        /**
         * The constant names are what the type words and the parcel's stored name are matched
         * against, so renaming one breaks both.
         */
        ASSET, FILE, SHOUTCAST, PODCAST;

        public boolean isLiveStream() {
            return this == SHOUTCAST;
        }

        /** A podcast feed, whose episodes replace it when the playlist is expanded. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * The type word, case-insensitive. A blank or unknown word falls back to the url:
         * .xml/.rss is a podcast, http(s) a remote file, anything else an asset.
         */
        static Source parse(String type, String url) {
            try {
                return valueOf(type.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                String u = url == null ? "" : url.toLowerCase(Locale.US);
                if (u.endsWith(".xml") || u.endsWith(".rss")) {
                    return PODCAST;
                }
                return u.startsWith("http://") || u.startsWith("https://") ? FILE : ASSET;
            }
        }
    }

    /**
     * The null url makes isSameAs false for this item, even when it is compared with itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared "no item" instance; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe isSameAs. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** Same url and title; indexOfUrl is the looser test. */
    public boolean isSameAs(AudioItem other) {
        // Titles are compared null-safely, so two untitled items with the same url match.
        // Description and source are ignored.
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    /** A remote file that AudioCacheService can download. */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** The url is a web link worth sharing. */
    public boolean hasLink() {
        // An asset never has a link; every other source needs an http or https url.
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. source must be non-null
        // here, because name() is called on it.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
