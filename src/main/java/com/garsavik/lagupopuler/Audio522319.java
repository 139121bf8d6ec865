package com.garsavik.lagupopuler;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for each control button wired in onCreate and also the
 * adapter's item-click and context-menu callback, so taps on the bar and in the list all arrive in
 * methods of this class.
 */
public class Audio522319 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {

   private static boolean debugEnabled = true;
   /**
    * One static helper shared by every instance; isParentReachable asks it whether the parent
    * screen can be reached.
    */
   private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
   /**
    * The list shown on screen. It stays null until onCreate builds it from resources or a
    * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers one, so most methods check it first;
    * onServiceConnected may swap it for the service's own instance when both describe the same
    * playlist.
    */
   private Playlist playlist;

   private boolean retainingConfig;
   private int toolbarColor;
   @SuppressWarnings("WeakerAccess")
   protected RecyclerView trackList;
   @SuppressWarnings("WeakerAccess")
   protected LinearLayoutManager layoutManager;
   /**
    * Last text passed to setTrackTitle. It is saved across recreation, and several places compare
    * it with the no_track string to decide whether a real title is already shown.
    */
   private String statusText;
   /**
    * True when the options menu should keep its refresh item, which is the case only for playlists
    * that need expanding.
    */
   private boolean needRefreshAction;
   /**
    * Remembers that a refresh progress was requested before the options menu existed;
    * onCreateOptionsMenu starts the progress once the refresh item is found.
    */
   private boolean progressWhenReady;
   /**
    * The refresh menu item, or null when the menu is not created yet or the item was removed.
    */
   private MenuItem refreshItem;
   /**
    * True when the track resources contain entries that must be expanded by the playlist manager;
    * decides whether the playlist is loaded and saved through that service.
    */
   private boolean playlistExpandable;

   /**
    * Set while the track-info dialog is on screen; its OK button and cancel clear it again, and
    * onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * The trackInfo strings are the dialog's content; they survive recreation through the saved
    * instance state so a reopened dialog shows the same text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched. Non-null means the getting-info progress dialog is active;
    * it is saved as a parcelable so the fetch can restart after recreation.
    */
   AudioItem pendingItem;
   /**
    * The running metadata fetch, or null. Only one is held at a time; cancelling the progress
    * dialog or destroying the activity cancels it.
    */
   MetadataTask metadataTask;
   /**
    * Last live-stream address whose metadata fetch returned no result; shouldRetry refuses a
    * second fetch for that same address. Declared volatile, so a write is visible to whichever
    * thread reads it next.
    */
   volatile String lastFailedUrl;
   private View trackInfoView;
   /**
    * Vertical scroll of the track-info dialog, captured on save and reapplied after the dialog is
    * laid out.
    */
   int trackInfoScrollY;
   /**
    * -1 marks the value as not yet read; onCreate fills it from AppNameHelper.getNameId and it is
    * then passed to AppNameHelper.getName when building share text.
    */
   int themeColor = -1;
   /**
    * Request code and track index of a pending ringtone, alarm or notification request; -1 in both
    * means nothing is pending. Every path that ends a request, granted, refused or cancelled,
    * resets both to -1.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;
   /**
    * When true, refreshList and onServiceConnected start playback at track 0 if the player is
    * idle; it is reset to false after such an attempt.
    */
   private boolean pendingAutoPlay;
   /**
    * One Toast reused by showToast, so a new shuffle or repeat message updates the same toast
    * instead of creating another.
    */
   private Toast toast = null;


   /**
    * The XOR clears one bit of the alpha byte, so both start as 0xDFFFFFFF; applyThemeColors
    * overwrites them from the theme when a theme is found.
    */
   private int primaryColor = 0xFFFFFFFF ^ 0x20000000;
   private int accentColor = 0xFFFFFFFF ^ 0x20000000;

   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * bindRequested is set when bindService has been called for the audio service, serviceBound
    * once the connection arrives. onStart binds only when both are false and onStop unbinds when
    * either is true, so bind and unbind calls stay paired.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   /**
    * Set when the cache service connection arrives; startCacheSync needs it together with
    * serviceBound.
    */
   private boolean cacheBound;
   /**
    * Switches for the per-track context-menu entries and for the share action in the options menu.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareEnabled = true;
   private AudioCacheApi cacheState;
   private SeekBar seekBar;
   private TextView totalTimeView;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Phase of the blinking current-time view; the blink runnable flips it on every run.
    */
   private boolean blinkVisible = false;
   /**
    * All three receivers register here, so they only see broadcasts sent through the local
    * broadcast manager inside this process.
    */
   private LocalBroadcastManager localBroadcastManager;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioStreamType streamType = AudioStreamType.STREAM;
   /**
    * At most one cache sync task exists; startCacheSync creates it only when this is null and
    * onStop cancels and clears it, so a sync runs at most once per start-stop cycle.
    */
   private CacheSyncTask cacheTask;


