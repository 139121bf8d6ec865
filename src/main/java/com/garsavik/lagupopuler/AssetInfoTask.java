/*
 * Runs MediaMetadataRetriever over the byte range of an asset descriptor in the background. The
 * parsed tags go into the inherited info field, which MetadataTask then delivers.
 */
package com.garsavik.lagupopuler;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. An InfoCallback gets the TrackInfo (null when it cannot be read);
 * an OnFetchDoneListener gets ItemResult.empty() (null when it cannot be read).
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(OnFetchDoneListener listener) {
        super(listener);
    }

    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ItemResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are required because an asset descriptor can point into a larger
            // file. Reading from the start of the file descriptor alone would read the wrong
            // bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            info = TrackInfo.from(retriever);
            return ItemResult.empty();
        } catch (RuntimeException e) {
            // A retriever failure surfaces as a RuntimeException, which becomes the null result.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // nothing left to do with them
            }
        }
    }
}
