/*
 * Turns a listener status page into typed figures. parse builds a fresh instance on each call and
 * reports failures as exceptions for the caller to handle.
 */
package com.welrerel.Hi1Music;

import java.util.Locale;

/**
 * The listener figures of a SHOUTcast v1 server, as its /7.html page gives them. empty() is the
 * one shared "no stats" instance.
 */
public class ListenerStats {
    /**
     * All figures are 0 and the title is empty. The fields are public and this object is shared,
     * so writing to one changes every empty() result.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses the text between the body tags, "current,status,peak,max,unique,bitrate,title" (the
     * title may hold commas or be missing). Throws IllegalArgumentException on anything else.
     */
    public static ListenerStats parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The end tag is searched from the start tag onward; with no start tag the search begins
        // at 0 and the start check throws.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("No body in " + html);
        }
        // Splitting into at most 7 fields keeps the commas in the title: "5,1,10,100,4,128,A, B"
        // gives the title "A, B".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a SHOUTcast listener page: " + html);
        }
        ListenerStats stats = new ListenerStats();
        // Non-numeric figures throw NumberFormatException, a kind of IllegalArgumentException. The
        // page's order differs from the field declarations, with status second and unique
        // listeners fifth.
        stats.currentListeners = Integer.parseInt(fields[0].trim());
        stats.status = Integer.parseInt(fields[1].trim());
        stats.peakListeners = Integer.parseInt(fields[2].trim());
        stats.maxListeners = Integer.parseInt(fields[3].trim());
        stats.uniqueListeners = Integer.parseInt(fields[4].trim());
        stats.bitrate = Integer.parseInt(fields[5].trim());
        if (fields.length > 6) {
            stats.streamTitle = fields[6].trim();
        }
        return stats;
    }
}