   /**
    * Builds the screen: inflates the control bar, wires buttons, sets up the list, restores saved
    * dialog and menu state, then either builds the playlist at once or leaves it to the playlist
    * manager, whose broadcast will deliver it later.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio522319_activity_title);

      // Inflate the music controls
      ViewStub controlStub = findViewById(R.id.music_controls);
      if (controlStub != null) {
         controlStub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout rather than
         // taking a new one.
         controlStub.setInflatedId(-1);
         final View controlView = controlStub.inflate();
         if (controlView == null) {
            // nothing was inflated, hide the stub
            controlStub.setVisibility(View.GONE);
         }
      }

      // Initialize buttons
      if (this.playButton == null) {
         this.playButton = findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      ImageButton button = findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }
      // The recycler is required by the layout; it is used below without a null check.
      this.trackList = findViewById(R.id.recycler);

      // Improve performance if you know that layout changes
      // won't change the content size of the RecyclerView
      this.trackList.setHasFixedSize(true);

      // Use a linear layout manager
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);

      // Read only once; a later onCreate on the same instance keeps the value already set.
      if (this.themeColor == -1) {
         this.themeColor = AppNameHelper.getNameId(this);
      }

      // Becomes true when a track-info fetch was in progress before recreation, which changes the
      // max age passed to loadPlaylist below.
      boolean tracking = false;
      if (savedInstanceState != null) {
         // Keys here must match those written in onSaveInstanceState; a missing key yields null,
         // false or the given default.
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            tracking = true;
         }
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // Reapplies the restored title so the bar shows the same text as before recreation.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // AutoPlayTrack is -1 when the extra is absent; otherwise refreshList or onServiceConnected
      // plays that track once and resets it to -1.
      Intent intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingAutoPlay = false;

      // While the manager is busy, no playlist is built here; it arrives through
      // PlaylistManagerReceiver.
      boolean loading = Audio522319_PlaylistManager.isLoadingOrExpanding(this);
      if (!loading) {
         int trackTypesId = R.array.Audio522319_track_types;
         int trackFilesId = R.array.Audio522319_track_files;
         this.playlistExpandable = Playlist.hasExpandableTracks(this, trackTypesId, trackFilesId);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // Accepts a saved playlist up to DateUtils.DAY_IN_MILLIS old, 86,400,000 ms, in the
            // normal case; when the track-info dialog was showing or being fetched, 0 is passed
            // instead.
            this.loadPlaylist(!this.showingTrackInfo && !tracking ? DateUtils.DAY_IN_MILLIS : 0);
         }
         else {
            // Without expandable tracks the playlist is built synchronously from the resource
            // arrays, carrying the stored shuffle and repeat modes and this class name as owner,
            // and shown right away.
            int trackTitlesId = R.array.Audio522319_track_titles;
            int trackDescriptionsId = R.array.Audio522319_track_descriptions;
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audio522319/playlist_961944_245788_522319";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, trackFilesId, trackTitlesId,
               trackDescriptionsId, trackTypesId);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = this.getShuffleMode();
            resourceExpander.repeatMode = this.getRepeatMode();
            resourceExpander.ownerClass = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshList();
         }
      }
      else {
         // On a fresh start the expandable flags are recomputed; on recreation they already came
         // from the bundle above.
         if (savedInstanceState == null) {
            int trackTypesId = R.array.Audio522319_track_types;
            int trackFilesId = R.array.Audio522319_track_files;
            this.playlistExpandable = Playlist.hasExpandableTracks(this, trackTypesId, trackFilesId);
            this.needRefreshAction = this.playlistExpandable;
         }
         // Restarts the refresh progress so an expansion begun before recreation still shows as
         // running.
         if (Audio522319_PlaylistManager.isExpanding(this)) {
            this.updateRefreshProgress();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));

      final WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      final Display display = manager.getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }
      // -1 as an int equals 0xFFFFFFFF, so applyThemeColors takes its branch that reads the text
      // colour from the toolbar theme.
      this.applyThemeColors(-1);
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared helper, passing the "material" tag.
      return parentChecker.isParentReachable(this, "material");
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the ad again into the same container used in onCreate.
      AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * Stops the blink only when both the timer and the time view exist, then forces the view
    * visible because the timer may have left it hidden mid-blink.
    */
   private void stopBlinking() {
      if (this.blinkTimer != null) {
         if (this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Each run shows or hides the current-time view and flips blinkVisible, so successive runs
    * alternate and the time blinks while playback is paused.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * For expandable playlists, re-reads the manager's stored status when the activity comes back:
    * EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day max age, and
    * other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.resume();
         final PlaylistStatus status = Audio522319_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   /**
    * Records the pending request, then asks the user to grant the system write-settings
    * permission; a positive answer opens the system screen with request code 50, which
    * onActivityResult matches to continue with the storage step.
    */
   private void requestWriteSettings(final int requestCode, final int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.permissionTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @android.annotation.TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.garsavik.lagupopuler"));
                     startActivityForResult(intent, 50);
                     return;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                     // Refusing or dismissing clears the pending request, so a later
                     // onActivityResult cannot act on it.
                     permissionRequestCode = -1;
                     permissionTrackIndex = -1;
                     break;
                  }
                  default: {
                     permissionRequestCode = -1;
                     permissionTrackIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
         }
      );
   }

   /**
    * Before API level 23 writing system settings needs no runtime grant, so the check passes.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Binds the player service once, binds the cache service on every start, registers the local
    * receivers and redraws the controls; onStop reverses each step.
    */
   @Override
   protected void onStart() {
      super.onStart();

      this.streamType = PodcastPreferences.getStreamType(this);

      // The guard keeps a second bind from being issued while an earlier one is still pending or
      // connected.
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         final Intent intent = new Intent("com.garsavik.lagupopuler.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Bound on every start without a guard, and onStop unbinds it every time, so the two calls
      // pair up.
      this.bindService(new Intent("com.garsavik.lagupopuler.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

      // Register for broadcasted intents from audio service
      if (this.audioServiceReceiver == null) {
         final IntentFilter iFilter = new IntentFilter("com.garsavik.lagupopuler.broadcast.STATE_CHANGED");
         iFilter.addAction("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
         iFilter.addAction("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED");
         iFilter.addAction("com.garsavik.lagupopuler.broadcast.TRACK_CHANGED");
         iFilter.addAction("com.garsavik.lagupopuler.broadcast.ERROR");
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
         }
      }
      if (this.ringtoneReceiver == null) {
         final IntentFilter iFilter = new IntentFilter("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET");
         iFilter.addAction("com.garsavik.lagupopuler.SetRingtoneService.ERROR");
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(this.ringtoneReceiver, iFilter);
         }
      }
      if (this.playlistReceiver == null) {
         final IntentFilter iFilter = new IntentFilter("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_LOADED");
         iFilter.addAction("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         iFilter.addAction("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_SAVED");
         iFilter.addAction("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         iFilter.addAction("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.ERROR");
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
         }
      }

      // Runs before the service connections arrive; onServiceConnected calls it again once the
      // player service is known.
      this.refreshControls();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change; onPause clears the
      // flag.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the fetch, dialog and menu state under the same keys onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }
      outState.putString("LastBad7Html", this.lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll position is read live from the dialog, because trackInfoScrollY only holds the
      // value from the last restore.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Ticks the submenu entries that match the stored modes: any shuffle mode other than SEQUENTIAL
    * ticks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            int subId;
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               subId = R.id.shuffle_mode_off;
            }
            else {
               subId = R.id.shuffle_mode_on;
            }
            item = subMenu.findItem(subId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            int subId;
            switch (this.getRepeatMode()) {
               case ONE_TRACK: {
                  subId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  subId = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  subId = R.id.repeat_mode_off;
                  break;
               }
            }
            item = subMenu.findItem(subId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Every pause writes the list position and player state, so the next refreshList can scroll
    * back to the same row.
    */
   @Override
   protected void onPause() {
      super.onPause();

      this.savePreferences();

      this.retainingConfig = false;
   }

   /**
    * Inflates the options menu, shows share as a toolbar action when enabled, and keeps the
    * refresh item only for expandable playlists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.shareEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         // A progress requested before the menu existed is started now that the refresh item can
         // be found.
         if (this.progressWhenReady) {
            this.updateRefreshProgress();
         }
      }
      else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Shows activity on the refresh item by expanding its action view; if the menu is not created
    * yet, the request is stored in progressWhenReady and replayed by onCreateOptionsMenu.
    */
   private void updateRefreshProgress() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.progressWhenReady = false;
      }
      else {
         this.progressWhenReady = true;
      }
   }

   /**
    * Collapses the refresh action view if there is one and drops any stored request so it is not
    * replayed later.
    */
   private void stopRefreshProgress() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }
      this.progressWhenReady = false;
   }

   /**
    * A true result marks the item as handled here; anything else goes on to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;

      switch (item.getItemId()) {
         case R.id.refresh: {
            // Saves the scroll position first, then asks the manager for a fresh expansion whose
            // result arrives as PLAYLIST_EXPANDED.
            this.savePreferences();
            this.expandPlaylist();
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            result = true;
            break;
         }
         // Builds share text from the player when it has a track: "listening to" plus the title,
         // then a space and the address for remote items. Otherwise the local playlist's current
         // item is described, and if both give nothing, the app name is used. For a remote track
         // titled Song A the text is the listening_to string filled with Song A, a space, then its
         // address.
         case R.id.share: {
            String description = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               String title = this.audioService.getTitle();
               // A title equal to the no_track string is skipped, so the placeholder never appears
               // in shared text.
               if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  description = this.getString(R.string.listening_to, title);
               }
               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null) {
                  if (currentItem.isRemote()) {
                     if (description.length() > 0) {
                        description += " ";
                     }
                     description += currentItem.url;
                  }
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               description = this.describeItem(this.playlist.getCurrentItem());
            }
            if (description.length() == 0) {
               description = this.getString(R.string.listening_to, AppNameHelper.getName(this, this.themeColor));
            }
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            this.startActivity(sendIntent);
            result = true;
            break;
         }
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(repeatMode, null);
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(repeatMode, null);
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(repeatMode, null);
               result = true;
            }
            break;
         }
         case R.id.stop: {
            if (this.audioService != null) {
               // Sends the stop action to the same service class that is bound, through
               // startService.
               final Intent intent = new Intent(this.audioService.stopAction(), null,
                  this, this.audioService.getClass());
               startService(intent);
            }
            result = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
         }
         case R.id.goto_current_track: {
            // This entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
         }
      }

      return result ? true : super.onOptionsItemSelected(item);
   }

   /**
    * Both keys are read and written only through getPrefs.
    */
   static final String SHUFFLE_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

   /**
    * Lower-cases "Audio" and appends "_event", giving "audio_event".
    */
   private static String analyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Negative positions from the adapter are ignored; any other position starts that track.
    */
   @Override
   public final void onItemClick(final int index) {
      if (index < 0) {
         return;
      }
      playTrack(index);
      analyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Attaches the playlist to the list, creating the adapter the first time and swapping its
    * playlist afterwards, scrolls to the row saved by savePreferences, and then handles pending
    * auto-play when the player service is bound.
    */
   private void refreshList() {
      if (this.trackList == null) {
         return;
      }
      AudioListAdapter adapter = (AudioListAdapter) this.trackList.getAdapter();
      if (adapter == null) {
         this.trackList.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
            R.layout.audio_list_row_audio522319));
      }
      else {
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }
      // Uses the activity's own preferences file, which is separate from the one getPrefs opens
      // for shuffle and repeat.
      final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         final int index = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

      boolean alreadyPlaying = false;
      // Auto-play needs both the playlist and the bound service; if the service is not bound yet,
      // autoPlayTrack stays set and onServiceConnected handles it.
      if (this.playlist != null && this.audioService != null) {
         // A requested track wins over pendingAutoPlay. It starts when the player is stopped, or
         // when it is paused on a different playlist; a pause on this same playlist is left alone.
         if (this.autoPlayTrack >= 0) {
            alreadyPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped()) {
               this.playTrack(this.autoPlayTrack);
            }
            else if (this.audioService.isPaused()) {
               if (alreadyPlaying) {
                  // don't start playing automatically if the current track was paused
               }
               else {
                  this.playTrack(this.autoPlayTrack);
               }
            }
            // Cleared after one attempt, so a later refresh does not restart playback.
            this.autoPlayTrack = -1;
         }
         else if (this.pendingAutoPlay) {
            alreadyPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped()) {
               this.playTrack(0);
            }
            else if (this.audioService.isPaused()) {
               if (alreadyPlaying) {
                  // don't start playing automatically if the current track was paused
               }
               else {
                  this.playTrack(0);
               }
            }
         }
         else {
            return;
         }
         this.pendingAutoPlay = false;
      }
   }

