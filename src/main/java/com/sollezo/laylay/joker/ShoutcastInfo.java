/*
 * A value object with a parser: parse turns a 7.html page into numbers and a title, and empty
 * gives a shared instance with all zeros.
 */
package com.sollezo.laylay.joker;

/**
 * The status line of a Shoutcast server's 7.html page:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class ShoutcastInfo {
    /**
     * Six zeros and an empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int currentListeners;
    /** Stream status, 1 when the source is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    private ShoutcastInfo(int[] values, String title) {
        currentListeners = values[0];
        online = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.title = title;
    }

    /** The current song title; "" when none. */
    public String getTitle() {
        return title;
    }

    /** The one "no status" instance; callers compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page: the tags are dropped and the text is split into 7 fields, so a title
     * keeps its commas. Returns null when there are fewer fields or one of the first six is not
     * a number.
     */
    static ShoutcastInfo parse(String page) {
        // For "<body>1,1,5,100,3,128,Song, Part 2</body>" the tags are removed, and the limit of 7
        // leaves "Song, Part 2" whole in fields[6].
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Only the numbers are trimmed; the title keeps any spaces next to its commas.
        return new ShoutcastInfo(values, fields[6]);
    }
}
