/*
 * Records one finished download in a cache file on a worker thread. The registered map is changed
 * in place when there is one, so anything holding it sees the change. Otherwise the work is done
 * on a map read from disk, or on a new one. The foreground setup and reply style follow
 * AudioCacheSaver.
 */
package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map) and saves that file. Answers SAVED or ERROR
 * with every extra of the start intent (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 * Started with startForegroundService, so every start goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.garsavik.lagupopuler.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST = "com.garsavik.lagupopuler.AudioCacheUpdater.broadcast.";
    static final String EXTRA = "com.garsavik.lagupopuler.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the entry starts a new map, and write
                    // then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setTempPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            // setStatus also calls the map's statusListener, so a registered map notifies its
            // listener from this worker thread.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        } catch (Exception e) {
            // answered with ERROR
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
