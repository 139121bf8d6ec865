/*
 * Single-method callback that MetadataTask calls from onPostExecute.
 */
package com.garsavik.lagupopuler;

/**
 * Receives the tags of a non-live track on the main thread; null when they cannot be read.
 */
public interface InfoCallback {

    void trackInfoReady(TrackInfo info);
}
