/*
 * Subclasses fetch in doInBackground and leave their findings in the volatile url and info fields,
 * written on the worker and read on the main thread. onPostExecute, which AsyncTask calls only for
 * a task that was not cancelled, hands them to whichever receiver the constructor set.
 */
package com.garsavik.lagupopuler;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: fetches on a worker thread and answers on the main thread, unless
 * cancelled. The OnFetchDoneListener gets the fetched URL and the result, null when the fetch failed; the
 * InfoCallback of a tag reader gets the TrackInfo.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ItemResult> {

    public interface OnFetchDoneListener {
        void onFetchDone(String url, ItemResult result);
    }

    private final OnFetchDoneListener listener;
    private final InfoCallback callback;
    /** What is fetched; set by doInBackground. */
    volatile String url;
    /** The tags read, for an InfoCallback (null when they cannot be read). */
    volatile TrackInfo info;

    MetadataTask(OnFetchDoneListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    MetadataTask(InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // Each constructor sets exactly one receiver, so only one branch runs; a tag reader's
        // callback never sees the result object.
        if (callback != null) {
            callback.trackInfoReady(info);
        } else if (listener != null) {
            listener.onFetchDone(url, result);
        }
    }
}
