/*
 * The two cache switches are static fields, so any code can change them and the change lasts until
 * the process ends.
 */
package com.garsavik.lagupopuler;

/**
 * The two settings of the download cache. The app has no settings screen, so they are plain
 * in-memory values with their defaults.
 */
public class CacheSettings {

    /** Tracks may be downloaded to (and deleted from) the cache. */
    public static boolean enabled = true;
    /** Entries left QUEUED are queued for download again when a screen syncs with the cache. */
    public static boolean queue = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isQueueEnabled() {
        return queue;
    }
}
