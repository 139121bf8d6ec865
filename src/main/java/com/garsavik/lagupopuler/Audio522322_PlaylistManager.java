package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio522322_PlaylistManager extends IntentService {
    /**
     * The current status of this service. Whenever it changes, we save it in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current playlist, as last loaded by this service.
     */
    private static Playlist currentPlaylist;

    /**
     * Loads a playlist from, or saves it to, a file store.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Expands the current playlist into tracks.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * If true, then the user has requested us to cancel playlist operations.
     */
    private volatile boolean cancelled;

    /**
     * Used to broadcast messages among our activities.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Gets the current playlist loaded by this service in-memory.
     */
    static Playlist getCurrentPlaylist() {
        // This is static, so it is shared by all instances and outlives a stopped service while
        // the process lives.
        return currentPlaylist;
    }

    /**
     * Creates an intent that loads the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(Actions.ACTION_LOAD, null, context,
                Audio522322_PlaylistManager.class);
        intent.putExtra(Actions.EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, overriding the one-day default used when
        // the extra is absent.
        intent.putExtra(Actions.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Utility to set the current playlist.
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio522322_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Creates the intent service.
     */
    public Audio522322_PlaylistManager() {
        super("Audio522322_PlaylistManager");
    }

    /**
     * Reads the last status of the playlist manager saved in preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Prefs.PREF_STATUS)) {
            // The stored string must be an enum constant name, as written by setStatus.
            status = PlaylistStatus.valueOf(
                    prefs.getString(Prefs.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix used for all the broadcast actions sent by this class.
     */
    public static String getActionPrefix() {
        // This must match the start of every action and broadcast string in Actions.
        return "com.garsavik.lagupopuler.Audio522322.PlaylistManager.";
    }

    /**
     * Returns true if the playlist manager is currently EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is currently either LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is currently either SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Destroys this intent service.
     */
    @Override
    public void onDestroy() {
        // Stop any work still in progress.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting())) {
            // A save in progress is left to finish while the service is destroyed; only reads and
            // writes belonging to a load are cut short here.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;      // stop loader at partial state
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();     // stop expander at partial state
        }
        super.onDestroy();
    }

    /**
     * This is called whenever a new intent arrives to be executed by the next worker thread.
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.ACTION_LOAD.equals(action)) {
                // Loads playlist from a storage file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(Actions.EXTRA_MAX_AGE_MILLISECS,
                        Prefs.DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A missing or empty filename fails at once. When the filename is null, the error
                // broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist now, passing on the max age.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // Can't load the playlist because filename not defined!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns, so a playlist that was fully
                // read is still thrown away and reported as CANCELLED_LOADING if any of the three
                // flags is set.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Report to the user that the load was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Report to the user that the playlist wasn't loaded.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Actions.BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND,
                    // so receivers can tell why nothing was loaded.
                    resultIntent.putExtra(Actions.EXTRA_STATUS, status.name());
                    resultIntent.putExtra(Actions.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                } else if (playlist != null) {
                    // Broadcast to the world that we've loaded the playlist.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Actions.BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The playlist is published before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(Actions.EXTRA_FILENAME, filename);
                    resultIntent.putExtra(Actions.EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(resultIntent);
                }
            } else if (Actions.ACTION_EXPAND.equals(action)) {
                // Expands the current playlist from the given resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, so a setCurrentPlaylist call during expansion
                // cannot switch the playlist being expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // All four resource ids must be supplied. A missing extra gives 0, which is
                    // not a valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(Actions.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Actions.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(Actions.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(Actions.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
                    boolean saveAfterExpanding =
                            intent.getBooleanExtra(Actions.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty filename turns saving off here. A null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && saveAfterExpanding;
                    playlist = null;
                    // After a cancel the flag stays set, so this branch is taken without building
                    // an expander.
                    if (cancelled) {
                        // Broadcast a "playlist NOT expanded" due to the user cancelling.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // A local copy is taken because the field is volatile and can be
                                // cancelled from onStartCommand on another thread.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.source = oldPlaylist.source;
                                expander.ownerClass = oldPlaylist.ownerClass;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                playlist = expander.setTracks(files, titles, descriptions,
                                        trackTypes).expand();
                            }
                        }
                    }
                    // Cancellation wins over a result, so a partial playlist from a cancelled
                    // expander is never published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    // Let the audio service know about the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast to the world that we've expanded the playlist.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Actions.BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The field is set before sending, so receivers of the expanded broadcast
                        // get the expanded playlist from getCurrentPlaylist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(Actions.EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                    // Need to save the playlist now we expanded it?
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread after the broadcast. The status
                        // moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.ACTION_SAVE.equals(action)) {
                // Saves the current playlist into a file store (with the given filename).
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
                // This saves whatever playlist is current when the intent is handled, which is
                // after all earlier queued loads and expansions.
                savePlaylist(currentPlaylist, filename);
            } else if (Actions.ACTION_CANCEL.equals(action)) {
                // Cancels all ongoing activity.
                ;    // handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pick up any cancellations to loading/saving/expanding.
        if (intent != null && Actions.ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so the worker thread sees
            // the flag while it is still busy with an earlier intent. The field is volatile for
            // that reason.
            cancelled = true;
            // Stop ongoing tasks.
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();     // stop expander at partial state
            }
            // Stopping leads to onDestroy, which cancels the store and the expander again if they
            // are still active.
            stopSelf();   // stop this service
        }
        // The cancel intent is still queued. onHandleIntent reaches it later and does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to a storage file.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                saved = false;
            }
            // Tell listeners the playlist was saved.
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                final Intent resultIntent = new Intent();
                resultIntent.setAction(Actions.BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(Actions.EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(resultIntent);
            }
        }
        // This covers both rejected input and a write that threw.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status of this playlist manager into persistent memory.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus called from another component sees the new
        // status as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Prefs.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the given filename/playlist ID.
     */
    private void broadcastError(final String filename,
                                final String oldPlaylistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(Actions.BROADCAST_ERROR);
        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status is read when the intent is sent, so callers set the error status before
        // calling this.
        resultIntent.putExtra(Actions.EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(Actions.EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            resultIntent.putExtra(Actions.EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Loads the playlist from a storage file, unless it is older than the given max age.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus status;
            try {
                // The time is taken before opening, so the time spent opening the file does not
                // add to the file's age.
                final long nowMillisecs = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    final long ageMillisecs = nowMillisecs - playlistStore.timestamp;
                    // A max age of zero or less means no age limit. A negative age (timestamp
                    // ahead of the clock) counts as stale. For example, a file written 2 hours ago
                    // has an age of 7,200,000 ms, which is within the one-day default of
                    // 86,400,000 ms, so it is read.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Null is returned when the open was cancelled or reported an error. After a
                // cancel the status is left as the caller set it.
                return playlist;
            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise never be reached.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Actions, broadcasts and extras used by this service.
     */
    public static class Actions {
        // Actions.
        private final static String ACTION_CANCEL =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.action.CANCEL";
        private final static String ACTION_EXPAND =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.action.EXPAND";
        private final static String ACTION_LOAD =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.action.LOAD";
        private final static String ACTION_SAVE =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.action.SAVE";

        // Broadcasts.
        private final static String BROADCAST_ERROR =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.broadcast.ERROR";
        private final static String BROADCAST_PLAYLIST_EXPANDED =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private final static String BROADCAST_PLAYLIST_LOADED =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private final static String BROADCAST_PLAYLIST_NOT_LOADED =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private final static String BROADCAST_PLAYLIST_SAVED =
                "com.garsavik.lagupopuler.Audio522322.PlaylistManager.broadcast.PLAYLIST_SAVED";

        // All parameters for the above actions.
        public final static String EXTRA_DESCRIPTIONS_RES_ID =
                "com.garsavik.lagupopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private final static String EXTRA_FILENAME =
                "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME";
        private final static String EXTRA_FILES_RES_ID =
                "com.garsavik.lagupopuler.PlaylistManager.extra.FILES_RES_ID";
        private final static String EXTRA_MAX_AGE_MILLISECS =
                "com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private final static String EXTRA_PLAYLIST_ID =
                "com.garsavik.lagupopuler.PlaylistManager.extra.PLAYLIST_ID";
        private final static String EXTRA_STATUS =
                "com.garsavik.lagupopuler.PlaylistManager.extra.STATUS";
        private final static String EXTRA_SAVE_AFTER_EXPANDING =
                "com.garsavik.lagupopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public final static String EXTRA_TITLES_RES_ID =
                "com.garsavik.lagupopuler.PlaylistManager.extra.TITLES_RES_ID";
        public final static String EXTRA_TRACK_TYPES_RES_ID =
                "com.garsavik.lagupopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    /**
     * Defines the global preferences.
     */
    private static class Prefs {
        /**
         * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long.
         */
        static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;        // 1 day
        // Preferences.
        static final String PREF_STATUS = "STATUS";
        // Preferences file to store all settings data.
        static final String PREFS_NAME = "com.garsavik.lagupopuler.Audio522322.PlaylistManager";
    }
}
