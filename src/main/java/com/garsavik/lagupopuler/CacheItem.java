/*
 * Per-URL cache state kept in mutable public fields that the cache service and the screens read
 * and write.
 */
package com.garsavik.lagupopuler;

/**
 * One entry of the download cache, keyed by the track's URL.
 */
public class CacheItem {

    /** Cache and playback state of an entry: the service's download states and the screens' playback marks. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One shared instance: a change to its fields is seen by every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Marked downloaded in the cache file. */
    public boolean downloaded;
    /** Name of the cached file in the cache directory. */
    public String fileName;
    public Status state = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
