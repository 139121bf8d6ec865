package com.garsavik.lagupopuler;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. CONTRACT SKELETON (issue 3 owner fills the bodies; names are fixed).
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

    public boolean isShareable() {
        return false;
    }

    public boolean isSameTrack(AudioItem other) {
        return false;
    }

    /** Null-tolerant track identity. */
    public static boolean matches(AudioItem a, AudioItem b) {
        return false;
    }

    protected AudioItem(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
