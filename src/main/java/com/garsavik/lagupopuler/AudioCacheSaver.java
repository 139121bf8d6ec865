/*
 * IntentService that saves a registered cache map in the background. IntentService handles
 * requests one at a time on its worker thread and stops itself when the queue is empty. Each start
 * first enters the foreground with the audio_cache notification, which AudioCacheUpdater reuses,
 * and then queues the intent. The outcome is reported by a local broadcast named BROADCAST plus
 * the result word.
 */
package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered for FILENAME (AudioCacheService.getMap) to that cache file on a
 * worker thread and answers SAVED, or ERROR when there is no map or the write fails; both carry
 * FILENAME. Started with startForegroundService, so every start goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST = "com.garsavik.lagupopuler.AudioCacheSaver.broadcast.";
    static final String EXTRA = "com.garsavik.lagupopuler.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This call must come before the work is queued. A service started with
        // startForegroundService that does not call startForeground in time is stopped by the
        // system.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Foreground state for a cache-file worker, on AudioCacheService's channel. */
    static void startForeground(android.app.Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";
        // Only a map registered in AudioCacheService can be saved; a file that was never loaded
        // gives ERROR.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                // answered with ERROR
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
