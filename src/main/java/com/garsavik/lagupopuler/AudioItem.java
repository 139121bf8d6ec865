/*
 * Value object for a playlist track that crosses activity and service boundaries as a Parcel. The
 * url doubles as identity: isSameTrack and matches compare only url, so items with different
 * titles but the same url count as one track. streamInfo decides how the track is reached, and
 * isRemote treats both REMOTE and LIVE as network sources.
 */
package com.garsavik.lagupopuler;

import android.os.Parcel;
import android.text.TextUtils;
import android.os.Parcelable;

/**
 * One track of a playlist. Travels in intents and saved state (Parcelable).
 */
public class AudioItem implements Parcelable {

    /** How a track is played: a file bundled under the playlist's asset folder, a remote file, or a live stream. */
    public enum StreamInfo {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    /** Asset file name (relative to the playlist folder) or http(s) URL; also the download-cache key. */
    public String url;
    public String description;
    public StreamInfo streamInfo = StreamInfo.ASSET;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return streamInfo == StreamInfo.ASSET;
    }

    /** A remote (http) file or stream. */
    public boolean isRemote() {
        return streamInfo != StreamInfo.ASSET;
    }

    /** Has a URL to share (remote file or live stream). */
    public boolean isShareable() {
        return isRemote() && url != null;
    }

    /** The same track: same location. */
    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null urls as equal, so two items without a url match each
        // other.
        return other != null && TextUtils.equals(url, other.url);
    }

    /** Null-tolerant track identity. */
    public static boolean matches(AudioItem a, AudioItem b) {
        // a == b also covers both being null, so matches(null, null) is true while matches(item,
        // null) is false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any added field must be changed in both
     * places in step.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        streamInfo = StreamInfo.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        // The enum is written by name, so streamInfo must not be null here or name() throws; the
        // constructor's valueOf needs that exact name back.
        dest.writeString(streamInfo.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
