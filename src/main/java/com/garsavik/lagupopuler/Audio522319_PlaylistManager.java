package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/// This class provides an IntentService that carries out playlist file I/O
/// on behalf of Activities.  It handles these intent actions:
///
///   - LOAD -- loads a playlist from a file
///   - EXPAND -- adds tracks taken from resource arrays to the current
///     playlist, optionally saving it afterwards
///   - SAVE -- saves the current playlist to a file
///   - CANCEL -- cancels a running load or expansion (see onStartCommand())
///
/// Results are reported back through local broadcasts (PLAYLIST_LOADED,
/// PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR), and the
/// most recent status is also kept in the shared preferences so that it can
/// be read with readStatus().
///
public class Audio522319_PlaylistManager extends IntentService
{
  // Loader/saver of the playlist file currently being read or written
  private volatile Playlist.PlaylistLoader playlistFile;
 
  /**
   * Set in onCreate(), so it is null before then. Every broadcast here is local: receivers must
   * register with LocalBroadcastManager, not the global broadcaster.
   */
  private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    // my local broadcaster for easy calls without involving the global
    // broadcaster
  
  private volatile Playlist.PlaylistExpander expander;  // manager only gets
    // to expand one playlist at a time
  
  private volatile boolean cancelled = false;  // signal to let the manager
    // cancel an operation (otherwise it'd carry on)
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // manager
    // stores the most recent status (error or success); it is also saved
    // in the shared preferences
  
  private static Playlist currentPlaylist;  // current Playlist in memory
  
  // Default constructor
  public Audio522319_PlaylistManager()
  {
    // The name labels the IntentService worker thread, which handles intents one at a time in
    // arrival order.
    super("Audio522319_PlaylistManager");
  }
  
