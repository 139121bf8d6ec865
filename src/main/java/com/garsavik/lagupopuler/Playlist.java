package com.garsavik.lagupopuler;

import android.content.Context;

import java.io.IOException;

/**
 * A playlist with its cursor. CONTRACT SKELETON (issue 3 owner fills the bodies; public names are fixed,
 * the playlist-level fields the managers copy are the owner's to settle).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public String ownerClass;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    public static boolean isDebugEnabled() {
        return false;
    }

    /** True when the list has an expandable entry (a feed): it then goes through the playlist manager. */
    public static boolean hasExpandableTracks(Context context, int typesArrayRes, int filesArrayRes) {
        return false;
    }

    public int size() {
        return 0;
    }

    public boolean isValidIndex(int index) {
        return false;
    }

    /** Null for a bad index. */
    public AudioItem getItem(int index) {
        return null;
    }

    public String urlAt(int index) {
        return null;
    }

    /** -1 when there is none. */
    public int getCurrentIndex() {
        return -1;
    }

    public void setCurrentIndex(int index) {
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public int indexOf(AudioItem item) {
        return -1;
    }

    public int indexOfUrl(String url) {
        return -1;
    }

    /** The row is this list's current track (pause/stop/start-over act on it). */
    public boolean canPlayAt(int index) {
        return false;
    }

    /** Moves the cursor back; false when it cannot move. */
    public boolean previous() {
        return false;
    }

    /** Moves the cursor on by the repeat and shuffle rules; false at the end of the list. */
    public boolean advance(AdvanceReason reason) {
        return false;
    }

    public void shuffle() {
    }

    /** Same logical list (id); null-tolerant. */
    public boolean isSameAs(Playlist other) {
        return false;
    }

    /** Same tracks. */
    public boolean matches(Playlist other) {
        return false;
    }

    public boolean isEqualTo(Object other) {
        return false;
    }

    /** Builder for the screens; cancellable expansion worker for the managers. */
    public static class PlaylistExpander {
        public String playlistId;
        public String name;
        public String ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return this;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        public Playlist build() {
            return null;
        }

        /** Blocking; fetches feeds; run on a worker thread. */
        public Playlist expand() {
            return null;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public void cancel() {
        }
    }

    /** Saves a playlist to, and reads it from, the app's private file (JSON with its timestamp). */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
        }

        public Playlist read(Context context) {
            return null;
        }

        public void save(Context context, String fileName) throws IOException {
        }

        public boolean isReading() {
            return false;
        }

        public boolean isWriting() {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean hasError() {
            return false;
        }
    }
}
