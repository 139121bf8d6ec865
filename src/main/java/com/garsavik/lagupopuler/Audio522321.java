/*
 * Lists the audio tracks defined by bundled resource arrays, drives a bound AudioService to play
 * them, and keeps a control bar in step with the player: play and pause, previous and next, a seek
 * bar with current and total times, a title line, and shuffle and repeat indicators. When some
 * tracks are expandable, the list comes from a PlaylistManager service that loads a stored JSON
 * file or expands and saves the list, and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Otherwise the list is built directly from the arrays. onStart binds the
 * player and cache services and registers three receivers, and onStop saves, cancels the cache
 * pass, unbinds and unregisters, so audioService and audioCacheService may be null whenever a
 * callback runs. Each time the playlist or a service arrives, this activity's list, the service's
 * list and the adapter are reconciled, and a CacheSyncTask then brings every track's cache entry
 * in line with the files and the player.
 */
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
 * Registers itself as the click listener for the control bar buttons in onCreate, and as both the
 * row click listener and the context menu builder when it creates the AudioListAdapter in
 * refreshPlaylistAdapter.
 */
public class Audio522321 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
	/**
	 * Supplies the screen title, read from a string resource, as the name used for analytics.
	 */
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.garsavik.lagupopuler.R.string.Audio522321_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Reads the names of the parent activity classes from a string array resource.
	 */
	public String getParentClassNamesArray()[]
	{
		return getResources().getStringArray(com.garsavik.lagupopuler.R.array.activity_000_classes);
	}

	/**
	 * Delegates to the one static NavigationHelper, passing a fixed style string.
	 */
	protected boolean isParentReachable()
	{
		return sharedHelper.isParentReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A bgColor of -1 means no swatch. Only a real colour is kept and painted on the control bar.
	 * The text colour is always passed on, and applyThemeColors falls back to the toolbar theme
	 * when it is also -1.
	 */
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if (bgColor != -1)
		{
			this.toolbarSwatch = bgColor;
			LinearLayout localLinearLayout = findViewById(com.garsavik.lagupopuler.R.id.music_controls);
			if (localLinearLayout != null)
				localLinearLayout.setBackgroundColor(this.toolbarSwatch);
		}
		// Recolours every control in the bar, so a new swatch also updates the shuffle and repeat
		// tints.
		applyThemeColors(textColor);
	}

	protected void setContentView()
	{
		setContentView(com.garsavik.lagupopuler.R.layout.audio_main);
	}

	private static boolean enabled = true;
	/**
	 * One static instance serves every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
	/**
	 * The last toolbar background colour accepted by onToolbarSwatchReady.
	 */
	private int toolbarSwatch;

	/**
	 * The text most recently passed to setTrackTitle. Several places compare it with the no_track
	 * string before they overwrite the title, and it is saved and restored with the instance
	 * state.
	 */
	private String statusText;
	/**
	 * Set when the player service connects and cleared in onDestroy. It stays set after
	 * onServiceDisconnected, which only clears serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Each of the three receivers is created and registered in onStart only while its field is
	 * null, and is unregistered and nulled in onStop. Registration therefore happens once per
	 * start and stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the boolean returned by bindService for the cache service. onServiceDisconnected and
	 * onStop clear it.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheConnectionRef;
	/**
	 * Set from the binder when the cache service connects. CacheSyncTask, isCachedFilePresent and
	 * the cache context menu actions all check it for null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * startCacheSync starts a pass only while this is null. onStop cancels the pass and clears the
	 * field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated body of the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The vertical scroll offset of the info dialog. It is saved on rotation and reapplied after
	 * layout when the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown by the track info dialog. showTrackInfo and the metadata listeners write
	 * them, onPrepareDialog reads them, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
	 * and onPrepareDialog reads it to choose a fetch task. It is saved as a Parcelable so that a
	 * fetch interrupted by recreation can start again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The fetch task that is running, if any. Cancelling the progress dialog or destroying the
	 * activity cancels it, and the playlist receivers start a fetch only while it is null.
	 */
	MetadataTask trackInfoTask;
	/**
	 * isNewUrl compares a live stream URL against this value, and the instance state keeps it.
	 * Because it is volatile, a write made on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;

	/**
	 * True when the track type array marks some tracks as expandable. The list then goes through
	 * the PlaylistManager, onStop saves it, and onRestart reloads it.
	 */
	private boolean playlistIsExpandable;
	private boolean pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The recycler view is looked up in onCreate and used without a null check in several places,
	 * so it must exist in the audio_main layout.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Records a request to start the refresh animation made before the options menu existed.
	 * onCreateOptionsMenu replays it once it has found the refresh item.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for expandable
	 * lists.
	 */
	private boolean needRefresh;
	/**
	 * Stays -1 until onCreate fills it from AppNameHelper.getNameId. It is then passed to
	 * AppNameHelper.getName to build the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it, and it also decides the playlist cache age when the activity is restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It may be the very object the service holds, since
	 * onServiceConnected adopts the service's list when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * Looked up again by every refreshPlaybackUi call and nulled in onStop, which ends the
	 * once-a-second progress loop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A value of -1 means no request is pending. Together with pendingTrackIndex it remembers a
	 * ringtone request, with type 1 for ringtone, 2 for notification and 3 for alarm, across the
	 * write-settings screen and the storage permission prompt.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private AudioStreamType streamType = AudioStreamType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text of one still showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * The starting colour for buttons and text. applyThemeColors replaces it, and tintColor with
	 * it, when the activity is created and whenever a toolbar swatch arrives.
	 */
	private int normalColor = -1 ^ 0x20000000;
	private int tintColor = -1 ^ 0x20000000;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart and playTrack do not bind
	 * a second time before onServiceConnected sets serviceBound. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The menu switches gate both adding the context menu items and acting on them. The shown code
	 * only ever sets them to true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * The phase of the blink. Each tick of titleBlinker applies it and then flips it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper. Results from the
	 * metadata tasks are posted through it before they touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * The track index from the AutoPlayTrack intent extra, with -1 for none. It is played and
	 * cleared once both the playlist and the service are present, either in refreshPlaylistAdapter
	 * or in onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for an item. For example, title Song, artist A, no album and year 1999
	 * give "Song (A, 1999)". Album alone gives "Song (Album)". A shareable item then gets a space
	 * and its URL appended. With no title the URL alone is used, and a null item gives an empty
	 * text. The result is always wrapped in the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Details go in parentheses only when at least one of artist, album and year is
				// non-empty, and they are joined with ", " in that order.
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					String withDetails = title + " (";
					if (hasArtist)
					{
						withDetails = withDetails + artist;
						if (hasAlbum)
							withDetails = withDetails + ", " + album;
						if (hasYear)
							withDetails = withDetails + ", " + year;
					}
					else if (hasAlbum)
					{
						withDetails = withDetails + album;
						if (hasYear)
							withDetails = withDetails + ", " + year;
					}
					else if (hasYear)
						withDetails = withDetails + year;
					title = withDetails + ")";
				}
				if (item.isShareable())
				{
					if (title.length() > 0)
						title = title + " ";
					title = title + item.url;
				}
				text = title;
			}
			else
			{
				// This branch runs only for a missing or empty title. An empty URL leaves the text
				// empty.
				String url = item.url;
				if ((url != null) && (url.length() > 0))
					text = item.url;
			}
		}
		// The listening_to format is applied even to an empty text, so this method never returns
		// an empty string itself.
		return getString(com.garsavik.lagupopuler.R.string.listening_to, new Object[] { text });
	}

	/**
	 * Maps the type to a RingtoneManager type: 1 is ringtone, 2 is notification and 3 is alarm.
	 * The type doubles as the permission request code, so onRequestPermissionsResult can tell
	 * which sound to set. If WRITE_EXTERNAL_STORAGE is already granted the sound is set at once
	 * and the pending request is cleared.
	 */
	private void checkPermissionAndSetRingtone(int type, int position)
	{
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;
		// Without storage permission the pending fields stay set, so the prompt's result can
		// finish the job.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog comes first only when the system reports that the user declined
			// before.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(com.garsavik.lagupopuler.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Both dialog buttons share this listener. BUTTON_POSITIVE goes
						// on to the system prompt; any other button drops the pending request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Audio522321.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					// Dismissing the dialog with back or an outside tap drops the request, just as
					// the negative button does.
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			// Returns here so the sound is never set before the permission result comes back.
			return;
		}

		// Any type other than 1, 2 or 3 sets nothing but still clears the pending request below.
		switch (type)
		{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist service to load the stored file if it is no older than maxAgeMillis ms. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistCached(long maxAgeMillis)
	{
		Intent localIntent = new Intent("com.garsavik.lagupopuler.Audio522321.PlaylistManager.action.LOAD", null, this, Audio522321_PlaylistManager.class);
		// The same file name is used by savePlaylist, startPlaylistExpand and the playlist reload
		// intent, so all of them read and write one stored list.
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522321_" + "playlist.json");
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(localIntent);
	}

	/**
	 * Clears the fetch state at once, then does the UI work on the handler, so callers on any
	 * thread reach the dialogs only through the main looper. The result fills the info fields, and
	 * dialog 2 then shows them.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null)
			this.handler.post(new Runnable()
			{
				public void run()
				{
					// Removes the progress dialog, so it no longer covers the info dialog.
					removeDialog(3);
					String shoutcast;

					// With no result, or the empty result, only the item title is shown. An empty
					// shoutcast text makes onPrepareDialog hide that section.
					if ((result == null) || (result == ItemResult.empty()))
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty stream title goes below the item title after a blank line,
						// for example "Radio One", an empty line, then "Artist - Song".
						if (result.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// Any non-zero online value counts as online.
						String status = getString(result.online != 0 ? com.garsavik.lagupopuler.R.string.metadata_status_online : com.garsavik.lagupopuler.R.string.metadata_status_offline);
						// Five lines: status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate, each built from its own format string.
						shoutcast = status + lineSeparator + getString(com.garsavik.lagupopuler.R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + lineSeparator + getString(com.garsavik.lagupopuler.R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + lineSeparator + getString(com.garsavik.lagupopuler.R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + lineSeparator + getString(com.garsavik.lagupopuler.R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for stream and metadata results shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens at the top, whatever scroll offset was restored
					// before.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) reuses or creates the info dialog, and onPrepareDialog copies
					// the fields into its views before it appears.
					showDialog(2);

					isNewUrl(item.url);
				}
			});
	}

	/**
	 * Forgets the finished fetch (called by Audio522321_TrackInfoListener and
	 * Audio522321_ShowTitleAndDescription).
	 */
	void clearTrackInfo()
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void refreshTrackInfoViews()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do: onPrepareDialog(2) fills the views from the trackInfo fields.
	 */
	void prepareTrackInfo()
	{
	}

	/**
	 * SEQUENTIAL and any unexpected mode show the shuffle icon in the dimmer tintColor. SHUFFLE
	 * keeps the current drawable and only tints it with normalColor, so the two states differ by
	 * colour alone.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton localImageButton = findViewById(com.garsavik.lagupopuler.R.id.indicator_shuffle);
		if (localImageButton != null)
		{
			int tintcolor;

			switch (mode)
			{
				case SEQUENTIAL:
					localImageButton.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_shuffle_black_24dp));
					tintcolor = this.tintColor;
					break;
				case SHUFFLE:
					tintcolor = this.normalColor;
					break;
				default:
					localImageButton.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_shuffle_black_24dp));
					localImageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			localImageButton.setColorFilter(tintcolor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our list and to the service's list, updates the indicator, and stores
	 * the mode's name under PLAYLIST_MODE. The message is shown only if non-empty. Each list is
	 * shuffled on its own; the service's list is shuffled only when there is no local list or it
	 * doesn't match ours, so a matching list isn't shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.matches(this.playlist))))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);
		SharedPreferences localSharedPreferences = getPrefs();
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("PLAYLIST_MODE", mode.name());
				localEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * The colour marks whether repeat is active. OFF uses the repeat icon in tintColor. ONE_TRACK
	 * switches to the repeat-one icon, and ALL_TRACKS uses the plain repeat icon, both in
	 * normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView localImageView = findViewById(com.garsavik.lagupopuler.R.id.indicator_repeat);
		if (localImageView != null)
			switch (mode)
			{
				case OFF:
					localImageView.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					localImageView.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_repeat_one_black_24dp));
					localImageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
				// The last setColorFilter call wins, so ALL_TRACKS ends up in normalColor with
				// SRC_IN.
				case ALL_TRACKS:
					localImageView.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_repeat_black_24dp));
					int i = ThemeColors.getAttrColor(this, com.garsavik.lagupopuler.R.attr.colorPrimary);
					localImageView.setColorFilter(i);
					localImageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					localImageView.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
	}

	/**
	 * Sets the mode on the service first, then on the local list, then updates the indicator,
	 * stores the name under REPEAT_MODE and shows a non-empty message. A null message, as sent by
	 * the options menu, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// When the service is not bound yet, the stored preference still carries the mode and
		// getRepeatMode applies it later.
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences localSharedPreferences = getPrefs();
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("REPEAT_MODE", mode.name());
				localEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One listener serves both buttons, so it must switch on the which argument, as both callers
	 * do.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when asked
	 * for and this list is the service's. The buttons are cached after the first lookup.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// i is 1 only when the caller says playing and the service is on this screen's list.
		// Another list playing in the service therefore still shows the play button here.
		int i = 0;
		if ((isPlaying) && (isPlaybackActive()))
			i = 1;
		if (this.playButton == null)
			this.playButton = findViewById(com.garsavik.lagupopuler.R.id.play);
		if (this.playButton != null)
		{
			if (i != 0)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = findViewById(com.garsavik.lagupopuler.R.id.pause);
		if (this.pauseButton != null)
		{
			if (i != 0)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for any non-null URL that differs from the last one that failed. While lastFailedUrl is
	 * null, every non-null URL counts as new. onPrepareDialog uses it to skip a new stream
	 * metadata fetch for a URL that already failed.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && (!url.equals(this.lastFailedUrl));
	}

	/**
	 * Remembers the request, then offers the system screen that lets this package modify system
	 * settings. Request code 50 brings the result to onActivityResult, which goes on to the
	 * storage permission check. Declining or cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;
		showConfirmDialog(getString(com.garsavik.lagupopuler.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The URI names this package, so the settings screen opens on this app's
						// own entry.
						Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						localIntent.setData(Uri.parse("package:com.garsavik.lagupopuler"));
						startActivityForResult(localIntent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Empty and null messages are ignored. Otherwise the shared toast is created on first use and
	 * its text is replaced before it is shown.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The view is found once and then cached in the field.
	 */
	private void setTotalTime(String totalTime)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = findViewById(com.garsavik.lagupopuler.R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(totalTime);
	}

	/**
	 * Works out normalColor from the argument, or, when the argument is -1, from the toolbar
	 * theme's text colour. tintColor is normalColor blended with the toolbar theme overlay. Play,
	 * pause, previous, next and the time and title texts get normalColor, and the shuffle and
	 * repeat indicators get tintColor.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor != -1)
			this.normalColor = textColor;
		else
		{
			// If the toolbar theme attribute resolves to 0, normalColor keeps its previous value.
			int style = ThemeColors.getThemeRes(this, com.garsavik.lagupopuler.R.attr.toolbar_theme);
			if (style != 0)
				this.normalColor = ThemeColors.getTextColor(ThemeColors.getThemeOverlay(this, style));
		}

		// tintColor equals normalColor unless a toolbar theme exists to blend with.
		this.tintColor = this.normalColor;
		int i = ThemeColors.getThemeRes(this, com.garsavik.lagupopuler.R.attr.toolbar_theme);
		if (i != 0)
			this.tintColor = ThemeColors.getBlendColor(ThemeColors.getThemeOverlay(this, i), this.normalColor);
		ImageView playImage = findViewById(com.garsavik.lagupopuler.R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = findViewById(com.garsavik.lagupopuler.R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = findViewById(com.garsavik.lagupopuler.R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(this.normalColor);
		TextView currentTimeText = findViewById(com.garsavik.lagupopuler.R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(this.normalColor);
		ImageView prevImage = findViewById(com.garsavik.lagupopuler.R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = findViewById(com.garsavik.lagupopuler.R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = findViewById(com.garsavik.lagupopuler.R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = findViewById(com.garsavik.lagupopuler.R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = findViewById(com.garsavik.lagupopuler.R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(this.normalColor);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone request is made on a
	 * device where isGsmPhone holds. Each failure shows its own toast. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the ringtone type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem localAudioItem;
				if (this.playlist.isValidIndex(position))
					localAudioItem = this.playlist.getItem(position);
				else
					localAudioItem = null;
				if (localAudioItem != null)
				{
					// A live stream has no file to copy, so no sound type can be set from it.
					if (localAudioItem.streamInfo.isLive())
					{
						Toast.makeText(this, getString(com.garsavik.lagupopuler.R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs isGsmPhone. Notification and alarm sounds go
					// ahead on any device.
					if ((!isGsmPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, com.garsavik.lagupopuler.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service does the work. Its RINGTONE_SET and ERROR broadcasts are the
					// actions registered for setRingtoneReceiver in onStart.
					Intent localIntent = new Intent(this, SetRingtoneService.class);
					localIntent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_ITEM", localAudioItem);
					localIntent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					localIntent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(localIntent);
					return;
				}
				Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(com.garsavik.lagupopuler.R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is found once and cached. onStop does not clear this cache.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = findViewById(com.garsavik.lagupopuler.R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(currentTime);
	}

	/**
	 * Selects the index in the local list, gives that list to the service and sends a play command
	 * with the index. If the player is not bound yet, the same intent is used to bind it, and
	 * onServiceConnected then refreshes the UI. Nothing happens when the adapter has no item at
	 * that index or no service is known.
	 */
	private void playTrack(int index)
	{
		// The index is set before the list is handed over, so the service receives it with the
		// right current track.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		AudioItem localAudioItem = null;
		// recyclerView must be non-null here, and it is set in onCreate.
		AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if (localAudioListAdapter != null)
			localAudioItem = localAudioListAdapter.getItem(index);
		if ((localAudioItem != null) && (this.audioService != null))
		{
			this.audioService.setPlaylist(this.playlist);
			// startIndex 0 and setAutoStart(false) come before every play, pause or stop command
			// sent from this screen.
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent localIntent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
			localIntent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", index);
			startService(localIntent);
			// Clearing the cached title view lets the next refreshPlaybackUi write the service's
			// title again, since that method overwrites the title only when the view is not
			// cached.
			this.trackTitleView = null;
			// serviceBinding is set before bindService so onStart does not bind a second time.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Returns "audio_event". The callers ignore the result.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts. Any other value throws
	 * IllegalArgumentException, and setRingtone only ever passes the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int i = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				i = com.garsavik.lagupopuler.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				i = com.garsavik.lagupopuler.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				i = com.garsavik.lagupopuler.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(i);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is saved and restored
	 * either way.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = findViewById(com.garsavik.lagupopuler.R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}

	/**
	 * Builds an empty playlist with the fixed id, the stored modes and this class as owner, and
	 * parks it as the manager's loaded list. The manager then expands the tracks from the four
	 * resource arrays, saves the result to the shared file and broadcasts PLAYLIST_EXPANDED, which
	 * PlaylistManagerReceiver handles. The refresh animation runs until that broadcast or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void startPlaylistExpand()
	{
		Intent localIntent = new Intent("com.garsavik.lagupopuler.Audio522321.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522321_PlaylistManager.class);
		// The playlist id string must match the one built in onCreate, or the two lists would not
		// be seen as the same.
		Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
		localPlaylistExpander.playlistId = "Audio522321" + "/" + "playlist_" + "961944" + "_" + "245788" + "_" + "522321";
		localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		localPlaylistExpander.shuffleMode = getShuffleMode();
		localPlaylistExpander.repeatMode = getRepeatMode();
		localPlaylistExpander.ownerClass = getClass().getName();
		// The manager reads this static playlist as the starting point to expand.
		Audio522321_PlaylistManager.setLoadedPlaylist(localPlaylistExpander.build());
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILES_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_files);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TITLES_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_titles);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_descriptions);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_types);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522321_" + "playlist.json");
		// Setting SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the file, so
		// the next onCreate can load it with loadPlaylistCached.
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		// Called last. If the options menu does not exist yet, the request waits in
		// progressWhenReady.
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call, with this activity as both its click and context
	 * menu listener. Later calls only swap the playlist. The list then scrolls back to the
	 * listIndex position saved by savePlaylistState, or to 0 when none was saved.
	 */
	private void refreshPlaylistAdapter()
	{
		if (this.recyclerView != null)
		{
			if (this.recyclerView.getAdapter() == null)
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.garsavik.lagupopuler.R.layout.audio_list_row_audio522321));
			else
			{
				AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
				if (localAudioListAdapter != null)
					localAudioListAdapter.setPlaylist(this.playlist);
			}
			// The row position is kept in this activity's own preferences, not in the shared file
			// used for the modes.
			SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
			if (localSharedPreferences != null)
			{
				int i = localSharedPreferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(i);
			}
			// Autoplay starts only while the service is stopped, or when it is paused on a list
			// that differs from ours. If the service is already on this list, the request is
			// dropped rather than restarting playback. autoPlayTrack is cleared either way, and
			// pendingAutoPlay is cleared once a service and a playlist exist.
			if ((this.playlist != null) && (this.audioService != null))
			{
				if (this.autoPlayTrack >= 0)
				{
					boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
					if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList)))
						playTrack(this.autoPlayTrack);
					this.autoPlayTrack = -1;
				}
				else
				{
					// With no autoplay track and no pending autoplay, the method returns here and
					// leaves every flag as it was.
					if (!this.pendingAutoPlay)
						return;
					boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
					if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList)))
						playTrack(0);
				}
				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The shuffle and repeat modes go in this named preferences file, separate from the
	 * per-activity preferences that keep the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.garsavik.lagupopuler.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, with OFF as the default name when nothing is stored. valueOf never
	 * returns null, so the fallbacks to the playlist, then the service, then OFF run only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences localSharedPreferences = getPrefs();
		Playlist.RepeatMode localRepeatMode = null;
		if (localSharedPreferences != null)
			localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		// Fallback order: the local playlist's mode, then the service's mode, then OFF.
		if (localRepeatMode == null)
		{
			if (this.playlist != null)
				localRepeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				localRepeatMode = this.audioService.getRepeatMode();
			else
				localRepeatMode = Playlist.RepeatMode.OFF;
		}
		return localRepeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences localSharedPreferences = getPrefs();
		Playlist.ShuffleMode localShuffleMode = null;
		if (localSharedPreferences != null)
			localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (localShuffleMode == null)
		{
			if (this.playlist != null)
				localShuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				localShuffleMode = this.audioService.getShuffleMode();
			else
				localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return localShuffleMode;
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible and the layout
	 * manager returns -1. With a playlist it also saves the player state name and the current
	 * index. Nothing is saved before onCreate has made the layout manager.
	 */
	private void savePlaylistState()
	{
		if (this.layoutManager != null)
		{
			int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
			if (localSharedPreferences != null)
			{
				SharedPreferences.Editor localEditor = localSharedPreferences.edit();
				if (localEditor != null)
				{
					localEditor.putInt("listIndex", i);
					if (this.playlist != null)
					{
						localEditor.putString("playerState", this.playlist.playerState.name());
						localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					localEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is known and its playlist isSameAs this screen's list. Many
	 * controls use it to decide whether to command the service or act on the local list only.
	 */
	private boolean isPlaybackActive()
	{
		boolean isactive = false;
		if (this.audioService != null)
		{
			if ((this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())))
				isactive = true;
		}
		return isactive;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);
		return hasPermission;
	}

	/**
	 * True when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE. A device without a phone radio therefore returns false, and the ringtone
	 * menu item and ringtone requests are refused.
	 */
	private boolean isGsmPhone()
	{
		TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu already exists. Otherwise it records
	 * the request in progressWhenReady, and onCreateOptionsMenu starts the animation once the item
	 * is found.
	 */
	private void startRefreshAnimation()
	{
		boolean localProgressWhenReady = true;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			localProgressWhenReady = false;
		}
		this.progressWhenReady = localProgressWhenReady;
	}

	/**
	 * Also clears progressWhenReady, so a rebuilt menu will not start the animation again.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.progressWhenReady = false;
	}

	/**
	 * Shows one of two states. When the service plays this screen's list, the seek bar is enabled
	 * and set from the service's duration and position, with -1 shown as "0:00", and the progress
	 * loop starts while playing. In every other case the bar is disabled at 0, the times read
	 * "0:00", the title shows no_track, blinking stops and the rows are redrawn.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop nulls the field.
		this.seekBar = this.findViewById(com.garsavik.lagupopuler.R.id.seekbar);
		if (this.seekBar != null)
		{
			if ((this.audioService != null) && (isPlaybackActive()))
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					// The duration doubles as the seek bar maximum, so progress values are in the
					// same units as getPosition.
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's title replaces the text only when the view is not cached yet,
					// no text was set, or the text is still no_track. An error message or a
					// broadcast now-playing text is therefore not overwritten.
					if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(com.garsavik.lagupopuler.R.string.no_track))))
						setTrackTitle(this.audioService.getTitle());

					int i = this.audioService.getPosition();
					String currentTime;

					if (i != -1)
					{
						this.seekBar.setProgress(i);
						currentTime = TimeFormatter.format(i);
					}
					else
					{
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					this.setCurrentTime(currentTime);
					int j = this.audioService.getDuration();

					String totalTime;
					if (j != -1)
						totalTime = TimeFormatter.format(j);
					else
						totalTime = "0:00";
					this.setTotalTime(totalTime);
					// The loop is started only while playing. progressRunnable then reschedules
					// itself every 1000 ms until playback stops.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
				else
					this.seekBar.setProgress(0);
				// The listener is replaced on every refresh, so only one is ever attached.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only changes made by the user are handled. Progress set by code from the
						// loop or a broadcast never seeks back into the service.
						if ((fromUser) && (audioService != null))
						{
							if (isPlaybackActive())
								audioService.seekTo(progress);
							// The time label follows the drag even when the service is on another
							// list and the seek is not sent.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(com.garsavik.lagupopuler.R.string.no_track));
			this.stopTitleBlink();

			// Redrawing the rows clears any per-row playing state shown in the adapter.
			RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
			if (localAdapter != null)
				localAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the current list to the manager through its static slot, then asks it to write the
	 * file. The manager's SAVED broadcast is ignored by the receiver.
	 */
	private void savePlaylist()
	{
		Intent localIntent = new Intent("com.garsavik.lagupopuler.Audio522321.PlaylistManager.action.SAVE", null, this, Audio522321_PlaylistManager.class);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522321_" + "playlist.json");
		Audio522321_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(localIntent);
	}

	/**
	 * Stops the blinker and forces the time label back to VISIBLE, so it is never left hidden on
	 * the off phase of a blink.
	 */
	private void stopTitleBlink()
	{
		if ((this.titleBlinker != null) && (this.currentTimeView != null))
		{
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Brings the service's playlist in line with a freshly loaded one and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				// This branch runs when the service's list differs from this screen's old list but
				// is the same list as the new one. The new list is then given the service's
				// current track, so the selection survives a reload.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					// If the service is on some other list, the method returns here and does not
					// give the new list to the service.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service list's own index is kept when its item there still matches the
					// service's current item. Otherwise the item is looked up in the new list,
					// first as an item and then by URL.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.matches(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
					{
						AudioItem localAudioItem = this.audioService.getCurrentItem();
						if (localAudioItem != null)
						{
							index = newPlaylist.indexOf(localAudioItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(localAudioItem.url);
						}
						else
							index = -1;
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied whenever the service has a list, so the new list
				// reports playing, paused or stopped as the service does.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}
			// Reached when the service has no list, or after a match, and hands the new list to
			// the service.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for that name exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Runs one cache pass once both the player and the cache service are connected and the
	 * playlist is there; onStop cancels it.
	 */
	private void startCacheSync()
	{
		// Each of the three connection events, namely the player connecting, the cache connecting
		// and a playlist arriving, calls this method, and only the last of them to complete starts
		// the pass.
		if ((this.serviceBound) && (this.audioCacheService != null) && (this.playlist != null) && (this.cacheSyncTask == null))
		{
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * When the player connects, the UI is refreshed and the blinker starts if the service is
	 * paused on this list. The lists are reconciled next, any autoplay request runs, the
	 * indicators are updated from the stored modes, and a cache pass may start.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object, read here directly.
			audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
			serviceBound = true;
			refreshPlaybackUi();
			// A paused service shows the blinking time label straight away.
			if ((audioService != null) && (isPlaybackActive()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist localPlaylist = audioService.getPlaylist();
				// A service with a non-empty list keeps it. This screen adopts that list when it
				// is the same list, so both share its current index and state. An empty or missing
				// service list is replaced by this screen's list.
				if ((localPlaylist != null) && (localPlaylist.size() != 0))
				{
					// If the service holds a different non-empty list, neither list changes and
					// playback controls act locally until the user plays a track.
					if (playlist.isSameAs(localPlaylist))
					{
						playlist = localPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						AudioListAdapter localAudioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (localAudioListAdapter != null)
							localAudioListAdapter.setPlaylist(localPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// autoPlayTrack takes priority over pendingAutoPlay, and both are cleared after a
				// single play.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Called even without a playlist, so the indicators always reflect the stored modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			startCacheSync();
		}

		// Only serviceBound is cleared. audioService still refers to the old service, and the next
		// onStart binds again.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * When the cache connects, the shared cache file is chosen and this screen's own cache file is
	 * merged into it before a cache pass may start.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio522321_cache.dat");
			startCacheSync();
		}

		// Both cacheBound and cacheConnectionRef are cleared on disconnect, so the next onStart
		// binds again.
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheConnectionRef = null;
		}
	};

	/**
	 * Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE
	 * keeps the label's space, so the row doesn't shift. stopTitleBlink leaves the label VISIBLE.
	 * The blinking runs while playback is paused.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				int i;
				if (titleBlinkOn)
				{
					i = View.VISIBLE;
				}
				else
				{
					i = View.INVISIBLE;
				}
				currentTimeView.setVisibility(i);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time once and, while the service is still playing, posts itself
	 * again 1000 ms later. The loop ends on its own when playback stops or when onStop nulls
	 * seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int i = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (i != -1)
					{
						seekBar.setProgress(i);
						setCurrentTime(TimeFormatter.format(i));
					}
					else
					{
						seekBar.setProgress(i);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.garsavik.lagupopuler.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Ignores every broadcast while the service is not on this screen's list, so another list's
	 * playback never changes this control bar. State changes update the buttons, title, times and
	 * blinker and then redraw the rows. Position broadcasts move the seek bar, and now-playing
	 * text and error broadcasts set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaybackActive())
				return;

			if ("com.garsavik.lagupopuler.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.garsavik.lagupopuler.extra.STATE");
				intent.getIntExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
				// The state name from the extra must be a PlayerState constant.
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					// Preparing shows the pause button and resets the bar while the new track
					// loads.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// The seek bar may have been nulled in onStop, so it is looked up again here.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(com.garsavik.lagupopuler.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A title other than no_track is blanked when playback stops.
						if ((statusText != null) && (!statusText.equals(getString(com.garsavik.lagupopuler.R.string.no_track))))
							setTrackTitle("");
						break;
					// refreshPlaybackUi rereads the duration and starts the progress loop, and
					// only then are the buttons set for playing.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows the play button and starts blinking the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					default:
						break;
				}
				// Any state change redraws every row, so the playing marker follows the current
				// track.
				RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
				return;
			}
			// Only a seek bar already present is moved. The time uses the same position value.
			if ("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int i = intent.getIntExtra("com.garsavik.lagupopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTime(TimeFormatter.format(i));
				}
				return;
			}
			// An empty text becomes no_track. A non-empty text is blanked instead when the service
			// is stopped and the title is not no_track, so a stopped player does not show stale
			// now-playing text.
			if ("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.garsavik.lagupopuler.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(com.garsavik.lagupopuler.R.string.no_track))))
						text = "";
				}
				else
					text = getString(com.garsavik.lagupopuler.R.string.no_track);
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED needs no action here. ERROR shows the service's message in the title
			// when it sends one.
			if ((!"com.garsavik.lagupopuler.broadcast.TRACK_CHANGED".equals(action))
					&& ("com.garsavik.lagupopuler.broadcast.ERROR".equals(action)))
			{
				String message = intent.getStringExtra("com.garsavik.lagupopuler.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * A background pass over every playlist item that brings the cache service's entries in line
	 * with the files on disk and with the player. doInBackground reads the activity's fields from
	 * the worker thread. It returns whether any entry changed, and onPostExecute then redraws the
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio522321 activity;

		protected final Object doInBackground(Object[] params)
		{
			Playlist localPlaylist = this.activity.playlist;
			boolean changed = false;
			if ((localPlaylist != null) && (this.activity.audioCacheService != null))
			{
				// Both settings are read once per pass, so a change made mid-pass takes effect on
				// the next pass.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean queueEnabled = CacheSettings.isQueueEnabled();
				if (this.activity.audioService != null)
				{
					// isSame tells whether the player is on this list. isCurrent below only
					// matters when isSame is true.
					boolean isSame = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem current = isSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					// Cancellation is checked before each item, so the cancel in onStop ends the
					// pass between items.
					for (int k = 0; (k < size) && (!isCancelled()); k++)
					{
						AudioItem item = this.activity.playlist.getItem(k);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrent = item.isSameTrack(current);
							// Only tracks with a cache entry have their download state reconciled.
							// The current track's playback status is still written further down
							// even without one.
							if (this.activity.audioCacheService.isInCache(url))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								// A downloaded entry is marked not downloaded when caching is off or
								// its file is gone. While caching is on and the file exists, it is
								// left alone.
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))
										this.activity.audioCacheService.setDownloaded(url, true);
									else
										this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									changed = true;
								}
								// The state is read from the entry fetched before the updates
								// above, so the checks below use the state at the start of this
								// item.
								CacheItem.Status state = cacheItem.state;
								// With queueing on, queued remote files that are not live streams
								// are queued again in the cache service.
								if ((queueEnabled) && (state == CacheItem.Status.QUEUED))
								{
									if ((item.isRemote()) && (!item.streamInfo.isLive()))
										this.activity.audioCacheService.queueDownload(item.url);
								}
								else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && ((!isSame) || (!isCurrent)))
								{
									this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The player's current track gets STREAMING or PLAYING while playing,
							// according to isStreaming, or PAUSED while paused.
							if ((isSame) && (isCurrent))
							{
								AudioCacheService service;
								CacheItem.Status newState;
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										service = this.activity.audioCacheService;
										newState = CacheItem.Status.STREAMING;
									}
									else
									{
										service = this.activity.audioCacheService;
										newState = CacheItem.Status.PLAYING;
									}
								}
								else
								{
									// When the player is neither playing nor paused, the current
									// track's status is left as it is and the loop moves to the
									// next item.
									if (!this.activity.audioService.isPaused())
										continue;
									service = this.activity.audioCacheService;
									newState = CacheItem.Status.PAUSED;
								}
								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player service only download flags and the DOWNLOADED status are
					// reconciled, and no playback status is touched.
					int size = this.activity.playlist.size();
					changed = false;
					for (int k = 0; (k < size) && (!isCancelled()); k++)
					{
						AudioItem item = this.activity.playlist.getItem(k);
						if (item != null)
						{
							String url = item.url;
							if (this.activity.audioCacheService.isInCache(url))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								// A downloaded entry with caching on and its file present is
								// skipped. Any other downloaded entry is marked not downloaded.
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))
										continue;
									this.activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									// Only entries in the DOWNLOADED state that lack the
									// downloaded flag are changed: they gain the flag if the file
									// exists, or go back to NONE.
									if (cacheItem.state != CacheItem.Status.DOWNLOADED)
										continue;
									if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))
										this.activity.audioCacheService.setDownloaded(url, true);
									else
										this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the pass ran to the end, changed at least one entry, and the list
		 * still exists.
		 */
		protected final void onPostExecute(Object result)
		{
			Boolean localBoolean = (Boolean)result;

			if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's static playlist,
	 * apply the stored modes, reconcile with the service, refresh the adapter, start a cache pass,
	 * resume any pending info fetch and update the indicators. NOT_LOADED starts an expansion. An
	 * ERROR with an expanding status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean sync = true;

			if ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sync is worked out before the list is replaced, by comparing the service's list
				// with the old list. It is false when there is no service or the service holds a
				// different list, and then the service does not receive the new list below.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
					sync = false;
				// The stored modes win over whatever the loaded file carried.
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				// The manager passes the list through a static slot, not through the intent.
				Playlist localPlaylist = Audio522321_PlaylistManager.getLoadedPlaylist();
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					// Called before the adapter refresh, so the current index copied from the
					// service is in place when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					startCacheSync();
					// A track-info fetch restored while the playlist was loading starts now, in a
					// new dialog.
					if ((pendingTrackItem != null) && (trackInfoTask == null))
					{
						removeDialog(3);
						showDialog(3);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back to the file right away.
					savePlaylist();
					// When sync is true the service is non-null, because a null service makes sync
					// false.
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Only the LOADED path refreshes the playback UI and restarts the blinker for
					// a paused service. The EXPANDED path instead ends the refresh animation.
					refreshPlaybackUi();
					if ((audioService != null) && (isPlaybackActive()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
				return;
			}
			// No stored list was usable, for example one older than the age asked for, so the list
			// is expanded from the resources.
			if ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpand();
				return;
			}
			// The animation stops below even when the manager's slot is empty.
			if ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
					sync = false;
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio522321_PlaylistManager.getLoadedPlaylist();
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					startCacheSync();
					// A track-info fetch restored while the playlist was loading starts now, in a
					// new dialog.
					if ((pendingTrackItem != null) && (trackInfoTask == null))
					{
						removeDialog(3);
						showDialog(3);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// SAVED needs nothing. ERROR carries a PlaylistStatus name, and only a failed
			// expansion changes the UI.
			if ((!"com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
					&& ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.ERROR".equals(action)))
			{
				String status = intent.getStringExtra("com.garsavik.lagupopuler.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The extra must be a PlaylistStatus constant name.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * A row tap plays that row through playTrack. The analytics helpers are called and their
	 * results are not used.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * return, a grant goes on to the storage permission step with the remembered type and index,
	 * and a refusal drops the request. Every result is still passed to super.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set, since the request may already have been
				// dropped.
				if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
					checkPermissionAndSetRingtone(this.pendingRingtoneType, this.pendingTrackIndex);
			}
			else
			{
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each context menu item carries the playlist position as its item id and the action as its
	 * group id, as set in onCreateContextMenu. Group 6 opens the info fetch, groups 1 to 3 set
	 * sounds, 4 shares, 11, 12, 13 and 19 work on the download cache, and 14 to 18 control the
	 * player.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		int n = item.getItemId();
		// An item id of -1 carries no position and goes straight to super.
		if (n == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Storing the item and showing dialog 3 makes onPrepareDialog start the right fetch for
		// it.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem localAudioItem = playlist.getItem(n);
				if (localAudioItem != null)
				{
					localAudioItem.streamInfo.isLive();
					pendingTrackItem = localAudioItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Only the share action builds this intent. It stays null when share fails.
		Intent localIntent = null;
		switch (groupId)
		{
			// Sound items first need write-settings access and then storage permission. Each item
			// passes its own type of 1, 2 or 3 along.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						checkPermissionAndSetRingtone(1, n);
					else
						requestWriteSettingsPermission(1, n);
				}
				return true;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						checkPermissionAndSetRingtone(2, n);
					else
						requestWriteSettingsPermission(2, n);
				}
				return true;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						checkPermissionAndSetRingtone(3, n);
					else
						requestWriteSettingsPermission(3, n);
				}
				return true;
			// The share text comes from getNowPlayingText. The app name fallback applies only if
			// that text is empty.
			case 4:
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem localAudioItem = playlist.getItem(n);
						if (localAudioItem != null)
						{
							String localText = getNowPlayingText(localAudioItem);
							if (localText.length() == 0)
								localText = getString(com.garsavik.lagupopuler.R.string.listening_to, new Object[] { AppNameHelper.getName(this, themeColor) });
							localIntent = new Intent(Intent.ACTION_SEND);
							localIntent.setType("text/plain");
							localIntent.putExtra(Intent.EXTRA_TEXT, localText);
						}
						else
							Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (localIntent != null)
						startActivity(localIntent);
				}
				return true;
			// Downloads a remote, non-live file and plays it when done. A play command for the
			// service, with the index, player type, playlist id, manager prefix, title and a
			// reload intent for the stored list, is wrapped in a PendingIntent that the cache
			// fires after the download.
			case 11:
				if (playlist != null)
				{
					AudioItem localAudioItem = playlist.getItem(n);
					if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.streamInfo.isLive()))
					{
						// The play and load PendingIntents get separate request codes from
						// RequestCodeGenerator, because PendingIntents with an equal intent and the same
						// request code would be merged into one.
						int requestCode = RequestCodeGenerator.next();
						Playlist localPlaylist = playlist;
						// The title extra is added only when non-empty.
						String localTitle = localAudioItem.title;
						Intent startServiceIntent = new Intent("com.garsavik.lagupopuler.audio.action.PLAY", null, this, AudioService.class);

						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", n);
						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);

						if (localPlaylist != null)
							startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_ID", localPlaylist.id);
						// The prefix and load intent give the service what it needs to reload this
						// list from the stored file.
						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio522321_PlaylistManager.getActionPrefix());
						if ((localTitle != null) && (!localTitle.isEmpty()))
							startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.TITLE", localTitle);

						// The reload PendingIntent gets its own request code from the generator.
						Intent loadIntent = Audio522321_PlaylistManager.createLoadIntent(this, "Audio522321_" + "playlist.json");
						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);
						if (localPendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same request
							// is sent as a DOWNLOAD command to start the service, and both paths
							// break to the analytics calls at the end.
							if (audioCacheService != null)
							{
								audioCacheService.download(localAudioItem.url, false, true, localPendingIntent);
								break;
							}
							Intent downloadIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", localAudioItem.url);
							downloadIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY_INTENT", localPendingIntent);
							startService(downloadIntent);
							break;
						}
						// Reached only when PendingIntent.getService returns null.
						Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			// Queues a download without autoplay, either directly on the bound cache service or
			// through a DOWNLOAD command.
			case 12:
				if (playlist != null)
				{
					AudioItem localAudioItem = playlist.getItem(n);
					if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.streamInfo.isLive()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(localAudioItem.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", localAudioItem.url);
						downloadIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Cancelling a download needs the bound cache service. Without it the item is ignored.
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem localAudioItem = playlist.getItem(n);
					if (localAudioItem != null)
					{
						audioCacheService.cancelDownload(localAudioItem.url);
						return true;
					}
				}
				return true;
			// Both play items simply play the row, and break leads to the analytics calls.
			case 14:
			case 15:
				playTrack(n);
				break;
			// Pause, and stop below, are sent only when the service is on this list and the list
			// says the row can play.
			case 16:
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.canPlayAt(n)))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.canPlayAt(n)))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			// Start over seeks the player to 0 when it is on this list, and in every case with a
			// bound cache it resets the stored progress for the row's URL. Rows are redrawn only
			// if something was reset.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean reset = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.canPlayAt(n)))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.urlAt(n), 0);
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.urlAt(n), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
						if (localAdapter != null)
						{
							localAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletes the cached copy, either directly or through a DELETE command when the cache
			// service is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem localAudioItem = playlist.getItem(n);
					if (localAudioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(localAudioItem.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", localAudioItem.url);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			// Groups not listed here, including 6 handled above, go to super.
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only through break, that is a successful fetch and play or the play items.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play gives this screen's list to the service and plays its current index, or 0 without a
	 * list. Pause and stop go straight to the service. Previous and next command the service only
	 * while it plays this list, and otherwise just move the local selection and redraw.
	 */
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == com.garsavik.lagupopuler.R.id.play)
		{
			if (audioService != null)
			{
				// Play takes over the service even when it was playing another list.
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.garsavik.lagupopuler.R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
		}
		else if (id == com.garsavik.lagupopuler.R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
		}
		else if (id == com.garsavik.lagupopuler.R.id.prev)
		{
			// isPlaybackActive guarantees audioService is non-null, so the service action can be
			// built here.
			if (isPlaybackActive())
			{
				startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
				return;
			}
			// Without a service on this list, previous moves only the local selection and nothing
			// plays.
			if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == com.garsavik.lagupopuler.R.id.next)
		{
			if (isPlaybackActive())
			{
				startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
				return;
			}
			// A local next uses AdvanceReason.MANUAL, so the list applies its manual advance
			// rules.
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == com.garsavik.lagupopuler.R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode, not the indicator: SEQUENTIAL becomes SHUFFLE and
			// any other mode becomes SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.garsavik.lagupopuler.R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.garsavik.lagupopuler.R.string.audio_shuffle_is_off));
		}
		else if (id == com.garsavik.lagupopuler.R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (getRepeatMode())
			{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.garsavik.lagupopuler.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.garsavik.lagupopuler.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(com.garsavik.lagupopuler.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the menu for a long-pressed row with the row position as every item's id and the
	 * action as its group id, which onContextItemSelected reads back. No menu items are added for
	 * an invalid position or when there is no playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(position))
			{
				AudioItem localAudioItem = this.playlist.getItem(position);
				if (localAudioItem != null)
				{
					menu.setHeaderTitle(localAudioItem.title);
					menu.add(6, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(com.garsavik.lagupopuler.R.string.audio_context_menu_title);
				// The ringtone item is offered only where isGsmPhone holds, the same check
				// setRingtone makes.
				if ((this.ringtoneMenuEnabled) && (isGsmPhone()))
					menu.add(1, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_ringtone);
				if (this.notificationMenuEnabled)
					menu.add(2, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_notification_sound);
				if (this.alarmMenuEnabled)
					menu.add(3, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_alarm_sound);
				if (this.shareMenuEnabled)
					menu.add(4, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_share);
				// Download-cache jobs for a remote file; player jobs for the service's current track.
				if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.streamInfo.isLive()))
				{
					menu.add(11, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_fetch);
					menu.add(12, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_download);
					menu.add(13, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_undownload);
					menu.add(19, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_delete);
				}
				// Player items appear only when the service is on this list and the row can play.
				// The first item is pause while playing, resume while paused or play otherwise,
				// followed by stop and start over.
				if ((isPlaybackActive()) && (this.playlist.canPlayAt(position)))
				{
					if (this.audioService.isPlaying())
						menu.add(16, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_pause);
					else if (this.audioService.isPaused())
						menu.add(15, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_select_play);
					else
						menu.add(14, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_play);
					menu.add(17, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_stop);
					menu.add(18, position, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_start_over);
				}
			}
		}
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, restores the saved state, reads
	 * the autoplay request, and then gets the playlist. If the manager is idle, an expandable list
	 * is loaded from the stored file and any other list is built straight from the resources. If
	 * the manager is busy, its later broadcast supplies the list. Theme colours are applied last,
	 * once every control exists.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		boolean restoringTrackInfo;
		super.onCreate(savedInstanceState);
		// Kept for registering and unregistering the receivers in onStart and onStop.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.garsavik.lagupopuler.R.string.Audio522321_activity_title);

		// The inflated controls keep the id from their own layout, because View.NO_ID tells
		// the stub not to replace it.
		ViewStub localViewStub = findViewById(com.garsavik.lagupopuler.R.id.music_controls);
		if (localViewStub != null)
		{
			localViewStub.setLayoutResource(com.garsavik.lagupopuler.R.layout.music_controls);
			localViewStub.setInflatedId(View.NO_ID);
			View controls = localViewStub.inflate();
			if (controls == null)
				localViewStub.setVisibility(View.GONE);
		}

		// Each button is wired only if the inflated controls contain it.
		if (this.playButton == null)
			this.playButton = findViewById(com.garsavik.lagupopuler.R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = findViewById(com.garsavik.lagupopuler.R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(com.garsavik.lagupopuler.R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(com.garsavik.lagupopuler.R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(com.garsavik.lagupopuler.R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(com.garsavik.lagupopuler.R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// setHasFixedSize lets RecyclerView skip a relayout of the list view itself when its items
		// change.
		this.recyclerView = findViewById(com.garsavik.lagupopuler.R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Computed only on the first creation, since the field starts at -1.
		if (this.themeColor == -1)
			this.themeColor = AppNameHelper.getNameId(this);
		// restoringTrackInfo ends up true when the track info dialog was showing or its metadata
		// was still being fetched, and that decides the cache age below.
		if (savedInstanceState != null)
		{
			// An in-progress fetch, shown by a saved pending item, also counts as restoring the
			// info dialog.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			// A restored pending item makes the playlist receivers start the fetch again once the
			// list arrives.
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null)
				restoringTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title text is put back on the control bar at once.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			// These three flags carry the refresh menu state over, so a rotation during an
			// expansion keeps the animation.
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		// The fromNotification extra is read but not used.
		Intent localIntent = getIntent();
		if (localIntent != null)
		{
			this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
			localIntent.getBooleanExtra("fromNotification", false);
		}
		// pendingAutoPlay always starts false, and only an AutoPlayTrack extra asks for autoplay.
		this.pendingAutoPlay = false;
		// While the manager is loading or expanding, no new load is started, because the running
		// job's broadcast brings the list.
		if (!Audio522321_PlaylistManager.isLoadingOrExpanding(this))
		{
			// needRefresh follows expandability, so only expandable lists show the refresh item.
			this.playlistIsExpandable = Playlist.hasExpandableTracks(this, com.garsavik.lagupopuler.R.array.Audio522321_track_types, com.garsavik.lagupopuler.R.array.Audio522321_track_files);
			if (this.playlistIsExpandable)
			{
				this.needRefresh = true;
				// A stored playlist is accepted if it is at most one day (DAY_IN_MILLIS) old. 0 is
				// passed instead while the track info dialog is being restored.
				this.loadPlaylistCached((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A list with no expandable tracks is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
				localPlaylistExpander.playlistId = "Audio522321" + "/" + "playlist_" + "961944" + "_" + "245788" + "_" + "522321";
				// The id must match the one in startPlaylistExpand, so isSameAs treats the lists
				// built both ways as one list.
				Playlist.PlaylistExpander localResourceExpander = localPlaylistExpander.withResources(this, com.garsavik.lagupopuler.R.array.Audio522321_track_files, com.garsavik.lagupopuler.R.array.Audio522321_track_titles, com.garsavik.lagupopuler.R.array.Audio522321_track_descriptions, com.garsavik.lagupopuler.R.array.Audio522321_track_types);
				localResourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				localResourceExpander.shuffleMode = getShuffleMode();
				localResourceExpander.repeatMode = getRepeatMode();
				localResourceExpander.ownerClass = getClass().getName();
				this.playlist = localResourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed. After recreation the restored values stand.
			if (savedInstanceState == null)
			{
				this.playlistIsExpandable = Playlist.hasExpandableTracks(this, com.garsavik.lagupopuler.R.array.Audio522321_track_types, com.garsavik.lagupopuler.R.array.Audio522321_track_files);
				this.needRefresh = this.playlistIsExpandable;
			}
			// A running expansion shows the refresh animation, or keeps the request until the menu
			// exists.
			if (Audio522321_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// The volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads an ad into the content ad layout.
		AdHelper.loadInto(this, findViewById(com.garsavik.lagupopuler.R.id.contentAdLayout));
		// Records the display rotation at creation.
		Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (localDisplay != null)
			this.rotation = localDisplay.getRotation();
		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
	 * fetched. Other ids go to super.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			default:
				dialog = super.onCreateDialog(id);
				return dialog;
			// OK and cancel both clear showingTrackInfo, so the dialog is not restored after the
			// next rotation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(com.garsavik.lagupopuler.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(com.garsavik.lagupopuler.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				return dialog;
			// The progress dialog is indeterminate because the fetch reports no progress.
			case 3:
				ProgressDialog localProgressDialog = new ProgressDialog(this);
				localProgressDialog.setMessage(getString(com.garsavik.lagupopuler.R.string.getting_track_info));
				localProgressDialog.setIndeterminate(true);
				localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg)
					{
						// Cancelling stops the running fetch and drops the pending item.
						// removeDialog discards the cached dialog, so the next request gets a
						// fresh one. With no task running, cancelling only closes the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return localProgressDialog;
		}
	}

	/**
	 * SHOW_AS_ACTION_ALWAYS keeps share on the toolbar while it is enabled.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(com.garsavik.lagupopuler.R.menu.audio_list_options_menu, menu);
		MenuItem share;

		if (shareButtonEnabled)
		{
			share = menu.findItem(com.garsavik.lagupopuler.R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(com.garsavik.lagupopuler.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(com.garsavik.lagupopuler.R.id.share);

		// The refresh item is kept only for expandable lists. Finding it here also lets a deferred
		// refresh animation start.
		if (this.needRefresh)
		{
			// Stored for startRefreshAnimation and stopRefreshAnimation, which act on the action
			// view.
			this.refreshMenuItem = menu.findItem(com.garsavik.lagupopuler.R.id.refresh);
			if (this.progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(com.garsavik.lagupopuler.R.id.refresh);
		}
		return super.onCreateOptionsMenu(localMenuInflater, menu, false);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, findViewById(com.garsavik.lagupopuler.R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference. Playback itself is not
	 * stopped here.
	 */
	protected void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items leave handled false, so they also go to super. The repeat items do nothing
	 * without a playlist and then fall through to super as well.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// This item always shows the no_current_track toast.
			case com.garsavik.lagupopuler.R.id.goto_current_track:
				Toast.makeText(this, com.garsavik.lagupopuler.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Refresh saves the scroll position and player state first, then asks the manager to
			// expand the list again.
			case com.garsavik.lagupopuler.R.id.refresh:
				savePlaylistState();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case com.garsavik.lagupopuler.R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case com.garsavik.lagupopuler.R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case com.garsavik.lagupopuler.R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The share text prefers the service's current track, with its title in the
			// listening_to format plus the URL when shareable, then the playlist's current item,
			// and finally the app name.
			case com.garsavik.lagupopuler.R.id.share:
				String text = "";
				// The service's track is used even when it belongs to another list.
				if ((this.audioService != null) && (this.audioService.hasTrack()))
				{
					String title = this.audioService.getTitle();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(com.garsavik.lagupopuler.R.string.no_track))))
						text = getString(com.garsavik.lagupopuler.R.string.listening_to, new Object[] { title });
					AudioItem localAudioItem = this.audioService.getCurrentItem();
					if ((localAudioItem != null) && (localAudioItem.isShareable()))
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + localAudioItem.url;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
					text = getNowPlayingText(this.playlist.getCurrentItem());
				// Neither source gave text, so the app name fills the listening_to format.
				if (text.length() == 0)
					text = this.getString(com.garsavik.lagupopuler.R.string.listening_to, new Object[] { AppNameHelper.getName(this, this.themeColor) });
				Intent localIntent = new Intent(Intent.ACTION_SEND);
				localIntent.setType("text/plain");
				localIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(localIntent);
				handled = true;
				break;

			case com.garsavik.lagupopuler.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case com.garsavik.lagupopuler.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Stop is sent only with a known service, but the item counts as handled either way.
			case com.garsavik.lagupopuler.R.id.stop:
				if (this.audioService != null)
				{
					Intent stopIntent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Saves the list position and player state every time the screen loses focus.
	 */
	protected void onPause()
	{
		super.onPause();
		// Called after super.onPause, so the layout manager still holds the current scroll
		// position.
		savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are shown only when its field is
	 * non-empty, and are otherwise hidden with GONE. For dialog 3, the pending item decides which
	 * fetch task starts: stream metadata for live items, asset metadata for packaged files, or URL
	 * metadata for any other item.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if ((this.showingTrackInfo) && (this.trackInfoView != null))
			{
				TextView titleText = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.title_text);
				if (titleText != null)
				{
					String localTitle;
					// An empty title falls back to the track_has_no_title string.
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
						localTitle = this.trackInfoTitle;
					else
						localTitle = this.getString(com.garsavik.lagupopuler.R.string.track_has_no_title);
					titleText.setText(localTitle);
				}

				View artistHeading = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.artist_text);

				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has laid out its contents. This happens only when the description
						// is shown.
						final ScrollView localScrollView = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.scrollview);
						if (localScrollView != null)
							localScrollView.post(new Runnable()
							{
								public void run()
								{
									localScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// A null pending item skips the fetch, and the unavailable handler below takes over.
			final AudioItem item = this.pendingTrackItem;
			if (item != null)
			{
				// A live stream whose URL last failed is not fetched again, and the dialog opens
				// with the empty result, showing only the title.
				if (item.streamInfo.isLive())
				{
					if (this.isNewUrl(item.url))
					{
						this.pendingTrackItem = item;
						ShoutcastInfoTask localFetchTask = new ShoutcastInfoTask(new Audio522321_ShoutcastInfoListener(this, item));
						this.trackInfoTask = localFetchTask;
						localFetchTask.execute(new String[] { item.url });
						return;
					}
					// showTrackInfo with the empty result removes the progress dialog and opens
					// the info dialog.
					showTrackInfo(item, ItemResult.empty());
					return;
				}
				// Set again so the item is saved if the activity is recreated during the fetch.
				this.pendingTrackItem = item;
				InfoCallback localInfoListener = new Audio522321_TrackInfoListener(this, item);
				if (item.isAsset())
				{
					// A dialog restored after recreation comes before the playlist: its arrival
					// starts the fetch.
					if (playlist == null)
						return;
					AssetInfoTask localAssetTask = new AssetInfoTask(localInfoListener);
					this.trackInfoTask = localAssetTask;
					try
					{
						String fileName = item.url;
						String folder = playlist.folder;
						// Asset paths are relative to the playlist folder. For example, folder
						// music and URL a.mp3 open music/a.mp3, while a null or empty folder opens
						// a.mp3.
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
						localAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// If the asset can't be opened, the progress dialog is removed on the
						// handler and only the title and description are shown.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
							handler.post(new Audio522321_ShowTitleAndDescription(this, item));
						return;
					}
				}
				// Any item that is neither live nor an asset is read through its URL.
				FileMetadataTask localUrlTask = new FileMetadataTask(localInfoListener);
				this.trackInfoTask = localUrlTask;
				localUrlTask.execute(new String[] { item.url });
				return;
			}
			// With no pending item, the progress dialog is removed and a toast says so.
			if (handler != null)
				handler.post(new Audio522321_TrackInfoUnavailable(this));
		}
	}

	/**
	 * Each time the menu opens, the shuffle and repeat submenu items matching the stored modes are
	 * checked. ONE_TRACK maps to the single item, ALL_TRACKS to all, and any other repeat mode to
	 * off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(com.garsavik.lagupopuler.R.id.shuffle_mode);

		int i;
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)
			{
				// The stored mode is read here, so the checks match what the indicators show.
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					i = com.garsavik.lagupopuler.R.id.shuffle_mode_off;
				else
					i = com.garsavik.lagupopuler.R.id.shuffle_mode_on;

				MenuItem shuffleChoice = subMenu.findItem(i);
				if (shuffleChoice != null)
					shuffleChoice.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(com.garsavik.lagupopuler.R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				i = com.garsavik.lagupopuler.R.id.repeat_mode_off;
				switch (localRepeatMode)
				{
					case ONE_TRACK:
						i = com.garsavik.lagupopuler.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						i = com.garsavik.lagupopuler.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatChoice = repeatMenu.findItem(i);
				if (repeatChoice != null)
					repeatChoice.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone type of 1, 2 or 3 sent by checkPermissionAndSetRingtone. A
	 * grant sets the matching sound for the remembered track. An empty result array, which comes
	 * with a cancelled prompt, counts as a refusal.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including refusals and codes passed
		// to super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, the manager's last status decides the follow-up: after an
	 * expansion the list is expanded again, and after a save the stored list is reloaded if it is
	 * at most a day old. Any other status does nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistIsExpandable)
		{
			AdHelper.resume();
			PlaylistStatus localPlaylistStatus = Audio522321_PlaylistManager.readStatus(this);
			if (localPlaylistStatus == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (localPlaylistStatus == PlaylistStatus.SAVED)
				loadPlaylistCached(DateUtils.DAY_IN_MILLIS);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change. onPause resets the
	 * flag.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, the failed URL, the info dialog fields and flags, the refresh
	 * flags and the title text under the same keys onCreate reads.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last value, possibly stale, is not saved.
		if ((this.showingTrackInfo) && (this.trackInfoView != null))
		{
			View localView = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.scrollview);
			if (localView != null)
			{
				this.trackInfoScrollY = localView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	protected void onStart()
	{
		super.onStart();

		// The stream type is read again on every start, so a change made elsewhere takes effect on
		// return.
		this.streamType = PodcastPreferences.getStreamType(this);

		// Binds the player with a START action unless a bind is done or in progress.
		// BIND_AUTO_CREATE creates the service when needed, and onServiceConnected finishes the
		// setup.
		if ((!this.serviceBound) && (!this.serviceBinding))
		{
			this.serviceBinding = true;
			Intent localIntent = new Intent("com.garsavik.lagupopuler.audio.action.START", null, this, AudioService.class);
			localIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
			bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way, and the bind result becomes cacheBound.
		if (!this.cacheBound)
			this.cacheBound = bindService(new Intent("com.garsavik.lagupopuler.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// All receivers go through LocalBroadcastManager, so they get only broadcasts sent inside
		// this app.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter localIntentFilter = new IntentFilter("com.garsavik.lagupopuler.broadcast.STATE_CHANGED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.broadcast.TRACK_CHANGED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.broadcast.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter localIntentFilter = new IntentFilter("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET");
			localIntentFilter.addAction("com.garsavik.lagupopuler.SetRingtoneService.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter localIntentFilter = new IntentFilter("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter.addAction("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
		}
		// Until the service connects, this shows the idle state of a disabled seek bar, "0:00"
		// times and the no_track title.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds both services, unregisters the three receivers
	 * and drops the cached views.
	 */
	protected void onStop()
	{
		super.onStop();
		// Skipping the save while the manager is busy keeps two jobs from writing the same file.
		if ((this.playlistIsExpandable) && (!Audio522321_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		// Cancelling with interruption stops the pass between items, and clearing the field lets
		// the next connection start a new one.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// serviceBinding is also checked, so a bind that is still pending is released.
		if ((this.serviceBound) || (this.serviceBinding))
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound)
		{
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Nulling the title view and seek bar makes the next refresh look them up again, and ends
		// the progress loop.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	protected void onUserLeaveHint()
	{
	}
}
