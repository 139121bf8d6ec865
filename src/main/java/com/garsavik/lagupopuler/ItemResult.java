/*
 * Plain data holder: every counter starts at zero and the title at an empty string until a parser
 * fills them.
 */
package com.garsavik.lagupopuler;

/**
 * What a live stream's server tells of itself (its Shoutcast stats page). empty() is the one shared
 * "no data" instance; the screens compare with it by identity.
 */
public class ItemResult {

    /**
     * Shared instance: filling its fields would change what every caller of empty() sees.
     */
    private static final ItemResult EMPTY = new ItemResult();

    /** 1 while the stream is up, 0 when its source is off. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbps */
    public int bitrate;
    String streamTitle = "";

    public static ItemResult empty() {
        return EMPTY;
    }

    /** The stream's current title; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
