package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand, save and cancel requests for one playlist. Intents run one at a time on a worker
 * thread, but onStartCommand runs on the main thread, so a cancel can change flags while a job is
 * running. The status is also stored in shared preferences so other components can read it without
 * this service.
 */
public class Audio522321_PlaylistManager extends IntentService {
	public static final String	ACTION_PREFIX	= "com.garsavik.lagupopuler.Audio522321.PlaylistManager.";
	public static final String	ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
	public static final String	ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	public static final String	ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
	public static final String	ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";

	/** Name of the shared preferences in which the status is stored. */
	private static final String	PREFERENCES_NAME	= "com.garsavik.lagupopuler.Audio522321.PlaylistManager";

	/** Default maximum age in milli-seconds of a playlist file before it is considered stale. */
	public static final long	PLAYLIST_REUSE_MILLISECS	= DateUtils.DAY_IN_MILLIS;
	public static final String	EXTRA_FILENAME				= "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS		= "com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String	EXTRA_FILES_RES_ID			= "com.garsavik.lagupopuler.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= "com.garsavik.lagupopuler.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.garsavik.lagupopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= "com.garsavik.lagupopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.garsavik.lagupopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	BROADCAST_ACTION_PREFIX		= ACTION_PREFIX + "broadcast.";
	public static final String	BROADCAST_PLAYLIST_LOADED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR				= BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String	EXTRA_STATUS					= "com.garsavik.lagupopuler.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_PLAYLIST_ID				= "com.garsavik.lagupopuler.PlaylistManager.extra.PLAYLIST_ID";
	/** The playlist that was loaded or expanded last. */
	private static Playlist loadedPlaylist;
	/**
	 * This flag is never reset here, so any later load or expand handled by the same instance
	 * reports a cancellation.
	 */
	private volatile boolean	cancelled;
	/**
	 * Mirrors the last value written by setStatus(). broadcastError() reads it, so set the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus						status					= PlaylistStatus.UNKNOWN;
	/** Handles the loading and saving of playlists. */
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistExpander			expander;
	private LocalBroadcastManager						broadcastManager;

	/**
	 * Create the intent for loading a playlist file.
	 * @param context	The context in which the intent is needed
	 * @param filename	The file name of the playlist file to be loaded
	 * @return The intent for loading the given file
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio522321_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a file of any age. Without this extra, onHandleIntent() falls
		// back to PLAYLIST_REUSE_MILLISECS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	// createLoadIntent()


	public Audio522321_PlaylistManager() {
		super("Audio522321_PlaylistManager");
	}	// Constructor


	/**
	 * Try to load the playlist file with the given name. If the file can't be loaded the status tells why.
	 * @param filename	the file name of the playlist file
	 * @param maxAgeMillis	the maximum age of the playlist file, or 0 or less for any age
	 * @return The loaded playlist or null when loading failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent loading does not count toward the age.
				// Example: with one day (86,400,000 ms) allowed, a file stamped 90,000,000 ms
				// before now is STALE.
				final long now = System.currentTimeMillis();
				if (loader != null) {
					loader.open(this, filename);
					if (loader != null && (loader.isCancelled() || loader.hasError())) {
						// A cancel leaves the status to the caller; a loader error is ERROR_LOADING.
						if (loader.hasError())
							setStatus(PlaylistStatus.ERROR_LOADING);
						return null;
					}
					final long age = now - loader.timestamp;
					// Accept the tracks only if the age of the playlist is known to be OK.
					if (!(maxAgeMillis > 0) || (0 <= age && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores loadedPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// The tracks are outdated.
						setStatus(PlaylistStatus.STALE);
					}
				}		
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}	// loadPlaylist()


	/**
	 * Returns UNKNOWN when nothing was stored yet. valueOf() throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// Restore preferences
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	// getActionPrefix()


	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio522321_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}


	/**
	 * A null playlist, a null or empty file name, or a failed save all end in ERROR_SAVING and an
	 * error broadcast. Only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// The playlist was saved so do not broadcast any error.
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}			
		}
		
		// If this point is reached an error must have occurred.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	// savePlaylist()


	/**
	 * commit() writes synchronously, so readStatus() sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// Store the status so that it can be read without access to this service.
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Add optional extra data to broadcast.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}	// getLoadedPlaylist()


	/**
	 * These read the stored status, so they also report the last stored value after the service
	 * has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	// isExpanding()


	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	// isLoadingOrExpanding()

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	// isSavingOrExpanding()


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	// onCreate()


	@Override
	public void onDestroy() {
		// Do not cancel while saving so the playlist file will not be corrupted.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}	// onDestroy()


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_REUSE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back. A cancelled expander from an earlier request
					// also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Static, so the playlist outlives this service instance for as long
							// as the process lives.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, because setLoadedPlaylist() can replace it
				// meanwhile.
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					// All four resource ids must be supplied. A missing extra yields 0, which
					// getStringArray() cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so with the flag set savePlaylist() is
					// still called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					// Expanding was cancelled before it started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						final Resources appResources = getResources();
						if (appResources != null) {
							// Replaces any earlier expander so that cancel and onDestroy() act on
							// the current expansion.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = appResources.getStringArray(filesResId);
								final String[] titles = appResources.getStringArray(titlesResId);
								final String[] descriptions = appResources.getStringArray(descriptionsResId);
								final String[] trackTypes = appResources.getStringArray(trackTypesResId);

								// Copy the data from the old playlist.
								expander.ownerClass = oldPlaylist.ownerClass;
								expander.source = oldPlaylist.source;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.shuffleMode = oldPlaylist.shuffleMode;

								// Expand the playlist with the files, titles, descriptions and track types stored in resources.
								newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
							}
						}
					}

					// Checked before the result so a cancelled expansion is never published, even
					// if expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist, before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling
							// getLoadedPlaylist() see the new playlist.
							loadedPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							// The status then moves on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() sets SAVING again when its inputs are valid, and ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}	// if (intent != null)
	}	// onHandleIntent()


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here because onHandleIntent() would only see this intent after the
				// running job finished.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}
