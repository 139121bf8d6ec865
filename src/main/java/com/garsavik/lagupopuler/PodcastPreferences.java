/*
 * Reads the podcast stream type from the default shared preferences, falling back to STREAM while
 * the key has never been set.
 */
package com.garsavik.lagupopuler;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, in the default shared preferences.
 */
public class PodcastPreferences {

    /** Preference key of the stream type (an AudioStreamType name). */
    public static final String KEY_STREAM_TYPE = "podcast_stream_type";

    public static AudioStreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, AudioStreamType.STREAM.name());
        // A stored name that matches no AudioStreamType constant makes valueOf throw
        // IllegalArgumentException, so stored values must be exact constant names.
        return AudioStreamType.valueOf(name);
    }
}