   /**
    * Dispatches the control bar: play, pause and stop go to the service as start intents; previous
    * and next go to the service only when it plays this playlist, and otherwise move the local
    * playlist cursor and redraw the highlight.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      final int id = view.getId();
      if (id == R.id.play) {
         if (this.audioService != null) {
            // Play first hands this playlist to the service and then starts at the playlist's
            // current index, or 0 when there is no playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            final Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
            final int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", index);
            intent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (this.audioService != null) {
            final Intent intent = new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (this.audioService != null) {
            final Intent intent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         if (this.isPlayingCurrentPlaylist()) {
            final Intent intent = new Intent(this.audioService.prevAction(), null, this, this.audioService.getClass());
            startService(intent);
         }
         else if (this.playlist != null) {
            // Without the service on this playlist, only the local cursor moves; nothing starts
            // playing.
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (this.isPlayingCurrentPlaylist()) {
            final Intent intent = new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass());
            startService(intent);
         }
         else if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
         if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
               this.getString(R.string.audio_shuffle_is_on));
         }
         else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
               this.getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
         // step.
         final Playlist.RepeatMode repeatMode = this.getRepeatMode();
         if (repeatMode == Playlist.RepeatMode.OFF) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
               this.getString(R.string.repeating_current_song));
         }
         else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
               this.getString(R.string.repeating_all_songs));
         }
         else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            this.setRepeatMode(Playlist.RepeatMode.OFF,
               this.getString(R.string.repeat_is_off));
         }
      }
   }

   /**
    * Looks the time view up only on first use and does nothing if the layout has none.
    */
   private void setTotalTime(final String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   private void setCurrentTime(final String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Formats an item as title followed by the non-empty artist, album and year in parentheses,
    * then the address for remote items; with no title, only the address is used. For title Song,
    * no artist, album LP and year 1999 the text is "Song (LP, 1999)". The result is always wrapped
    * by the listening_to string, so a null item yields that string filled with an empty text.
    */
   private String describeItem(AudioItem item) {
      String description = "";
      // The do-while(false) lets each break jump straight to the wrapping step below.
      do {
         if (item == null) {
            break;
         }
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (artist == null || artist.length() == 0) {
               artist = "";
            }
            if (album == null || album.length() == 0) {
               album = "";
            }
            if (year == null || year.length() == 0) {
               year = "";
            }
            if (artist.length() != 0 || album.length() != 0 || year.length() != 0) {
               title += " (";
               if (artist.length() != 0) {
                  title += artist;
                  if (album.length() != 0) {
                     title += ", " + album;
                  }
                  if (year.length() != 0) {
                     title += ", " + year;
                  }
               }
               else if (album.length() != 0) {
                  title += album;
                  if (year.length() != 0) {
                     title += ", " + year;
                  }
               }
               else if (year.length() != 0) {
                  title += year;
               }
               title += ")";
            }
            if (item.isRemote()) {
               if (title.length() > 0) {
                  title = title + " ";
               }
               title += item.url;
            }
            description = title;
         }
         else {
            String location = item.url;
            if (location != null && location.length() > 0) {
               description = item.url;
            }
         }
      } while (false);
      description = getString(R.string.listening_to, description);
      return description;
   }

   /**
    * Adds one entry per available action, using the track position as item id and the action
    * constant as group id, so onContextItemSelected can tell which track and which action were
    * chosen.
    */
   @Override
   public final void onCreateContextMenu(final ContextMenu menu, final int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtone is offered only on devices that report a phone radio.
         if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
            menu.add(MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationMenuEnabled) {
            menu.add(MENU_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmMenuEnabled) {
            menu.add(MENU_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareMenuEnabled) {
            menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
         }
         // Downloads for remote files (not live streams); playback for the service's current track.
         if (item != null && item.isRemote() && !item.streamInfo.isLive()) {
            menu.add(MENU_CACHE_DOWNLOAD_THEN_PLAY, position, 0, R.string.audio_context_menu_cache_fetch);
            menu.add(MENU_CACHE_QUEUE, position, 0, R.string.audio_context_menu_cache_download);
            menu.add(MENU_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cache_undownload);
            menu.add(MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_cache_delete);
         }
         // Playback entries appear only when the player service holds this playlist and the track
         // at this position can be played.
         if (this.isPlayingCurrentPlaylist() && this.playlist.canPlayAt(position)) {
            menu.add(MENU_CACHE_PLAY, position, 0, R.string.audio_context_menu_cache_play);
            menu.add(MENU_CACHE_RESUME, position, 0, R.string.audio_context_menu_cache_select_play);
            menu.add(MENU_CACHE_PAUSE, position, 0, R.string.audio_context_menu_cache_pause);
            menu.add(MENU_CACHE_STOP, position, 0, R.string.audio_context_menu_cache_stop);
            menu.add(MENU_CACHE_STOP_AND_RESET, position, 0, R.string.audio_context_menu_cache_start_over);
         }
      }
   }

   /**
    * Assumes a radio unless the TelephonyManager is present and reports PHONE_TYPE_NONE.
    */
   private boolean hasPhoneRadio() {
      boolean result = true;
      final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         result = false;
      }
      return result;
   }

   /**
    * Routes a chosen per-track entry by its group id; the item id is the track position set in
    * onCreateContextMenu, and any handled group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int id = item.getItemId();
      // Items without a position id belong elsewhere, so they go to the superclass.
      if (id == -1) {
         return super.onContextItemSelected(item); // bubble up
      }
      switch (item.getGroupId()) {
         case MENU_INFO_GROUP: {
            if (this.playlist != null) {
               final AudioItem audioItem = this.playlist.getItem(id);
               if (audioItem != null) {
                  audioItem.streamInfo.isLive();
                  // Storing the item and showing the progress dialog is enough; onPrepareDialog
                  // starts the fetch for pendingItem.
                  this.pendingItem = audioItem;
                  this.showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         }
         case MENU_RINGTONE_GROUP: {
            if (this.ringtoneMenuEnabled) {
               // Tone changes need both the write-settings grant and storage permission; the
               // write-settings step comes first, and onActivityResult continues with the storage
               // step once it is granted.
               if (this.canWriteSettings()) {
                  this.requestStoragePermission(PERMISSIONS_SET_RINGTONE, id);
               }
               else {
                  this.requestWriteSettings(PERMISSIONS_SET_RINGTONE, id);
               }
            }
            break;
         }
         case MENU_NOTIFICATION_SOUND_GROUP: {
            if (this.notificationMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestStoragePermission(PERMISSIONS_SET_NOTIFICATION, id);
               }
               else {
                  this.requestWriteSettings(PERMISSIONS_SET_NOTIFICATION, id);
               }
            }
            break;
         }
         case MENU_ALARM_SOUND_GROUP: {
            if (this.alarmMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestStoragePermission(PERMISSIONS_SET_ALARM, id);
               }
               else {
                  this.requestWriteSettings(PERMISSIONS_SET_ALARM, id);
               }
            }
            break;
         }
         case MENU_SHARE_GROUP: {
            Intent sendIntent = null;
            if (this.shareMenuEnabled) {
               String description;
               if (this.playlist != null) {
                  final AudioItem audioItem = this.playlist.getItem(id);
                  if (audioItem != null) {
                     description = this.describeItem(audioItem);
                     if (description.length() == 0) {
                        description = this.getString(R.string.listening_to, AppNameHelper.getName(this, this.themeColor));
                     }
                     sendIntent = new Intent();
                     sendIntent.setAction(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (sendIntent != null) {
                  this.startActivity(sendIntent);
               }
            }
            break;
         }

         // Download-then-play: wraps a PLAY intent for the track into a PendingIntent and hands it
         // to the cache service along with the download, directly when bound or through a DOWNLOAD
         // start intent otherwise.
         case Audio522319.MENU_CACHE_DOWNLOAD_THEN_PLAY: {
            do {
               if (this.playlist == null) {
                  break;
               }

               final AudioItem audioItem = this.playlist.getItem(id);
               if (audioItem == null) {
                  break;
               }
               // Local files and live streams have nothing to download, so they are skipped.
               if (!audioItem.isRemote() || audioItem.streamInfo.isLive()) {
                  break;
               }
               // Each PendingIntent takes its own request code from RequestCodeGenerator, so the
               // play intent and the load intent below stay distinct instead of one replacing the
               // other.
               final int pendingIntentId = RequestCodeGenerator.next();
               final Playlist workingPlaylist = this.playlist;
               final String title = audioItem.title;
               final Intent intent = new Intent("com.garsavik.lagupopuler.audio.action.PLAY", null, this,
                  AudioService.class);
               intent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", id);
               intent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
               if (workingPlaylist != null) {
                  intent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_ID", workingPlaylist.id);
               }
               intent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio522319_PlaylistManager.getActionPrefix());

               if (title != null && !title.isEmpty()) {
                  intent.putExtra("com.garsavik.lagupopuler.extra.TITLE", title);
               }
               // The play intent also carries a PendingIntent that starts the playlist manager's
               // load of the saved playlist file.
               final Intent loadIntent = Audio522319_PlaylistManager.createLoadIntent(this, "Audio522319_playlist.json");
               intent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

               final PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
               if (pendingIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  break;
               }
               if (this.audioCacheService != null) {
                  this.audioCacheService.download(audioItem.url,
                     false, true, pendingIntent);
               }
               else {
                  Intent serviceIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", audioItem.url);
                  serviceIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY_INTENT",
                     pendingIntent);
                  startService(serviceIntent);
               }
               analyticsEventName();
               this.getActivityTitleForAnalytics();
            } while (false);
            break;
         }

         // Queues the download without autoplay, directly when bound or by a DOWNLOAD intent with
         // AUTOPLAY false otherwise.
         case Audio522319.MENU_CACHE_QUEUE: {
            do {
               if (this.playlist == null) {
                  break;
               }
               final AudioItem audioItem = this.playlist.getItem(id);
               if (audioItem == null) {
                  break;
               }
               if (!audioItem.isRemote() || audioItem.streamInfo.isLive()) {
                  break;
               }
               if (this.audioCacheService != null) {
                  this.audioCacheService.queueDownload(audioItem.url);
               }
               else {
                  Intent serviceIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", audioItem.url);
                  serviceIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", false);
                  startService(serviceIntent);
               }
            } while (false);
            break;
         }

         case Audio522319.MENU_CACHE_CANCEL: {
            // Cancelling needs the bound cache service; without it nothing happens.
            if (this.playlist != null && this.audioCacheService != null) {
               final AudioItem audioItem = this.playlist.getItem(id);
               if (audioItem != null) {
                  this.audioCacheService.cancelDownload(audioItem.url);
               }
            }
            break;
         }

         // Both entries start the track at this position through playTrack.
         case Audio522319.MENU_CACHE_PLAY:
         case Audio522319.MENU_CACHE_RESUME: {
            this.playTrack(id);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         }

         case Audio522319.MENU_CACHE_PAUSE: {
            // Pause and stop act only when the service holds this playlist and the track is
            // playable, and they turn off auto start before sending the action.
            if (this.audioService != null && this.playlist != null
               && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(id)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               final Intent intent = new Intent(this.audioService.pauseAction(),
                  null, this, this.audioService.getClass());
               startService(intent);
            }
            break;
         }

         case Audio522319.MENU_CACHE_STOP: {
            if (this.audioService != null && this.playlist != null
               && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(id)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               final Intent intent = new Intent(this.audioService.stopAction(),
                  null, this, this.audioService.getClass());
               startService(intent);
            }
            break;
         }

         // Start-over: when the service holds this playlist, it seeks to 0 and resets the cached
         // progress for the track; otherwise only the cached progress is reset, and only if the
         // cache service is bound. The list is redrawn only when one of these happened.
         case Audio522319.MENU_CACHE_STOP_AND_RESET: {
            if (this.audioService != null && this.playlist != null) {
               boolean operationDone = false;
               if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(id)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.urlAt(id), 0);
                  }
                  operationDone = true;
               }
               else if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.urlAt(id), 0);
                  operationDone = true;
               }
               if (operationDone) {
                  RecyclerView.Adapter adapter = this.trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         // Deletes the cached copy, directly when bound or through a DELETE start intent
         // otherwise.
         case Audio522319.MENU_CACHE_DELETE: {
            do {
               if (this.playlist == null) {
                  break;
               }

               final AudioItem audioItem = this.playlist.getItem(id);
               if (audioItem == null) {
                  break;
               }

               if (this.audioCacheService != null) {
                  this.audioCacheService.deleteCached(audioItem.url);
               }
               else {
                  Intent serviceIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", audioItem.url);
                  startService(serviceIntent);
               }
            } while (false);
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Records the pending request, then either asks for storage permission, after a rationale
    * dialog when Android suggests one, or, when already granted, sets the tone at once and clears
    * the pending request.
    */
   private void requestStoragePermission(final int requestCode, final int index) {
      this.permissionRequestCode = requestCode;
      this.permissionTrackIndex = index;

      if (ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(
               this.getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           // The stored code is used, so onRequestPermissionsResult receives the
                           // same value the menu chose.
                           ActivityCompat.requestPermissions(Audio522319.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              permissionRequestCode);
                           break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                           permissionRequestCode = -1;
                           permissionTrackIndex = -1;
                           break;
                        }

                        default: {
                           permissionRequestCode = -1;
                           permissionTrackIndex = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     permissionRequestCode = -1;
                     permissionTrackIndex = -1;
                  }
               }
            );
         }
         else {
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
      else {
         // Request codes map to RingtoneManager types: ringtone, alarm and notification.
         switch (requestCode) {
            case PERMISSIONS_SET_RINGTONE: {
               this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case PERMISSIONS_SET_ALARM: {
               this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
            }
            case PERMISSIONS_SET_NOTIFICATION: {
               this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
         }
         this.permissionRequestCode = -1;
         this.permissionTrackIndex = -1;
      }
   }

   /**
    * The same listener serves both buttons and tells them apart by the which argument; back or
    * outside touch goes to the cancel listener.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      final AlertDialog d = builder
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create();
      d.show();
   }

   /**
    * Completes a storage request by setting the tone for the stored track index when the first
    * result is granted, then clears the pending request whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case PERMISSIONS_SET_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case PERMISSIONS_SET_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         }
         case PERMISSIONS_SET_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
   }

   /**
    * Request codes for the storage permission; they are also the values kept in
    * permissionRequestCode.
    */
   private static final int PERMISSIONS_SET_RINGTONE = 1;
   private static final int PERMISSIONS_SET_NOTIFICATION = 2;
   private static final int PERMISSIONS_SET_ALARM = 3;

   /**
    * Context-menu group ids. onContextItemSelected switches on them, so each value must differ
    * from the others.
    */
   private static final int MENU_INFO_GROUP = 6;
   private static final int MENU_RINGTONE_GROUP = 1;
   private static final int MENU_NOTIFICATION_SOUND_GROUP = 2;
   private static final int MENU_ALARM_SOUND_GROUP = 3;
   private static final int MENU_SHARE_GROUP = 4;
   private static final int MENU_CACHE_DOWNLOAD_THEN_PLAY = 11;
   private static final int MENU_CACHE_QUEUE = 12;
   private static final int MENU_CACHE_CANCEL = 13;
   private static final int MENU_CACHE_PLAY = 14;
   private static final int MENU_CACHE_RESUME = 15;
   private static final int MENU_CACHE_PAUSE = 16;
   private static final int MENU_CACHE_STOP = 17;
   private static final int MENU_CACHE_STOP_AND_RESET = 18;
   private static final int MENU_CACHE_DELETE = 19;

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String s = intent.getAction();
         if (!"com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET".equals(s)) {
            "com.garsavik.lagupopuler.SetRingtoneService.ERROR".equals(s);
         }
      }
   }

