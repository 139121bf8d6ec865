package com.garsavik.lagupopuler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Player service. CONTRACT SKELETON (issue 4 owner fills the bodies; public names are fixed).
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** Index to start from on the next PLAY; the screens reset it to 0. */
    public int startIndex;

    /** A playlist manager loaded a list: plays a pending PLAY for it. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded a list. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public String playAction() {
        return "com.garsavik.lagupopuler.audio.action.PLAY";
    }

    public String pauseAction() {
        return "com.garsavik.lagupopuler.audio.action.PAUSE";
    }

    public String stopAction() {
        return "com.garsavik.lagupopuler.audio.action.STOP";
    }

    public String prevAction() {
        return "com.garsavik.lagupopuler.audio.action.PREVIOUS";
    }

    public String nextAction() {
        return "com.garsavik.lagupopuler.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return null;
    }

    public void setPlaylist(Playlist playlist) {
    }

    public void setAutoStart(boolean autoStart) {
    }

    public PlayerState getPlayerState() {
        return PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

    /** A track is prepared: duration and position are known. */
    public boolean hasTrack() {
        return false;
    }

    /** Milliseconds, -1 when unknown. */
    public int getPosition() {
        return -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return -1;
    }

    /** Now-playing title. */
    public String getTitle() {
        return null;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public void seekTo(int millis) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
