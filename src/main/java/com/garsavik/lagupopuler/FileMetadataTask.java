/*
 * doInBackground opens a MediaMetadataRetriever on the given path or URL, stores the tags in the
 * inherited info field and returns the shared empty result; MetadataTask's onPostExecute then
 * decides which receiver gets what.
 */
package com.garsavik.lagupopuler;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL. An InfoCallback gets the TrackInfo (null when it
 * cannot be read); an OnFetchDoneListener gets ItemResult.empty() (null when it cannot be read).
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(OnFetchDoneListener listener) {
        super(listener);
    }

    public FileMetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Anything starting with "http" (https too) goes through the overload for network
            // sources, here with no extra headers; everything else is taken as a local path.
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            info = TrackInfo.from(retriever);
            return ItemResult.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path so the retriever is freed even after a failure.
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
