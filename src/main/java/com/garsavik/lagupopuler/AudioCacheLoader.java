/*
 * IntentService that loads one cache file on its worker thread and reports back by local
 * broadcast. The reply's action is BROADCAST plus the result word, so receivers filter on
 * BROADCAST + "LOADED", "FILE_NOT_FOUND" or "ERROR". MERGE_AND_DELETE is only copied from the
 * request, defaulting to false, for the receiver to act on.
 */
package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a map on a worker thread and registers it with
 * AudioCacheService.registerMap before it broadcasts LOADED. Answers FILE_NOT_FOUND or ERROR
 * otherwise; every answer carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST = "com.garsavik.lagupopuler.AudioCacheLoader.broadcast.";
    static final String EXTRA = "com.garsavik.lagupopuler.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // Registration happens before the broadcast is sent, so a receiver of LOADED can
            // already fetch the map from AudioCacheService.
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
