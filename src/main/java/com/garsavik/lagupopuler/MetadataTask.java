package com.garsavik.lagupopuler;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: fetches on a worker thread and answers on the main thread, unless
 * cancelled. The OnFetchDoneListener gets the fetched URL and the result, null when the fetch failed.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ItemResult> {

    public interface OnFetchDoneListener {
        void onFetchDone(String url, ItemResult result);
    }

    private final OnFetchDoneListener listener;
    /** What is fetched; set by doInBackground. */
    volatile String url;

    MetadataTask(OnFetchDoneListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (listener != null) {
            listener.onFetchDone(url, result);
        }
    }
}