   /**
    * Hands the manager an empty playlist carrying the id, modes and owner, then asks it to expand
    * the resource arrays and save the result to the playlist file; the finished list arrives as
    * PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      final Intent loadIntent = new Intent("com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.EXPAND", null,
         this.getApplicationContext(), Audio522319_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio522319/playlist_961944_245788_522319";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClass = this.getClass().getName();
      // The playlist goes through the manager's static slot because the intent carries only
      // resource ids and the file name.
      Audio522319_PlaylistManager.setCurrentPlaylist(expander.build());
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522319_track_files);
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522319_track_titles);
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522319_track_descriptions);
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522319_track_types);
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522319_playlist.json");
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(loadIntent);
      this.updateRefreshProgress();
   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than ageMs; the answer
    * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
    * instead.
    */
   private void loadPlaylist(long ageMs) { // age is in ms
      final Intent loadIntent = new Intent("com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.LOAD", null,
         this, Audio522319_PlaylistManager.class);
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522319_playlist.json");
      loadIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
      this.startService(loadIntent);
   }

   /**
    * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
    * intent carries only the file name.
    */
   private void savePlaylist() {

      final Intent saveIntent = new Intent("com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.SAVE", null,
         this, Audio522319_PlaylistManager.class);
      saveIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522319_playlist.json");
      Audio522319_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, stops the
    * cache sync, unbinds both services and unregisters the receivers.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (this.playlistExpandable) {
         if (!Audio522319_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
         }
      }

      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      this.unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.audioCacheService = null;

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }
      // Cached views are dropped so the next start looks them up again.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshProgress();
   }

   /**
    * 0xFFFFFFFF is taken as "no colour"; only other values recolour the control bar.
    */
   @Override
   protected void onToolbarSwatchReady(int bgColor, int textColor) {
      if (0xFFFFFFFF != bgColor) {
         this.toolbarColor = bgColor;
         LinearLayout bottomBar = findViewById(R.id.music_controls);
         if (bottomBar != null) {
            bottomBar.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(textColor);
   }

   /**
    * A text colour of 0xFFFFFFFF, the same int as -1, means "look it up": the colour is then read
    * from the toolbar theme, and if no theme is found primaryColor keeps its old value. The accent
    * is the primary blended through the theme overlay, or the primary itself when no theme is
    * found.
    */
   private void applyThemeColors(int textColor) {
      if (textColor == 0xFFFFFFFF) {
         int themeId = ThemeColors.getThemeRes(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            textColor = ThemeColors.getTextColor(ThemeColors.getThemeOverlay(this, themeId));
            this.primaryColor = textColor;
         }
      }
      else {
         this.primaryColor = textColor;
      }

      this.accentColor = this.primaryColor;
      final int accentThemeId = ThemeColors.getThemeRes(this, R.attr.toolbar_theme);
      if (accentThemeId != 0) {
         this.accentColor = ThemeColors.getBlendColor(ThemeColors.getThemeOverlay(this, accentThemeId),
            this.primaryColor);
      }

      // Play, pause, previous, next and the time and title texts use the primary colour; the
      // shuffle and repeat indicators use the accent.
      ImageView imageView = findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      TextView textView = findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }

      textView = findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }

      imageView = findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }


      textView = findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
   }


   /**
    * Managed dialogs: the track-info view is inflated once here and filled in onPrepareDialog each
    * time it is shown, and the progress dialog's cancel stops the running fetch.
    */
   @Override
   protected Dialog onCreateDialog(int itemId) {
      switch (itemId) {
         case DIALOG_TRACK_INFO: { // track info
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               });
            return builder.create();
         }

         case DIALOG_GETTING_TRACK_INFO: {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancel acts only while a fetch exists; removeDialog discards this instance so
                  // the next show builds a new one.
                  if (Audio522319.this.metadataTask != null) {
                     Audio522319.this.metadataTask.cancel(true);
                     Audio522319.this.metadataTask = null;
                     Audio522319.this.pendingItem = null;
                     Audio522319.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return progress;
         }
      }

      return super.onCreateDialog(itemId);
   }

   /**
    * Fills the track-info dialog from the trackInfo fields, or starts the metadata fetch for
    * pendingItem when the progress dialog is prepared.
    */
   @Override
   protected void onPrepareDialog(int itemId, Dialog dialog) {
      super.onPrepareDialog(itemId, dialog);
      switch (itemId) {
         case DIALOG_TRACK_INFO: { // track info
            do {
               if (!this.showingTrackInfo) {
                  break;
               }
               if (this.trackInfoView == null) {
                  break;
               }
               TextView itemText = this.trackInfoView.findViewById(R.id.title_text);
               if (itemText != null) {
                  String text = this.trackInfoTitle;
                  if (text == null || text.length() <= 0) {
                     text = this.getString(R.string.track_has_no_title);
                  }
                  itemText.setText(text);
               }
               View heading = this.trackInfoView.findViewById(R.id.artist_heading);
               View line = this.trackInfoView.findViewById(R.id.artist_line);
               itemText = this.trackInfoView.findViewById(R.id.artist_text);
               // Each optional section shows its heading, line and text only when its string is
               // non-empty, and hides all three otherwise.
               if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (itemText != null) {
                     itemText.setText(this.trackInfoArtist);
                     itemText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (itemText != null) {
                     itemText.setVisibility(View.GONE);
                  }
               }
               heading = this.trackInfoView.findViewById(R.id.album_heading);
               line = this.trackInfoView.findViewById(R.id.album_line);
               itemText = this.trackInfoView.findViewById(R.id.album_text);
               if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (itemText != null) {
                     itemText.setText(this.trackInfoAlbum);
                     itemText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (itemText != null) {
                     itemText.setVisibility(View.GONE);
                  }
               }
               heading = this.trackInfoView.findViewById(R.id.year_heading);
               line = this.trackInfoView.findViewById(R.id.year_line);
               itemText = this.trackInfoView.findViewById(R.id.year_text);
               if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (itemText != null) {
                     itemText.setText(this.trackInfoYear);
                     itemText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (itemText != null) {
                     itemText.setVisibility(View.GONE);
                  }
               }
               heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               line = this.trackInfoView.findViewById(R.id.shoutcast_line);
               itemText = this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (itemText != null) {
                     itemText.setText(this.trackInfoShoutcast);
                     itemText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (itemText != null) {
                     itemText.setVisibility(View.GONE);
                  }
               }
               heading = this.trackInfoView.findViewById(R.id.description_heading);
               line = this.trackInfoView.findViewById(R.id.description_line);
               itemText = this.trackInfoView.findViewById(R.id.description_text);
               if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (itemText != null) {
                     itemText.setText(this.trackInfoDescription);
                     itemText.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll runs after the dialog is laid out; scrolling
                        // earlier would have no content height to scroll into.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (itemText != null) {
                     itemText.setVisibility(View.GONE);
                  }
               }
            } while (false);
            break;
         }
         case DIALOG_GETTING_TRACK_INFO: {// getting track info
            do {
               final AudioItem item = this.pendingItem;
               if (item == null) {
                  // Without a pending item, removal and the toast are posted so they run after
                  // this prepare call returns.
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                           Audio522319.this.removeDialog(Audio522319.DIALOG_GETTING_TRACK_INFO);
                           Toast.makeText(Audio522319.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     });
                  }
                  break;
               }
               if (item.streamInfo.isLive()) {
                  // A live stream whose address last failed gets the empty result at once instead
                  // of another network fetch.
                  if (!this.shouldRetry(item.url)) {
                     this.showTrackInfo(item, ItemResult.empty());
                     break;
                  }
                  this.pendingItem = item;
                  MetadataTask.OnFetchDoneListener listener = new MetadataTask.OnFetchDoneListener() {
                     @Override
                     public void onFetchDone(String url, ItemResult result) {
                        if (result != null) {
                           Audio522319.this.showTrackInfo(item, result);
                        }
                        else {
                           // remember the failing address so it is not requested again
                           lastFailedUrl = url;
                           Audio522319.this.showTrackInfo(item, ItemResult.empty());
                        }
                     }
                  };
                  // Live streams fetch stream metadata; a null result records the address in
                  // lastFailedUrl and still opens the dialog with an empty result.
                  final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                  this.metadataTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.url});
                  break;
               }
               this.pendingItem = item;
               // For non-live items showTrackInfo receives the empty result, so the dialog shows
               // only the item's own title and description.
               MetadataTask.OnFetchDoneListener listener = new MetadataTask.OnFetchDoneListener() {
                  @Override
                  public void onFetchDone(String url, ItemResult result) {
                     Audio522319.this.showTrackInfo(item, ItemResult.empty());
                  }
               };
               if (item.isAsset()) {
                  // A dialog restored after recreation comes before the list: its arrival starts the fetch.
                  if (this.playlist == null) {
                     break;
                  }
                  final AssetInfoTask assetTask = new AssetInfoTask(listener);
                  this.metadataTask = assetTask;
                  try {
                     String name = item.url;
                     // Asset tracks live under the playlist's folder: url Song.mp3 in folder music
                     // opens music/Song.mp3.
                     String folder = this.playlist.folder;
                     if (folder != null && !"".equals(folder)) {
                        name = folder + "/" + name;
                     }
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(name)});
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     this.metadataTask = null;
                     this.pendingItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              Toast.makeText(Audio522319.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
               else {
                  final FileMetadataTask fileTask = new FileMetadataTask(listener);
                  this.metadataTask = fileTask;
                  fileTask.execute(new String[]{item.url});
               }
            } while (false);
            break;
         }
      }
   }

   /**
    * Returns false for a null address or for the one that failed last; with lastFailedUrl equal to
    * X, asking for X gives false and asking for Y gives true.
    */
   private boolean shouldRetry(String url) {
      boolean result = (url != null && !url.equals(this.lastFailedUrl));
      return result;
   }

   /**
    * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
    * fills the trackInfo fields and shows the track-info dialog.
    */
   private void showTrackInfo(final AudioItem item, final ItemResult result) {
      this.metadataTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               // A result that is the empty() value is treated like null: the title stays the
               // item's title and the stream block is empty.
               if (result != null && result != ItemResult.empty()) {
                  final String lineSeparator = System.getProperty("line.separator");
                  final String description;
                  // A stream title is placed under the item title after a blank line.
                  if (result.getStreamTitle().length() > 0) {
                     description = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                  }
                  else {
                     description = item.title;
                  }
                  trackInfoTitle = description;
                  String status;
                  if (result.online != 0) {
                     status = getString(R.string.metadata_status_online);
                  }
                  else {
                     status = getString(R.string.metadata_status_offline);
                  }
                  // The stream block lists online status, current and unique listeners, peak,
                  // maximum and bitrate, one per line.
                  trackInfoShoutcast = status + lineSeparator +
                     getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                     getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                     getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                     getString(R.string.metadata_bitrate, result.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are always cleared here, so those sections are hidden; the
               // scroll starts again from the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               shouldRetry(item.url);
            }
         });
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio522319_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * lastRotation holds the display rotation read in onCreate; autoPlayTrack is -1 when no track
    * waits to start.
    */
   private int lastRotation = -1;

   private int autoPlayTrack = -1;

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the code used when opening the write-settings screen. If the grant is now present
      // and a request is pending, the storage step follows; otherwise the pending request is
      // dropped.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.permissionRequestCode != -1 &&
               this.permissionTrackIndex != -1) {
               this.requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
            }
         }
         else {
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(
         R.array.activity_000_classes
      );
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, and, with a playlist,
    * its player state and current index; commit writes synchronously.
    */
   private void savePreferences() {
      if (this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Named file shared by getShuffleMode, getRepeatMode and the setters, separate from the
    * activity's own preferences used for the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.garsavik.lagupopuler.AudioActivity",
         Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored mode, defaulting to SEQUENTIAL; Enum.valueOf throws rather than return null,
    * so the fallbacks below apply only when getPrefs returns null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(
            preferences.getString(
               SHUFFLE_MODE_PREFERENCE_KEY,
               Playlist.ShuffleMode.SEQUENTIAL.name())
         );
      }
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Same scheme as getShuffleMode with OFF as the default; an unknown stored name makes valueOf
    * throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         mode = Playlist.RepeatMode.valueOf(
            preferences.getString(
               REPEAT_MODE_PREFERENCE_KEY,
               Playlist.RepeatMode.OFF.name())
         );
      }
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         }
         else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Applies the mode to the local playlist and to the service's playlist, shuffling on SHUFFLE,
    * then updates the indicator, stores the choice and shows the message.
    */
   private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist localPlaylist = null;
      if (this.audioService != null) {
         localPlaylist = this.audioService.getPlaylist();
      }
      if (localPlaylist != null) {
         localPlaylist.shuffleMode = newShuffleMode;
         // The service's playlist is shuffled separately only when there is no local playlist or
         // matches() reports it differs, so a matching playlist is not shuffled a second time.
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !localPlaylist.matches(this.playlist))) {
            localPlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(newShuffleMode);

      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(SHUFFLE_MODE_PREFERENCE_KEY, newShuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * The service takes the mode through its setter, the local playlist through its field; the
    * choice is stored afterwards so it survives restarts.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(newRepeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = newRepeatMode;
      }

      this.updateRepeatIndicator(newRepeatMode);

      SharedPreferences preferences = this.getPrefs();
      if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_PREFERENCE_KEY, newRepeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Empty or null messages are skipped; otherwise the shared toast is created on first use and
    * its text replaced.
    */
   private void showToast(final String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * SEQUENTIAL, and any mode not listed, shows the shuffle icon in the accent colour; SHUFFLE
    * keeps the current icon in the primary colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
      ImageButton button = this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color = this.primaryColor;
         switch (newShuffleMode) {
            default:
            case SEQUENTIAL: {
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.accentColor;
               break;
            }
            case SHUFFLE: {
               break;
            }
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OFF, and any mode not listed, shows the repeat icon in the accent colour; ONE_TRACK shows the
    * repeat-one icon and ALL_TRACKS the repeat icon, both ending in the primary colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
      ImageView button = this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         int color = this.primaryColor;
         switch (newRepeatMode) {
            default:
            case OFF: {
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.accentColor;
               break;
            }
            case ONE_TRACK: {
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               break;
            }
            case ALL_TRACKS: {
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(ThemeColors.getAttrColor(this, R.attr.colorPrimary));
               break;
            }
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * True only when the service is bound, a local playlist exists and the service's playlist
    * isSameAs it.
    */
   private boolean isPlayingCurrentPlaylist() {
      boolean result = (this.audioService != null && this.playlist != null);
      if (result) {
         final Playlist localPlaylist = this.audioService.getPlaylist();
         result = this.playlist.isSameAs(localPlaylist);
      }
      return result;
   }

   /**
    * Hands the given playlist to the audio service, keeping the service's current track position
    * when the service already holds the same playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         final Playlist saved = this.audioService.getPlaylist();
         if (saved != null) {
            Playlist.isDebugEnabled();
            // A service playlist that neither matches the local one nor isSameAs the new one is
            // left in place and nothing is handed over.
            if (!saved.matches(this.playlist)) {
               if (!saved.isSameAs(newPlaylist)) {
                  return;
               }
               // The service's own index is kept when its item still matches the playing item;
               // otherwise the playing item is searched in the new list, first as an item and then
               // by address. If the service was at index 3 but that item now sits at 5, the new
               // playlist's current index becomes 5.
               int savedPosition = saved.getCurrentIndex();
               if (savedPosition == -1 || !AudioItem.matches(saved.getItem(savedPosition), this.audioService.getCurrentItem())) {
                  final AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     savedPosition = newPlaylist.indexOf(item);
                     if (savedPosition == -1) {
                        savedPosition = newPlaylist.indexOfUrl(item.url);
                     }
                  }
                  else {
                     savedPosition = -1;
                  }
               }
               if (newPlaylist.isValidIndex(savedPosition)) {
                  newPlaylist.setCurrentIndex(savedPosition);
               }
            }
            // The new playlist takes over the player state so its rows reflect what is playing.
            newPlaylist.playerState = this.audioService.getPlayerState();
         }
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Created with the activity, so posted runnables run on the thread that built it.
    */
   private final Handler handler = new Handler();

   /**
    * Ids for the managed dialogs of onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * On connect: redraw the controls, blink if paused, then reconcile playlists. An empty service
    * gets this playlist without auto start; a service holding the same playlist lends its instance
    * to the activity and adapter so both share one object. Pending auto-play runs next, then the
    * indicators and the cache sync.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

         serviceBound = true;

         refreshControls();

         if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Paused) {
               // Start blinking the time view
               if (blinkTimer != null) {
                  blinkTimer.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            final Playlist cachedPlaylist = audioService.getPlaylist();
            if (cachedPlaylist == null || cachedPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }
            else {
               if (playlist.isSameAs(cachedPlaylist)) {
                  playlist = cachedPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(cachedPlaylist);
                  }
               }
            }
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * On connect, points the cache service at its record files and tries the cache sync, which
    * needs the player service too.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

         cacheBound = true;

         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeCache("Audio522319_cache.dat");
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheState = null;
      }
   };

   /**
    * Runs the cache sync once both services are bound and the playlist is there.
    */
   private void startCacheSync() {
      // All four conditions must hold, so whichever connection arrives second, or a playlist
      // broadcast after both, starts the task.
      if (this.serviceBound && this.cacheBound && this.playlist != null && this.cacheTask == null) {
         this.cacheTask = new CacheSyncTask();
         this.cacheTask.activity = this;
         this.cacheTask.execute();
      }
   }

   /**
    * Moves the seek bar and time once per run and reposts itself every 1000 ms while the service
    * reports playing; the chain stops when playback stops or seekBar is null, as after onStop.
    */
   private Runnable progressUpdater = new Runnable() {

      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               final int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  String text = TimeFormatter.format(pos);
                  setCurrentTime(text);
               }
               else {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  // Repeat this every second
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * With the service on this playlist, the seek bar is enabled and set from the service's
    * duration and position, the title is filled when none is shown, and the progress loop starts
    * if playing. Otherwise every control is reset to its idle state.
    */
   private void refreshControls() {
      this.seekBar = findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         boolean enabled = (this.audioService != null && isPlayingCurrentPlaylist());
         if (enabled) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is rewritten only when the view is not cached yet or shows nothing or
               // the no_track text, so a message set by a broadcast is not overwritten.
               if (this.trackTitleView == null ||
                  this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  final String title = this.audioService.getTitle();
                  this.setTrackTitle(title);
               }
               final int pos = this.audioService.getPosition();
               if (pos != -1) {
                  this.seekBar.setProgress(pos);
                  this.setCurrentTime(TimeFormatter.format(pos));
               }
               else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
               final int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  this.setTotalTime("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000);
               }
            }
            else {
               this.seekBar.setProgress(0);
            }
            // Set up a listener for seek bar change events
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only when the service plays this playlist; the time
                  // text follows the drag either way.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
         else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged(); // removes the highlight
            }
         }
      }
   }

   /**
    * Exactly one of play and pause is visible; pause shows only while playing this playlist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean show = (isPlaying && this.isPlayingCurrentPlaylist());
      if (this.playButton == null) {
         this.playButton = findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (show) {
            this.playButton.setVisibility(View.GONE);
         }
         else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (show) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * The text is kept in statusText even when the view is missing, so it is saved and can be
    * restored.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Moves the playlist cursor, then, only when the adapter has an item at that index and the
    * service is bound, hands over the playlist and sends PLAY with the index.
    */
   private void playTrack(int trackIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex); // sets position to given track
      }
      final AudioListAdapter adapter = (AudioListAdapter) this.trackList.getAdapter();
      final AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
      if (track != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoStart(false);
         final Intent intent = new Intent(this.audioService.playAction(), null,
            this, this.audioService.getClass());
         intent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);

         // Dropping the cached view makes refreshControls write the new title.
         this.trackTitleView = null;
         // If the connection has not arrived yet, the play intent is also used to bind;
         // onServiceConnected then redraws the controls.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            this.refreshControls();
         }
      }
   }


   /**
    * Cancels any running metadata fetch and drops the service reference before the activity goes
    * away.
    */
   @Override
   protected void onDestroy() {

      if (this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }
      this.pendingItem = null;

      this.audioService = null;
      super.onDestroy();
   }


   /**
    * Starts the service that sets the track at the given index as ringtone, notification or alarm sound.
    *
    * @param index    Index of the track in the playlist
    * @param toneType Ringtone type to set
    */
   private void setAsRingtone(int index, int toneType) {

      // Checks run in this order: storage mounted, playlist present, valid index, not a live
      // stream, and for ringtones a phone radio; each failure shows a toast and stops.
      final String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this,
            this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(toneType)),
            Toast.LENGTH_LONG).show();
         return;
      }

      if (this.playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;
      if (this.playlist.isValidIndex(index)) {
         item = this.playlist.getItem(index);
      }
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.streamInfo.isLive()) {
         Toast.makeText(this,
            this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(toneType)),
            Toast.LENGTH_LONG).show();
         return;
      }

      if (!this.hasPhoneRadio() && toneType == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      // The service receives the item, its folder and the tone type; its outcome comes back as a
      // RINGTONE_SET or ERROR broadcast.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
      intent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_TYPE", toneType);
      this.startService(intent);
   }

   /**
    * Maps a RingtoneManager type to its display name and throws for any other type; setAsRingtone
    * only passes the three handled types.
    */
   private String ringtoneTypeName(int type) {
      String result = null;
      switch (type) {
         case RingtoneManager.TYPE_ALARM: {
            result = this.getString(R.string.alarm_sound);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            result = this.getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_RINGTONE: {
            result = this.getString(R.string.ringtone);
            break;
         }

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return result;
   }

   /**
    * Handles the playlist manager's answers: LOADED and EXPANDED install the delivered playlist,
    * NOT_LOADED starts an expansion, and ERROR may stop the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      public PlaylistManagerReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // needsAutoPlay is decided against the old playlist, before it is replaced; it can
            // only be true when audioService is non-null, which the handover below relies on.
            boolean needsAutoPlay = false;
            if (audioService != null) {
               if (audioService.getPlaylist() == null) {
                  needsAutoPlay = true;
               }
               else {
                  if (audioService.getPlaylist().isSameAs(playlist)) {
                     needsAutoPlay = true;
                  }
               }
            }
            final Playlist.RepeatMode repeatMode = Audio522319.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audio522319.this.getShuffleMode();
            final Playlist loaded = Audio522319_PlaylistManager.getCurrentPlaylist();
            // The stored modes are applied to the loaded playlist, which then goes to the service,
            // the list and the cache sync.
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();
               startCacheSync();
               // A track-info fetch restored while the list was loading starts now, in a new dialog.
               if (pendingItem != null && metadataTask == null) {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }

               updateShuffleIndicator(Audio522319.this.getShuffleMode());
               updateRepeatIndicator(Audio522319.this.getRepeatMode());

               // A freshly loaded list is saved back through the manager.
               savePlaylist();

               if (needsAutoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshControls();

               if (audioService != null) {
                  if (isPlayingCurrentPlaylist()) {
                     AudioService.PlayerState state = audioService.getPlayerState();
                     if (state == AudioService.PlayerState.Paused) {
                        // Start blinking the time view
                        if (blinkTimer != null) {
                           blinkTimer.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         else if ("com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as LOADED, but without saving and without redrawing the controls; the
            // refresh progress stops at the end.
            boolean needsAutoPlay = false;
            if (audioService != null) {
               if (audioService.getPlaylist() == null) {
                  needsAutoPlay = true;
               }
               else {
                  if (audioService.getPlaylist().isSameAs(playlist)) {
                     needsAutoPlay = true;
                  }
               }
            }
            final Playlist.RepeatMode repeatMode = Audio522319.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audio522319.this.getShuffleMode();
            final Playlist loaded = Audio522319_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();
               startCacheSync();
               // A track-info fetch restored while the list was loading starts now, in a new dialog.
               if (pendingItem != null && metadataTask == null) {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }

               updateShuffleIndicator(Audio522319.this.getShuffleMode());
               updateRepeatIndicator(Audio522319.this.getRepeatMode());

               if (needsAutoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshProgress();
         }
         else if (!"com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.garsavik.lagupopuler.Audio522319.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the refresh
            // progress.
            final String status = intent.getStringExtra("com.garsavik.lagupopuler.PlaylistManager.extra.STATUS");
            if (status != null) {
               final PlaylistStatus ps = PlaylistStatus.valueOf(status);
               switch (ps) {
                  case ERROR_LOADING:
                  case ERROR_SAVING: {
                     // no message
                     break;
                  }
                  case ERROR_EXPANDING: {
                     stopRefreshProgress();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Applies player broadcasts to the controls, ignoring all of them while the service is not
    * playing this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.garsavik.lagupopuler.broadcast.STATE_CHANGED".equals(action)) {
            final String stateText = intent.getStringExtra("com.garsavik.lagupopuler.extra.STATE");
            intent.getIntExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
            // The STATE extra must name an AudioService.PlayerState; valueOf throws otherwise.
            final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
            switch (state) {
               // Preparing shows the new title, shows pause and resets the position.
               case Preparing: {
                  if (audioService != null) {
                     final String title = audioService.getTitle();
                     setTrackTitle(title);
                  }

                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (Audio522319.this.seekBar != null) {
                     Audio522319.this.seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }

               // Stopped resets the position and shows play; a real title is blanked but the
               // no_track text stays.
               case Stopped: {
                  if (seekBar == null) {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);
                  stopBlinking();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }

               case Playing: {
                  refreshControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }

               // Paused shows play and starts blinking the time.
               case Paused: {
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;
               }
               default: {
                  break;
               }
            }
            // Every state change redraws the list so the row highlight follows the player.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               final int position = intent.getIntExtra("com.garsavik.lagupopuler.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.garsavik.lagupopuler.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track; while stopped, a non-empty text is replaced by blank
            // when a real title is already shown.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else {
               if (audioService != null) {
                  AudioService.PlayerState playerState = audioService.getPlayerState();
                  if (playerState == AudioService.PlayerState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                     }
                  }
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if (!"com.garsavik.lagupopuler.broadcast.TRACK_CHANGED".equals(action)
            && "com.garsavik.lagupopuler.broadcast.ERROR".equals(action)) {
            // An error message, when present, replaces the title.
            String message = intent.getStringExtra("com.garsavik.lagupopuler.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Runs off the main thread and reconciles the cache records of every playlist item with the
    * files on disk and with what the player is doing; it returns true when it changed anything,
    * and the list is then redrawn.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio522319 activity;

      @SuppressWarnings("deprecation")
      @Override
      protected Object doInBackground(Object[] params) {
         boolean status = false;
         do {
            if (this.activity.playlist == null) {
               break;
            }
            if (this.activity.audioCacheService == null) {
               break;
            }
            // A downloaded file counts as present only when this setting is on, the file name is
            // non-empty and the file exists.
            boolean autoclear = CacheSettings.isEnabled();
            boolean autoqueue = CacheSettings.isQueueEnabled();
            if (this.activity.audioService != null) { // service has been bound to client
               boolean checkPlayState = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, serviceItem is AudioItem.empty(), so
               // isSameTrack compares against that.
               AudioItem serviceItem = (checkPlayState) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int itemCount = this.activity.playlist.size();
               boolean success = false;
               for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                  if (this.isCancelled()) {
                     break;
                  }
                  AudioItem playlistItem = this.activity.playlist.getItem(itemIndex);
                  if (playlistItem == null) {
                     continue;
                  }
                  String cacheKey = playlistItem.url;
                  boolean isServiceItem = playlistItem.isSameTrack(serviceItem);
                  if (this.activity.audioCacheService.isInCache(cacheKey)) {
                     CacheItem item = this.activity.audioCacheService.getItem(cacheKey);
                     // A record marked downloaded whose file is not present is unmarked; a record
                     // in DOWNLOADED state is marked downloaded when its file is present, else
                     // reset to NONE.
                     if (item.downloaded) {
                        boolean fileExists = (autoclear && this.activity.audioCacheService != null && item.fileName != null &&
                           item.fileName.length() > 0 &&
                           new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists());
                        if (!fileExists) {
                           // Downloaded file is gone; let the cache know
                           this.activity.audioCacheService.setDownloaded(cacheKey, false);
                           success = true;
                        }
                     }
                     else {
                        if (item.state == CacheItem.Status.DOWNLOADED) {
                           boolean fileExists = (autoclear && this.activity.audioCacheService != null && item.fileName != null &&
                              item.fileName.length() > 0 &&
                              new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists());
                           if (fileExists) {
                              this.activity.audioCacheService.setDownloaded(cacheKey, true);
                           }
                           else {
                              this.activity.audioCacheService.setStatus(cacheKey, CacheItem.Status.NONE);
                           }
                           success = true;
                        }
                     }
                     CacheItem.Status state = item.state;
                     // With auto-queue on, queued remote non-live items are queued again;
                     // otherwise PLAYING or STREAMING marks on items the player is not on are
                     // reset to STOPPED.
                     if (autoqueue && state == CacheItem.Status.QUEUED) {
                        if (playlistItem.isRemote() && !playlistItem.streamInfo.isLive()) {
                           this.activity.audioCacheService.queueDownload(playlistItem.url);
                        }
                     }
                     else {
                        if (state == CacheItem.Status.PLAYING ||
                           state == CacheItem.Status.STREAMING) {
                           if ((!checkPlayState || !isServiceItem)) {
                              this.activity.audioCacheService.setStatus(cacheKey, CacheItem.Status.STOPPED);
                              success = true;
                           }
                        }
                     }
                  }
                  // The player's current item gets STREAMING, PLAYING or PAUSED to match the
                  // service.
                  if (checkPlayState && isServiceItem) { // active player item is part of this playlist
                     if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                           this.activity.audioCacheService.setStatus(cacheKey, CacheItem.Status.STREAMING);
                        }
                        else {
                           this.activity.audioCacheService.setStatus(cacheKey, CacheItem.Status.PLAYING);
                        }
                        success = true;
                     }
                     else if (this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setStatus(cacheKey, CacheItem.Status.PAUSED);
                        success = true;
                     }
                  }
               }
               status = success;
            }
            else {
               // Without the player service only the file reconciliation runs.
               boolean success = false;
               int itemCount = this.activity.playlist.size();
               for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                  if (this.isCancelled()) {
                     break;
                  }
                  final AudioItem playlistItem = this.activity.playlist.getItem(itemIndex);
                  if (playlistItem == null) {
                     continue;
                  }
                  String cacheKey = playlistItem.url;
                  if (this.activity.audioCacheService.isInCache(cacheKey)) {
                     CacheItem item = this.activity.audioCacheService.getItem(cacheKey);
                     if (item.downloaded) {
                        boolean fileExists = (autoclear && this.activity.audioCacheService != null &&
                           item.fileName != null && item.fileName.length() > 0 &&
                           new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists());
                        if (!fileExists) {
                           // Downloaded file is gone; let the cache know
                           this.activity.audioCacheService.setDownloaded(cacheKey, false);
                           success = true;
                        }
                     }
                     else {
                        if (item.state == CacheItem.Status.DOWNLOADED) {
                           boolean fileExists = (autoclear && this.activity.audioCacheService != null &&
                              item.fileName != null && item.fileName.length() > 0 &&
                              new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists());
                           if (fileExists) {
                              this.activity.audioCacheService.setDownloaded(cacheKey, true);
                           }
                           else {
                              this.activity.audioCacheService.setStatus(cacheKey, CacheItem.Status.NONE);
                           }
                           success = true;
                        }
                     }
                  }
               }
               status = success;
            }
         } while (false);

         return new Boolean(status);
      }

      @Override
      protected void onPostExecute(Object o) {
         // The list is redrawn only when the task was not cancelled and it changed at least one
         // record.
         boolean status = ((Boolean) o).booleanValue();

         if (!this.isCancelled() && status) {
            if (this.activity.trackList != null) {
               RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }
}
