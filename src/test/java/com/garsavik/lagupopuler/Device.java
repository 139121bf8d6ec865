/*
 * Registers fake media info with ShadowMediaPlayer for each data source the player may open, so
 * that preparing that source succeeds with the given duration. Assets, URLs and file paths are
 * each turned into a DataSource keyed the way the shadow will see it when the service opens it.
 * add then pairs that key with a MediaInfo and hands it back to the caller.
 */
package com.garsavik.lagupopuler;

import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Test helper, the device's part: registers media info (duration, ms) for the data sources the player
 * service opens, so ShadowMediaPlayer prepares them. Each returns the MediaInfo (e.g. to schedule an error).
 */
public class Device {

    /** A bundled track, as AudioService opens it: getAssets().openFd(folder + "/" + file). */
    public static MediaInfo asset(String folder, String file, int duration) throws IOException {
        // An asset's descriptor differs on each openFd; its offset in the apk names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/" + file)) {
            // toDataSource applies the transform set just above, so the key depends only on the
            // start offset. A later openFd of the same asset by the service therefore maps to this
            // entry, even though its descriptor differs.
            return add(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), duration);
        }
    }

    /** A remote file or live stream by its URL. */
    public static MediaInfo url(String url, int duration) {
        return add(DataSource.toDataSource(url), duration);
    }

    /** A local file (e.g. the download cache's copy) by its path. */
    public static MediaInfo file(String path, int duration) {
        // A path becomes the same kind of string DataSource as a URL, so the player must open it
        // by this exact path string.
        return url(path, duration);
    }

    private static MediaInfo add(DataSource source, int duration) {
        // The second argument is the preparation delay; at zero, prepare completes at once.
        MediaInfo info = new MediaInfo(duration, 0);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }
}
