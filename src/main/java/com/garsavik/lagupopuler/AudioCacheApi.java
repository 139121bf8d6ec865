/*
 * Contract of the download cache as seen by bound clients. Entries are addressed by a string key,
 * which AudioItem uses for a track's url, and carry a CacheItem status and progress. Entries can
 * be downloaded, queued, cancelled or deleted, and status changes are reported through
 * StatusListener.
 */
package com.garsavik.lagupopuler;

import android.app.PendingIntent;

/**
 * What the download cache offers its bound clients.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getCachedPath(String key);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playBackLaunchIntent);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    void setCurrentFile(String fileName);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean hasCachedFile(String key);
}