  /// Build an intent that loads the given playlist file, whatever its age.
  ///
  /// @param context is the Context starting the service
  /// @param filename is the playlist file to load
  ///
  /// @return the LOAD intent
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(
            "com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.LOAD",
            null, context, Audio522319_PlaylistManager.class);
    intent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME",
            filename);
    // A max age of 0 makes loadPlaylist() accept the file whatever its timestamp. A LOAD intent
    // without this extra defaults to one day instead.
    intent.putExtra(
            "com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);
    return intent;
  }
  
  // ------------------------------------------------------------------------
  //  Get/Set methods
  // ------------------------------------------------------------------------
  /// Return whether the PlaylistManager is currently EXPANDING.  This can be
  /// used to interrupt this lengthy process if it's running from another
  /// Activity.
  ///
  /// @param cxt is the Intent Context
  ///
  /// @return true iff a playlist is being expanded
  static boolean isExpanding(ContextWrapper cxt)
  {
    // Reads the status saved in the shared preferences rather than the service field, so callers
    // need no reference to a running service.
    return (readStatus(cxt) == PlaylistStatus.EXPANDING);
  }
  
  /// Return whether the PlaylistManager is currently LOADING or EXPANDING.
  ///
  /// @param cxt is the Intent Context
  ///
  /// @return true iff a playlist is being loaded or expanded
  static boolean isLoadingOrExpanding(ContextWrapper cxt)
  {
    PlaylistStatus fetchStatus = readStatus(cxt);
    return ( (fetchStatus == PlaylistStatus.LOADING) ||
             (fetchStatus == PlaylistStatus.EXPANDING) );
  }
  
  /// Return whether the PlaylistManager is currently SAVING or EXPANDING.
  ///
  /// @param cxt is the Intent Context
  ///
  /// @return true iff a playlist is being saved or expanded
  static boolean isSavingOrExpanding(ContextWrapper cxt)
  {
    PlaylistStatus fetchStatus = readStatus(cxt);
    return ( (fetchStatus == PlaylistStatus.SAVING) ||
             (fetchStatus == PlaylistStatus.EXPANDING) );
  }
  
  // ------------------------------------------------------------------------
  //  Service lifecycle notifications
  // ------------------------------------------------------------------------
  /// Service creation lifecycle method: sets up the local broadcaster.
  @Override public void onCreate()
  {
    super.onCreate();  // INVARIANT -- inherited onCreate() must be called
    localBroadcaster =
        android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /// Service destruction lifecycle method: stops any load or expansion that
  /// is still running (a running save is left alone).
  @Override public void onDestroy()
  {
    // When the recorded status is SAVING the loader is not marked, so a write in progress runs to
    // completion. Otherwise a loading or saving loader is flagged CANCELLED.
    if (status != PlaylistStatus.SAVING)  // conduct a graceful shutdown
      if ((playlistFile != null) &&
          (playlistFile.isReading() || playlistFile.isWriting()))
        playlistFile.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;  // mark the
          // loader cancelled
    if (expander != null)
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    super.onDestroy();  // INVARIANT -- inherited onDestroy() must be called
  }

  // ------------------------------------------------------------------------
  //  Message listeners
  // ------------------------------------------------------------------------
  /// This is the handler method for my class.  It's going to be called after
  /// a call to startService() to start this service.
  ///
  /// Based on the action in intent, we can do any of the following:
  ///  1. Load a playlist from a file, keeping it as the current playlist
  ///  2. Expand the current playlist with tracks from resource arrays
  ///  3. Save the current playlist to a file
  ///
  @Override protected void onHandleIntent(Intent intent)
  {
    // With a null intent there is no action, so nothing is done and no status is recorded.
    if (intent != null)  // intends to avoid intent null-refs
    {
      final String action = intent.getAction();
      if ("com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.LOAD"
              .equals(action))  // * Load *
      {
        // Recorded before any file work so isLoadingOrExpanding() reports true while the read
        // runs.
        setStatus(PlaylistStatus.LOADING);  // set status to loading
        final String filename = intent.getStringExtra(
                "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME");  // filename
        // Without this extra only files up to one day old are accepted: 24 * 60 * 60 * 1000 =
        // 86400000 ms. createLoadIntent() passes 0 to accept any age.
        final long maxAge = intent.getLongExtra(
                "com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);  // max age, one day by default
        // A null or empty filename skips loading and ends in ERROR_LOADING below.
        if ( (filename != null) && !("".equals(filename)) )
        {
          // loadPlaylist() records its own status. A CANCEL from onStartCommand() can arrive while
          // it runs, which the check after it catches.
          Playlist playlist = loadPlaylist(filename, maxAge);  // load the
            // playlist -- returns non-null upon a successful load, or null
          if ( !cancelled
               && ( (playlistFile == null) || !playlistFile.isCancelled() )
               && ( (expander == null) || !expander.isCancelled() ) )
          {
            if (playlist != null) {
              if (playlist != null)
               {  // cache and broadcast with the current playlist
                
                // Broadcast a PLAYLIST_LOADED message so it can
                // be used by waiting classes
                Intent broadcast = new Intent();
                broadcast.setAction(
                    "com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on a successful, uncancelled load; a failed load leaves the
                // previous playlist in place.
                currentPlaylist = playlist;
                broadcast.putExtra(
                        "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME",
                        filename);
                broadcast.putExtra(
                        "com.garsavik.lagupopuler.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                // Sent after currentPlaylist is set, so a receiver calling getCurrentPlaylist()
                // gets the loaded playlist.
                localBroadcaster.sendBroadcast(broadcast);
               }
            } else {
              // Nothing was loaded (missing, stale or unreadable file) --
              // report it together with the status
              Intent broadcast = new Intent();
              broadcast.setAction(
                  "com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS carries what loadPlaylist() last recorded, e.g. STALE or NOT_FOUND, so
              // receivers can tell why nothing was loaded.
              broadcast.putExtra(
                      "com.garsavik.lagupopuler.PlaylistManager.extra.STATUS",
                      status.name());
              broadcast.putExtra(
                      "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME",
                      filename);
              localBroadcaster.sendBroadcast(broadcast);
            }
            return;  // <--- Early termination
          }
          // Cancel signal is triggered -- set a cancelled status and
          // report it
          setStatus(PlaylistStatus.CANCELLED_LOADING);  // set status
          // currentPlaylist is left unchanged here, although loadPlaylist() may already have
          // handed the playlist to the audio service.
          broadcastError(filename, null);
          return;  // <--- Early termination
        }
        setStatus(PlaylistStatus.ERROR_LOADING);  // no filename given
        broadcastError(filename, null);  // broadcast a failure message
      }
      
      else if ("com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.EXPAND"
                   .equals(action))  // * Expand *
      {
        // Recorded first so isExpanding() reports the expansion even before a current playlist is
        // confirmed.
        setStatus(PlaylistStatus.EXPANDING);
        
        // Double-check that I've got a loaded playlist
        Playlist playlist;  // the expanded playlist
        String playlistId;  // ID of the playlist being expanded
        // Expansion needs a current playlist, loaded or set. Without one the action ends in
        // ERROR_EXPANDING with neither filename nor ID.
        if (currentPlaylist != null) {
          playlistId = currentPlaylist.id;
          
          boolean saveAfterExpand;  // save the playlist after expanding
          String saveFilename;  // save filename -- used if save-after-expand
            // is true
          int filesResId;
          int titlesResId;
          int descriptionsResId;
          int typesResId;
          playlist = null;
          
          // A missing extra yields 0, which names no resource, and getStringArray() then throws
          // Resources.NotFoundException.
          filesResId = intent.getIntExtra(
                  "com.garsavik.lagupopuler.PlaylistManager.extra.FILES_RES_ID",
                  0);
          titlesResId = intent.getIntExtra(
                  "com.garsavik.lagupopuler.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          descriptionsResId = intent.getIntExtra(
                  "com.garsavik.lagupopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
          typesResId = intent.getIntExtra(
                  "com.garsavik.lagupopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
          saveFilename = intent.getStringExtra(
                  "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs the flag. An empty filename turns it off here, and
          // savePlaylist() answers a null one with ERROR_SAVING.
          saveAfterExpand =
              !("".equals(saveFilename)) && intent.getBooleanExtra(
                      "com.garsavik.lagupopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);
          // A cancel received before expansion starts reports CANCELLED_EXPANDING without reading
          // any resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);  // set status
            broadcastError(null, currentPlaylist.id);
            return;  // <--- Early termination
          } else if (currentPlaylist != null) {
            
            // Read resources containing arrays of track layout data
            final Resources res = getResources();
            if (res != null) {
              // A new expander per run. onStartCommand() and onDestroy() cancel through this
              // field, so it must be assigned before expand() starts.
              expander = new Playlist.PlaylistExpander(
                      currentPlaylist.id, currentPlaylist.name);
              if (expander != null) {
                String[] fileURLs = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(typesResId);
                
                // base the expansion on the current playlist's properties
                expander.ownerClass = currentPlaylist.ownerClass;
                expander.source = currentPlaylist.source;
                expander.repeatMode = currentPlaylist.repeatMode;
                expander.shuffleMode = currentPlaylist.shuffleMode;
                // Runs on the worker thread and can be cancelled from onStartCommand() while in
                // progress.
                playlist = expander.setTracks(fileURLs, titles,
                        descriptions, trackTypes)
                    .expand();  // conduct the actual expansion process
              }
            }
          }
          // Checked before the result, so a cancel during expand() wins even if a playlist came
          // back; currentPlaylist then stays unexpanded.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);  // Set a
            // cancelled-expanding status
            broadcastError(null, playlistId);  // signal cancelled
            return;  // <--- Early termination
          }
          
          if (playlist != null) {
            // A save below overwrites this with SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);  // tell the
              // audio service, passing the expanded playlist
            
            // Broadcast a PLAYLIST_EXPANDED message so it can be
            // used by waiting classes
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(
                  "com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // cache and broadcast with the expanded playlist
              currentPlaylist = playlist;
              broadcast.putExtra(
                      "com.garsavik.lagupopuler.PlaylistManager.extra.PLAYLIST_ID",
                      playlist.id);
              // currentPlaylist is already the expanded playlist when receivers get this.
              localBroadcaster.sendBroadcast(broadcast);
            }
            
            // Save to a permanent file location
            if (saveAfterExpand) {
              // Its own PLAYLIST_SAVED or ERROR broadcast follows PLAYLIST_EXPANDED.
              savePlaylist(playlist, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);  // set status
            broadcastError(null, playlistId);  // expansion broke
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);  // set status
          broadcastError(null, null);  // nothing to expand
        }
      }
      
      else if ("com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.SAVE"
                   .equals(action))  // * Save *
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a null or empty filename gives ERROR_SAVING without touching
        // any file.
        savePlaylist(currentPlaylist, intent.getStringExtra(
                "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.CANCEL"
                   .equals(action))  // * Cancel *
      {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  // ------------------------------------------------------------------------
  //  Service initialization operations
  // ------------------------------------------------------------------------
  /// Invoked every time a component calls startService().  A CANCEL action
  /// is handled right here: it flags the running operation as cancelled and
  /// stops the service.
  ///
  @Override public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand() runs on the main thread, so CANCEL takes effect while onHandleIntent() is
    // busy on the worker thread. Handled there, it would only run after the current work finished.
    if ( (intent != null) &&
         "com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.CANCEL"
             .equals(intent.getAction()) )
    {  // Cause a clean shutdown of PlaylistManager if requested from an
       // Activity
      cancelled = true;
      if (playlistFile != null)
        playlistFile.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel
      if (expander != null)
        expander.cancel();
      // Stops the service even with intents still queued; onDestroy() then cancels whatever is
      // still running.
      stopSelf();  // stops the service
    }
    
    // The CANCEL intent is still queued by IntentService; onHandleIntent() does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  // ------------------------------------------------------------------------
  //  I/O
  // ------------------------------------------------------------------------
  
  /// Record a new status, both in memory and in the shared preferences.
  private void setStatus(PlaylistStatus newStatus)
  {
    // Kept in memory for broadcastError() and onDestroy(), and in the preferences for the static
    // readers.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
               "com.garsavik.lagupopuler.Audio522319.PlaylistManager",
               MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
      edit.putString(
             "STATUS",
             newStatus.name());
      // commit() writes to disk before returning; this runs on the worker thread, not the main
      // thread.
      edit.commit();
      }
    }
  }
  
  /// Return a status constant which tells the user what state the
  /// PlaylistManager is in.
  ///
  /// @param cxt is the Intent Context
  static PlaylistStatus readStatus(ContextWrapper cxt) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = cxt.getSharedPreferences(
            "com.garsavik.lagupopuler.Audio522319.PlaylistManager",
            MODE_PRIVATE);
    // No stored value yields UNKNOWN. A stored name matching no constant makes valueOf() throw
    // IllegalArgumentException.
    if ( (prefs != null) &&
          prefs.contains("STATUS") )
      readStatus = PlaylistStatus.valueOf(prefs.getString(
              "STATUS",
              PlaylistStatus.UNKNOWN.name()));
    return readStatus;
  }
  
  /// Conduct the actual loading process here.  Briefly, read the file and,
  /// if it is not older than the given maximum age, hand the resulting
  /// playlist to the audio service.
  ///
  /// @param filename is the playlist file to read
  /// @param max_age_millisecs is the maximum age of the file (0 = any age)
  ///
  /// @return the playlist loaded, or null upon an error
  private Playlist loadPlaylist(String filename,
                                long max_age_millisecs)
  {
    // Stored in the field before reading so onStartCommand() and onDestroy() can flag this load as
    // cancelled mid-read.
    playlistFile = (new Playlist.PlaylistLoader());  // create an empty
      // loader (note that this instantiation does not open the file)
    
    Playlist playlist = null;
    if (playlistFile != null) {
      try {
        // Open the file and read it
        long millisecs = System.currentTimeMillis();  // current time in
          // milliseconds since the epoch
        playlistFile.open(this, filename);  // throws
          // FileNotFoundException if the file is missing
        if (!playlistFile.isCancelled() && !playlistFile.hasError() ) {
          // Verify the playlist's age
          long age_millisecs = millisecs-playlistFile.timestamp;
          // Age is measured from the time taken before reading. 0 or less accepts any age, and a
          // future timestamp gives a negative age and is STALE. E.g. max 86400000 with a file
          // written 25 hours ago: age 90000000 > max, so STALE.
          if ((max_age_millisecs <= 0) ||
              ((age_millisecs >= 0) && (age_millisecs <= max_age_millisecs))) {
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);  // file loaded
            AudioService.onPlaylistLoaded(playlist);  // hand the new
              // playlist to the audio service
          } else
            setStatus(PlaylistStatus.STALE);  // too old
        } else if (playlistFile.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);  // the loader failed
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);  // file not found
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);  // some ioe error
      }
    }
    // Null unless the file was read, not cancelled, and fresh enough.
    return playlist;
  }
  
  /// Conduct the actual save process here.  Briefly, write the playlist
  /// into the given file and broadcast the result.
  private void savePlaylist(Playlist playlist, String filename)
  {
    // An invalid argument or a write failure falls through to ERROR_SAVING below; only a
    // successful write returns early.
    if ( (playlist != null) && (filename != null) &&
         !("".equals(filename)) )
    {
      setStatus(PlaylistStatus.SAVING);
      // Assigning the field lets CANCEL and onDestroy() see this writer, but a SAVING status keeps
      // onDestroy() from flagging it.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      // Note: this instantiation only creates the object and does not open
      // the file
      if (playlistFile == null)
        return;
      try
      {
        playlistFile.save(this, filename);  // save it
        setStatus(PlaylistStatus.SAVED);
        // Broadcast a return message
        Intent broadcast = new Intent();
        broadcast.setAction(
            "com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME",
                filename);  // filename
        localBroadcaster.sendBroadcast(broadcast);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    } // end of handler for any invalid arguments
    setStatus(PlaylistStatus.ERROR_SAVING);  // notify of a saving error
    broadcastError(filename, null);  // Notify of a saving error
  }

  /// Return the current playlist (the one in memory) -- this gives access to
  /// its title, filename, etc.
  ///
  /// @return a playlist
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Every failure and cancel goes out as one ERROR action with STATUS saying which; FILENAME and
   * PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlist_id) {
    Intent broadcast = new Intent();
    broadcast.setAction(
        "com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.STATUS",
            status.name());
      // report a status -- e.g., this can be used to report a specific
      // reason a save operation failed, a specific reason a load failed
      // and so forth
    if (filename != null)
      broadcast.putExtra(
              "com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME",
              filename);
    if (playlist_id != null)
      broadcast.putExtra(
              "com.garsavik.lagupopuler.PlaylistManager.extra.PLAYLIST_ID",
              playlist_id);
    localBroadcaster.sendBroadcast(broadcast);
  }
  
  /**
   * Sets the playlist EXPAND and SAVE work on. Being static, it outlives this service instance
   * within the process.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /// Return the action prefix used by the PlaylistManager
  ///
  /// @return "com.garsavik.lagupopuler.Audio522319.PlaylistManager."
  public static String getActionPrefix() {
    // Actions and broadcasts use this prefix; extra keys use
    // "com.garsavik.lagupopuler.PlaylistManager.extra." without "Audio522319.".
    return "com.garsavik.lagupopuler.Audio522319.PlaylistManager.";
  }
}
