/*
 * Copies the artist, album and year tags out of a media retriever into plain fields.
 */
package com.garsavik.lagupopuler;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track (null where the file has none).
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so each field can be null
        // independently.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
