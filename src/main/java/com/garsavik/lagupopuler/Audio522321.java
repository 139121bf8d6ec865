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

public class Audio522321 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.garsavik.lagupopuler.R.string.Audio522321_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	public String getParentClassNamesArray()[]
	{
		return getResources().getStringArray(com.garsavik.lagupopuler.R.array.activity_000_classes);
	}

	/**
	 * sharedHelper is static and shared by every instance of this class.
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
	 * A first argument of -1 means no swatch, and the controls bar keeps its background. The
	 * second argument goes to applyThemeColors, where -1 again means none.
	 */
	protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
	{
		if (paramInt1 != -1)
		{
			this.toolbarSwatch = paramInt1;
			LinearLayout localLinearLayout = findViewById(com.garsavik.lagupopuler.R.id.music_controls);
			if (localLinearLayout != null)
				localLinearLayout.setBackgroundColor(this.toolbarSwatch);
		}
		applyThemeColors(paramInt2);
	}

	protected void setContentView()
	{
		setContentView(com.garsavik.lagupopuler.R.layout.audio_main);
	}

	private static boolean enabled = true;
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
	private int toolbarSwatch;

	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheApi cacheConnectionRef;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	volatile String lastBadHtml;

	private boolean playlistIsExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private boolean progressWhenReady;
	private boolean needRefresh;
	int themeColor = -1;
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no ringtone request is pending. Type and index are always set and cleared together.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private AudioStreamType streamType = AudioStreamType.STREAM;
	private Toast toast = null;
	/**
	 * -1 ^ 0x20000000 clears bit 29 of 0xFFFFFFFF, giving 0xDFFFFFFF: white at alpha 0xDF. Both
	 * colors keep this value until applyThemeColors runs.
	 */
	private int normalColor = -1 ^ 0x20000000;
	private int tintColor = -1 ^ 0x20000000;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
	 * played once both the service and the playlist are ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text. With a title, any present artist, album and year follow in
	 * parentheses, and the URL is appended. For example, title "Song", artist "Band", year "1999"
	 * and URL "u" give "Song (Band, 1999) u". Without a title only the URL is used; with neither,
	 * the text is empty. The result is always passed through the listening_to format.
	 */
	private String getNowPlayingText(AudioItem paramAudioItem)
	{
		String str1 = "";
		if (paramAudioItem != null)
		{
			String str2 = paramAudioItem.title;
			if ((str2 != null) && (str2.length() > 0))
			{
				String artist = paramAudioItem.artist;
				String album = paramAudioItem.album;
				String year = paramAudioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					String str4 = str2 + " (";
					if (hasArtist)
					{
						str4 = str4 + artist;
						if (hasAlbum)
							str4 = str4 + ", " + album;
						if (hasYear)
							str4 = str4 + ", " + year;
					}
					else if (hasAlbum)
					{
						str4 = str4 + album;
						if (hasYear)
							str4 = str4 + ", " + year;
					}
					else if (hasYear)
						str4 = str4 + year;
					str2 = str4 + ")";
				}
				if (paramAudioItem.isShareable())
				{
					if (str2.length() > 0)
						str2 = str2 + " ";
					str2 = str2 + paramAudioItem.url;
				}
				str1 = str2;
			}
			else
			{
				String str3 = paramAudioItem.url;
				if ((str3 != null) && (str3.length() > 0))
					str1 = paramAudioItem.url;
			}
		}
		return getString(com.garsavik.lagupopuler.R.string.listening_to, new Object[] { str1 });
	}

	/**
	 * Stores the menu type (1 ringtone, 2 notification, 3 alarm) and the track index before any
	 * prompt. The permission answer arrives later in onRequestPermissionsResult, which reads
	 * pendingTrackIndex and switches on this same type, passed as the request code. Both fields go
	 * back to -1 once the sound is set, or when the prompt is declined or cancelled.
	 */
	private void checkPermissionAndSetRingtone(int paramInt1, int paramInt2)
	{
		this.pendingRingtoneType = paramInt1;
		this.pendingTrackIndex = paramInt2;
		// A result other than 0 (PERMISSION_GRANTED) means external storage can't be written yet,
		// so the sound is set only after the user answers the prompt.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(com.garsavik.lagupopuler.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
					{
						// Both dialog buttons share this listener. BUTTON_POSITIVE goes
						// on to the system prompt; any other button drops the pending request.
						switch (paramAnonymousInt)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending menu type, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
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
					public void onCancel(DialogInterface paramAnonymousDialogInterface)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, paramInt1);
			return;
		}

		// Menu types 1, 2 and 3 map to RingtoneManager types 1, 2 and 4, so alarm is 4, not 3. Any
		// other value sets nothing but still clears the pending fields below.
		switch (paramInt1)
		{
			case 1:
				setRingtone(paramInt2, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(paramInt2, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist service to load the stored file if it is no older than paramLong ms. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistCached(long paramLong)
	{
		Intent localIntent = new Intent("com.garsavik.lagupopuler.Audio522321.PlaylistManager.action.LOAD", null, this, Audio522321_PlaylistManager.class);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522321_" + "playlist.json");
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
		startService(localIntent);
	}

	/**
	 * Runs on the handler. It removes progress dialog 3, fills the trackInfo fields and opens
	 * dialog 2. Artist, album and year are always blank on this path. A null result, or the
	 * ItemResult.empty() instance compared by identity, shows only the item title. Otherwise the
	 * title gets the stream info appended after a blank line, and the status and listener lines go
	 * to the Shoutcast section.
	 */
	void showTrackInfo(final AudioItem paramAudioItem, final ItemResult paramItemResult)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null)
			this.handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					String str1;

					if ((paramItemResult == null) || (paramItemResult == ItemResult.empty()))
					{
						trackInfoTitle = paramAudioItem.title;
						str1 = "";
					}
					else
					{
						String str2 = System.getProperty("line.separator");

						if (paramItemResult.getStreamTitle().length() > 0)
							trackInfoTitle = paramAudioItem.title + str2 + str2 + paramItemResult.getStreamTitle();
						else
							trackInfoTitle = paramAudioItem.title;

						String str5 = getString(paramItemResult.online != 0 ? com.garsavik.lagupopuler.R.string.metadata_status_online : com.garsavik.lagupopuler.R.string.metadata_status_offline);
						str1 = str5 + str2 + getString(com.garsavik.lagupopuler.R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramItemResult.currentListeners), Integer.valueOf(paramItemResult.uniqueListeners) }) + str2 + getString(com.garsavik.lagupopuler.R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramItemResult.peakListeners) }) + str2 + getString(com.garsavik.lagupopuler.R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramItemResult.maxListeners) }) + str2 + getString(com.garsavik.lagupopuler.R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramItemResult.bitrate) });
					}
					trackInfoShoutcast = str1;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = paramAudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(paramAudioItem.url);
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
	 * SHUFFLE draws the icon in normalColor. SEQUENTIAL and any other mode use tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
	{
		ImageButton localImageButton = findViewById(com.garsavik.lagupopuler.R.id.indicator_shuffle);
		if (localImageButton != null)
		{
			int tintcolor;

			switch (paramShuffleMode)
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
	private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = paramShuffleMode;
			if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist localPlaylist1 = null;
		if (this.audioService != null)
			localPlaylist1 = this.audioService.getPlaylist();
		if (localPlaylist1 != null)
		{
			localPlaylist1.shuffleMode = paramShuffleMode;
			if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist1.matches(this.playlist))))
				localPlaylist1.shuffle();
		}

		updateShuffleIndicator(paramShuffleMode);
		SharedPreferences localSharedPreferences = getPrefs();
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
				localEditor.commit();
			}
		}

		if ((paramString != null) && (paramString.length() > 0))
			showToast(paramString);
	}

	/**
	 * OFF uses tintColor. ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS uses the plain
	 * icon; both active modes end in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
	{
		ImageView localImageView = findViewById(com.garsavik.lagupopuler.R.id.indicator_repeat);
		if (localImageView != null)
			switch (paramRepeatMode)
			{
				case OFF:
					localImageView.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					localImageView.setImageDrawable(getResources().getDrawable(com.garsavik.lagupopuler.R.drawable.ic_repeat_one_black_24dp));
					localImageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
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
	 * Applies the mode to the service and to our list, updates the indicator, and stores the
	 * mode's name under REPEAT_MODE. The message is shown only if non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(paramRepeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = paramRepeatMode;
		updateRepeatIndicator(paramRepeatMode);
		SharedPreferences localSharedPreferences = getPrefs();
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
				localEditor.commit();
			}
		}
		if ((paramString != null) && (paramString.length() > 0))
			showToast(paramString);
	}

	/**
	 * The same click listener handles OK and cancel; it tells them apart by the button value.
	 */
	private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
	{
		AlertDialog localDialog = new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create();
		localDialog.show();
	}

	/**
	 * Exactly one of play and pause is visible (0 VISIBLE, 8 GONE). Pause shows only when asked
	 * for and this list is the service's. The buttons are cached after the first lookup.
	 */
	private void updatePlayPauseButtons(boolean paramBoolean)
	{
		int i = 0;
		if ((paramBoolean) && (isPlaybackActive()))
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
	 * True for a non-null URL other than the last one whose stream metadata fetch returned
	 * nothing.
	 */
	private boolean isNewBadHtml(String paramString)
	{
		return (paramString != null) && (!paramString.equals(this.lastBadHtml));
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches. The pending type and index are kept for the round trip and cleared
	 * if the user declines or cancels.
	 */
	private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
	{
		this.pendingRingtoneType = paramInt1;
		this.pendingTrackIndex = paramInt2;
		showConfirmDialog(getString(com.garsavik.lagupopuler.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
			{
				switch (paramAnonymousInt)
				{
					case DialogInterface.BUTTON_POSITIVE:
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
			public void onCancel(DialogInterface paramAnonymousDialogInterface)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind it. Null or empty text shows nothing.
	 */
	private void showToast(String paramString)
	{
		if ((paramString != null) && (paramString.length() > 0))
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(paramString);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String paramString)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = findViewById(com.garsavik.lagupopuler.R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(paramString);
	}

	/**
	 * -1 means no palette color. In that case normalColor falls back to the toolbar theme's
	 * primary color, and keeps its previous value when there is no toolbar theme. tintColor is
	 * derived from normalColor through the theme style and colors the shuffle and repeat
	 * indicators; normalColor goes to the transport buttons and the labels.
	 */
	private void applyThemeColors(int paramInt)
	{
		if (paramInt != -1)
			this.normalColor = paramInt;
		else
		{
			int style = ThemeColors.getThemeRes(this, com.garsavik.lagupopuler.R.attr.toolbar_theme);
			if (style != 0)
				this.normalColor = ThemeColors.getTextColor(ThemeColors.getThemeOverlay(this, style));
		}

		this.tintColor = this.normalColor;
		int i = ThemeColors.getThemeRes(this, com.garsavik.lagupopuler.R.attr.toolbar_theme);
		if (i != 0)
			this.tintColor = ThemeColors.getBlendColor(ThemeColors.getThemeOverlay(this, i), this.normalColor);
		ImageView localImageView1 = findViewById(com.garsavik.lagupopuler.R.id.play);
		if (localImageView1 != null)
			localImageView1.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		ImageView localImageView2 = findViewById(com.garsavik.lagupopuler.R.id.pause);
		if (localImageView2 != null)
			localImageView2.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		TextView localTextView1 = findViewById(com.garsavik.lagupopuler.R.id.track_title);
		if (localTextView1 != null)
			localTextView1.setTextColor(this.normalColor);
		TextView localTextView2 = findViewById(com.garsavik.lagupopuler.R.id.time_current);
		if (localTextView2 != null)
			localTextView2.setTextColor(this.normalColor);
		ImageView localImageView3 = findViewById(com.garsavik.lagupopuler.R.id.prev);
		if (localImageView3 != null)
			localImageView3.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		ImageView localImageView4 = findViewById(com.garsavik.lagupopuler.R.id.next);
		if (localImageView4 != null)
			localImageView4.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		ImageView localImageView5 = findViewById(com.garsavik.lagupopuler.R.id.indicator_shuffle);
		if (localImageView5 != null)
			localImageView5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		ImageView localImageView6 = findViewById(com.garsavik.lagupopuler.R.id.indicator_repeat);
		if (localImageView6 != null)
			localImageView6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		TextView localTextView3 = findViewById(com.garsavik.lagupopuler.R.id.time_total);
		if (localTextView3 != null)
			localTextView3.setTextColor(this.normalColor);
	}

	/**
	 * The second argument is a RingtoneManager type (1, 2 or 4). The request is refused, with a
	 * long toast each time, when external storage is not mounted, when there is no playlist or the
	 * index is invalid, for live streams, and for type 1 on devices without a phone radio.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int paramInt1, int paramInt2)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem localAudioItem;
				if (this.playlist.isValidIndex(paramInt1))
					localAudioItem = this.playlist.getItem(paramInt1);
				else
					localAudioItem = null;
				if (localAudioItem != null)
				{
					if (localAudioItem.streamInfo.isLive())
					{
						Toast.makeText(this, getString(com.garsavik.lagupopuler.R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
						return;
					}
					if ((!isGsmPhone()) && (paramInt2 == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, com.garsavik.lagupopuler.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent localIntent = new Intent(this, SetRingtoneService.class);
					localIntent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_ITEM", localAudioItem);
					localIntent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					localIntent.putExtra("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_TYPE", paramInt2);
					startService(localIntent);
					return;
				}
				Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(com.garsavik.lagupopuler.R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String paramString)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = findViewById(com.garsavik.lagupopuler.R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(paramString);
	}

	/**
	 * Moves the local cursor, hands the whole playlist to the service and starts it at the given
	 * index. If the adapter can't supply that item, or no service is bound, only the cursor moves.
	 * recyclerView must already be set.
	 */
	private void playTrack(int paramInt)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(paramInt);
		AudioItem localAudioItem = null;
		AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if (localAudioListAdapter != null)
			localAudioItem = localAudioListAdapter.getItem(paramInt);
		if ((localAudioItem != null) && (this.audioService != null))
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent localIntent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
			localIntent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", paramInt);
			startService(localIntent);
			// Clearing the cached title view makes refreshPlaybackUi look it up again and
			// overwrite the title with the new track's.
			this.trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind it, and
			// onServiceConnected refreshes the controls.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only RingtoneManager types 1, 2 and 4, not menu type 3; anything else throws.
	 */
	private String getRingtoneTypeName(int paramInt)
	{
		int i = 0;
		switch (paramInt)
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
				throw new IllegalArgumentException("Invalid type: " + paramInt);
		}
		return getString(i);
	}

	private void setTrackTitle(String paramString)
	{
		this.statusText = paramString;
		if (this.trackTitleView == null)
			this.trackTitleView = findViewById(com.garsavik.lagupopuler.R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(paramString);
	}

	/**
	 * A playlist carrying key, source, modes and owner is published through setLoadedPlaylist
	 * before the service starts. The service then expands it from the four resource arrays and
	 * saves it. The key must match the one built in onCreate.
	 */
	private void startPlaylistExpand()
	{
		Intent localIntent = new Intent("com.garsavik.lagupopuler.Audio522321.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522321_PlaylistManager.class);
		Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
		localPlaylistExpander.playlistId = "Audio522321" + "/" + "playlist_" + "961944" + "_" + "245788" + "_" + "522321";
		localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		localPlaylistExpander.shuffleMode = getShuffleMode();
		localPlaylistExpander.repeatMode = getRepeatMode();
		localPlaylistExpander.ownerClass = getClass().getName();
		Audio522321_PlaylistManager.setLoadedPlaylist(localPlaylistExpander.build());
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILES_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_files);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TITLES_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_titles);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_descriptions);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.garsavik.lagupopuler.R.array.Audio522321_track_types);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522321_" + "playlist.json");
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and hands later playlists to the existing one. It then
	 * scrolls back to the row saved under listIndex by savePlaylistState.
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
					boolean bool2 = this.playlist.isSameAs(this.audioService.getPlaylist());
					if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2)))
						playTrack(this.autoPlayTrack);
					this.autoPlayTrack = -1;
				}
				else
				{
					if (!this.pendingAutoPlay)
						return;
					boolean bool1 = this.playlist.isSameAs(this.audioService.getPlaylist());
					if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1)))
						playTrack(0);
				}
				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Repeat and shuffle modes live in this named file, apart from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.garsavik.lagupopuler.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name takes precedence, with OFF as the default. valueOf throws on a stored name
	 * that matches no constant. The playlist and service fallbacks below are reached only when no
	 * preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences localSharedPreferences = getPrefs();
		Playlist.RepeatMode localRepeatMode = null;
		if (localSharedPreferences != null)
			localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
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
	 * Stores the first fully visible row (0 when none is fully visible), plus the player state and
	 * current track, in activity-private preferences. refreshPlaylistAdapter scrolls back to
	 * listIndex.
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
	 * True only while audioService is set and is playing a list that isSameAs ours. Most controls
	 * check this before sending commands to the service.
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
	 * Before API 23 writing settings needs no runtime grant, so it counts as held.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);
		return hasPermission;
	}

	/**
	 * True for any device whose phone type is not PHONE_TYPE_NONE (0), and also when no
	 * TelephonyManager is returned. The ringtone type is refused where this is false.
	 */
	private boolean isGsmPhone()
	{
		TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before the options menu exists there is no refresh item to animate, so the request is
	 * remembered in progressWhenReady and replayed by onCreateOptionsMenu.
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

	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.progressWhenReady = false;
	}

	/**
	 * Sets the seek bar, times, title and buttons from the service. With no service, or a service
	 * on another list, everything returns to the idle look: a disabled bar, 0:00 times, the
	 * no_track title and the play button. The seek bar is looked up again on every call.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = this.findViewById(com.garsavik.lagupopuler.R.id.seekbar);
		if (this.seekBar != null)
		{
			if ((this.audioService != null) && (isPlaybackActive()))
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title replaces the shown one only when nothing meaningful is
					// shown yet, so a title set by a broadcast isn't overwritten.
					if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(com.garsavik.lagupopuler.R.string.no_track))))
						setTrackTitle(this.audioService.getTitle());

					int i = this.audioService.getPosition();
					String str1;

					// A position or duration of -1 is shown as 0:00.
					if (i != -1)
					{
						this.seekBar.setProgress(i);
						str1 = TimeFormatter.format(i);
					}
					else
					{
						this.seekBar.setProgress(0);
						str1 = "0:00";
					}
					this.setCurrentTime(str1);
					int j = this.audioService.getDuration();

					String str2;
					if (j != -1)
						str2 = TimeFormatter.format(j);
					else
						str2 = "0:00";
					this.setTotalTime(str2);
					// Starts the one-second position ticker. progressRunnable keeps reposting
					// itself only while playback continues.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
				else
					this.seekBar.setProgress(0);
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
					{
						// Only drags by the user seek, and only while this list is the service's.
						// The time label follows the drag either way.
						if ((paramAnonymousBoolean) && (audioService != null))
						{
							if (isPlaybackActive())
								audioService.seekTo(paramAnonymousInt);
							setCurrentTime(TimeFormatter.format(paramAnonymousInt));
						}
					}

					public void onStartTrackingTouch(SeekBar paramAnonymousSeekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar paramAnonymousSeekBar)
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

			RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
			if (localAdapter != null)
				localAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The list to save travels through setLoadedPlaylist, not the intent, and is set before
	 * startService.
	 */
	private void savePlaylist()
	{
		Intent localIntent = new Intent("com.garsavik.lagupopuler.Audio522321.PlaylistManager.action.SAVE", null, this, Audio522321_PlaylistManager.class);
		localIntent.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522321_" + "playlist.json");
		Audio522321_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(localIntent);
	}

	private void stopTitleBlink()
	{
		if ((this.titleBlinker != null) && (this.currentTimeView != null))
		{
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Brings the service's playlist in line with a freshly loaded one and hands it to the service.
	private void syncServicePlaylist(Playlist paramPlaylist)
	{
		// Nothing happens until both a service and a new playlist exist. A service holding no
		// playlist is simply given the new one below.
		if ((this.audioService != null) && (paramPlaylist != null))
		{
			Playlist localPlaylist1 = this.audioService.getPlaylist();
			if (localPlaylist1 != null)
			{
				Playlist.isDebugEnabled();
				// If the service still holds our previous playlist, only the player state is
				// copied across. A service list that isSameAs the new one lends its current
				// position. Any other service list is left in place and is not replaced.
				if (!localPlaylist1.isEqualTo(this.playlist))
				{
					if (!localPlaylist1.isSameAs(paramPlaylist))
						return;
					// The service's own index is trusted only while it still points at the item
					// being played. Otherwise the playing item is looked up in the new list, first
					// by item and then by URL. A result of -1 leaves the new list's index
					// unchanged.
					int n1 = localPlaylist1.getCurrentIndex();
					if ((n1 == -1) || (!AudioItem.matches(localPlaylist1.getItem(n1), this.audioService.getCurrentItem())))
					{
						AudioItem localAudioItem = this.audioService.getCurrentItem();
						if (localAudioItem != null)
						{
							n1 = paramPlaylist.indexOf(localAudioItem);
							if (n1 == -1)
								n1 = paramPlaylist.indexOfUrl(localAudioItem.url);
						}
						else
							n1 = -1;
					}
					if (paramPlaylist.isValidIndex(n1))
						paramPlaylist.setCurrentIndex(n1);
				}
				paramPlaylist.playerState = this.audioService.getPlayerState();
			}
			// startIndex is reset to 0 every time the service is given a list here.
			this.audioService.setPlaylist(paramPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file present at the cache path
	 * for that name.
	 */
	private boolean isCachedFilePresent(String paramString)
	{
		return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
	}

	/**
	 * Runs one cache pass once both the player and the cache service are connected and the
	 * playlist is there; onStop cancels it.
	 */
	private void startCacheSync()
	{
		if ((this.serviceBound) && (this.audioCacheService != null) && (this.playlist != null) && (this.cacheSyncTask == null))
		{
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
		{
			// audioService may come back null from serviceRef, and every step below checks for
			// that.
			audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && (isPlaybackActive()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist localPlaylist = audioService.getPlaylist();
				if ((localPlaylist != null) && (localPlaylist.size() != 0))
				{
					// If the service already plays a list matching ours, the activity adopts the
					// service's instance. Both sides then share one Playlist object and its
					// current index. A service with no list, or an empty one, is given ours
					// instead.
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
				// A pending autoplay from the launching intent runs only now that the service is
				// available. autoPlayTrack takes precedence over pendingAutoPlay, and both are
				// cleared afterwards.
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
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Cache file names are set as soon as the binding arrives, before anything else uses
		// audioCacheService.
		public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
		{
			audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio522321_cache.dat");
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
		{
			cacheBound = false;
			cacheConnectionRef = null;
		}
	};

	/**
	 * Each tick flips the current-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE
	 * keeps the label's space, so the row doesn't shift. stopTitleBlink leaves the label VISIBLE.
	 * The blinking runs while playback is paused.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				TextView localTextView;
				int i;
				if (titleBlinkOn)
				{
					localTextView = currentTimeView;
					i = 0x0;
				}
				else
				{
					localTextView = currentTimeView;
					i = 0x4;
				}
				localTextView.setVisibility(i);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Advances the seek bar once a second. It stops rescheduling itself when playback stops, so
	 * refreshPlaybackUi has to post it again when playback resumes. A position of -1 shows as
	 * 0:00.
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

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR. onReceive compares the action, but neither
	 * action changes anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			String str = paramIntent.getAction();
			if (!"com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET".equals(str))
				"com.garsavik.lagupopuler.SetRingtoneService.ERROR".equals(str);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			String action = paramIntent.getAction();

			// Broadcasts are ignored unless our playlist is the one the service plays, so another
			// list's playback doesn't move this screen's controls.
			if (!isPlaybackActive())
				return;

			if ("com.garsavik.lagupopuler.broadcast.STATE_CHANGED".equals(action))
			{
				String aStr = paramIntent.getStringExtra("com.garsavik.lagupopuler.extra.STATE");
				paramIntent.getIntExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(aStr))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(com.garsavik.lagupopuler.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop the title is blanked, unless it already shows no_track.
						if ((statusText != null) && (!statusText.equals(getString(com.garsavik.lagupopuler.R.string.no_track))))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row indicators follow the player.
				RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
				return;
			}
			if ("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int i = paramIntent.getIntExtra("com.garsavik.lagupopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTime(TimeFormatter.format(i));
				}
				return;
			}
			if ("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String str3 = paramIntent.getStringExtra("com.garsavik.lagupopuler.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is still blanked while the service
				// is stopped and the title isn't no_track.
				if ((str3 != null) && (str3.length() != 0))
				{
					if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(com.garsavik.lagupopuler.R.string.no_track))))
						str3 = "";
				}
				else
					str3 = getString(com.garsavik.lagupopuler.R.string.no_track);
				setTrackTitle(str3);
				return;
			}
			// Only ERROR changes anything here, replacing the title with its message when one is
			// given. TRACK_CHANGED passes through with no effect.
			if ((!"com.garsavik.lagupopuler.broadcast.TRACK_CHANGED".equals(action))
					&& ("com.garsavik.lagupopuler.broadcast.ERROR".equals(action)))
			{
				String str1 = paramIntent.getStringExtra("com.garsavik.lagupopuler.extra.ERROR_MESSAGE");
				if (str1 != null)
					setTrackTitle(str1);
			}
		}
	}

	/**
	 * Background pass over the playlist that brings each URL's cache state in line with the files
	 * on disk and with what the player is doing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio522321 activity;

		/**
		 * Returns whether any cache state was written, so onPostExecute knows whether to redraw.
		 * Both loops stop early once the task is cancelled. Without a playlist or a bound cache
		 * service, nothing is written and the result is false.
		 */
		protected final Object doInBackground(Object[] paramArrayOfObject)
		{
			Playlist localPlaylist = this.activity.playlist;
			boolean changed = false;
			if ((localPlaylist != null) && (this.activity.audioCacheService != null))
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean queueEnabled = CacheSettings.isQueueEnabled();
				if (this.activity.audioService != null)
				{
					boolean isSame = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service is playing another list, comparing against an empty item
					// means no track counts as current.
					AudioItem current = isSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int k = 0; (k < size) && (!isCancelled()); k++)
					{
						AudioItem item = this.activity.playlist.getItem(k);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrent = item.isSameTrack(current);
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
								CacheItem.Status state = cacheItem.state;
								// Queued downloads go back to the queue only for remote, non-live
								// items, and only while queueing is enabled. A PLAYING or
								// STREAMING mark on any track other than the one now playing from
								// this list becomes STOPPED.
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
							// The current track of the service's list gets STREAMING, PLAYING or
							// PAUSED from the player. When the player is neither playing nor
							// paused, the entry keeps whatever state it had.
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
					// Without an audio service only the downloaded-file checks run, and no play
					// states are touched.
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
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))
										continue;
									this.activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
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

		protected final void onPostExecute(Object paramObject)
		{
			Boolean localBoolean = (Boolean)paramObject;

			// The list is redrawn only after a pass that changed something and was not cancelled.
			if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			String str = paramIntent.getAction();
			boolean sync = true;

			if ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
			{
				// sync is decided against the playlist held before the loaded one replaces it
				// below. It stays true only when a service is bound and has either no list or one
				// that isSameAs the old list. Moving this test after the assignment would compare
				// against the new list instead.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
					sync = false;
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio522321_PlaylistManager.getLoadedPlaylist();
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					// Repeat and shuffle come from preferences, so the user's last choice
					// overrides whatever the loaded file held.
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
					// A loaded playlist is written back out at once. The expanded branch below
					// skips this step because expansion was started with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && (isPlaybackActive()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
				return;
			}
			if ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
			{
				// There is no stored playlist to load, so it is rebuilt from the resource arrays.
				startPlaylistExpand();
				return;
			}
			if ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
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
				// The refresh animation stops even when no playlist came back.
				stopRefreshAnimation();
				return;
			}
			// Only ERROR carrying status ERROR_EXPANDING has an effect. PLAYLIST_SAVED and the
			// load and save errors change nothing. PlaylistStatus.valueOf throws if the status
			// name matches no constant.
			if ((!"com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str))
					&& ("com.garsavik.lagupopuler.Audio522321.PlaylistManager.broadcast.ERROR".equals(str)))
			{
				String str2 = paramIntent.getStringExtra("com.garsavik.lagupopuler.PlaylistManager.extra.STATUS");
				if (str2 != null)
				{
					switch (PlaylistStatus.valueOf(str2))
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
		public void onReceive(Context paramContext, Intent paramIntent)
		{
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int paramInt)
	{
		if (paramInt < 0)
			return;
		playTrack(paramInt);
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
	 * Request 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now held and a request is still
	 * pending, the flow continues to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
	{
		if (paramInt1 == 50)
		{
			if (canWriteSettings())
			{
				if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
					checkPermissionAndSetRingtone(this.pendingRingtoneType, this.pendingTrackIndex);
			}
			else
			{
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
	}

	/**
	 * The item id is the track index the row was added with, and the group id selects the action.
	 * An id of -1 goes to super.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		int n = item.getItemId();
		if (n == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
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

		Intent localIntent = null;
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound, asking for
		// write-settings access first when it is missing. A disabled menu type still consumes the
		// click and returns true.
		switch (groupId)
		{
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
			case 4:
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem localAudioItem = playlist.getItem(n);
						if (localAudioItem != null)
						{
							String localText = getNowPlayingText(localAudioItem);
							// An empty share text falls back to the listening_to string filled
							// with the theme color's name.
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
						String localTitle = localAudioItem.title;
						Intent startServiceIntent = new Intent("com.garsavik.lagupopuler.audio.action.PLAY", null, this, AudioService.class);

						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", n);
						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);

						if (localPlaylist != null)
							startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_ID", localPlaylist.id);
						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio522321_PlaylistManager.getActionPrefix());
						if ((localTitle != null) && (!localTitle.isEmpty()))
							startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.TITLE", localTitle);

						Intent loadIntent = Audio522321_PlaylistManager.createLoadIntent(this, "Audio522321_" + "playlist.json");
						// The play intent also carries a PendingIntent that reloads this screen's
						// playlist file, along with the playlist id and the manager prefix.
						startServiceIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);
						if (localPendingIntent != null)
						{
							// With the cache service bound, the download goes through it directly.
							// Otherwise an explicit DOWNLOAD intent with AUTOPLAY set to true
							// starts the service. Both paths break out to the analytics calls
							// below.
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
						Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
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
			case 14:
			case 15:
				playTrack(n);
				break;
			case 16:
				// Pause and stop apply only when this list is the service's and the index can
				// play.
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
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean reset = false;
					// Seeking to 0 happens only for the service's own list. The stored progress
					// for the track is reset whenever the cache service is bound, and the list
					// redraws after either kind of reset.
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
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the groups that leave the switch with break: download-and-play and play.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View paramView)
	{
		if (paramView == null)
			return;
		int id = paramView.getId();
		if (id == com.garsavik.lagupopuler.R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				Intent localIntent1 = new Intent(audioService.playAction(), null, this, audioService.getClass());
				// Play resumes from the list's current index, or from 0 with no list, after the
				// service has been given our playlist.
				localIntent1.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				localIntent1.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
				startService(localIntent1);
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
			// While this list is playing, prev and next go to the service. Otherwise only the
			// local cursor moves and the list redraws.
			if (isPlaybackActive())
			{
				startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
				if (localAdapter1 != null)
					localAdapter1.notifyDataSetChanged();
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
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
				if (localAdapter2 != null)
					localAdapter2.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, com.garsavik.lagupopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == com.garsavik.lagupopuler.R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.garsavik.lagupopuler.R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.garsavik.lagupopuler.R.string.audio_shuffle_is_off));
		}
		else if (id == com.garsavik.lagupopuler.R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
	 * Each menu item's id is the track index, which onContextItemSelected reads back. An invalid
	 * index adds nothing. The ringtone entry appears only on devices with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu paramContextMenu, int paramInt)
	{
		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(paramInt))
			{
				AudioItem localAudioItem = this.playlist.getItem(paramInt);
				if (localAudioItem != null)
				{
					paramContextMenu.setHeaderTitle(localAudioItem.title);
					paramContextMenu.add(6, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_track_info);
				}
				else
					paramContextMenu.setHeaderTitle(com.garsavik.lagupopuler.R.string.audio_context_menu_title);
				if ((this.ringtoneMenuEnabled) && (isGsmPhone()))
					paramContextMenu.add(1, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_ringtone);
				if (this.notificationMenuEnabled)
					paramContextMenu.add(2, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_notification_sound);
				if (this.alarmMenuEnabled)
					paramContextMenu.add(3, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_alarm_sound);
				if (this.shareMenuEnabled)
					paramContextMenu.add(4, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_share);
				// Download-cache jobs for a remote file; player jobs for the service's current track.
				if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.streamInfo.isLive()))
				{
					paramContextMenu.add(11, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_fetch);
					paramContextMenu.add(12, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_download);
					paramContextMenu.add(13, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_undownload);
					paramContextMenu.add(19, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_delete);
				}
				if ((isPlaybackActive()) && (this.playlist.canPlayAt(paramInt)))
				{
					if (this.audioService.isPlaying())
						paramContextMenu.add(16, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_pause);
					else if (this.audioService.isPaused())
						paramContextMenu.add(15, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_select_play);
					else
						paramContextMenu.add(14, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_play);
					paramContextMenu.add(17, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_stop);
					paramContextMenu.add(18, paramInt, 0, com.garsavik.lagupopuler.R.string.audio_context_menu_cache_start_over);
				}
			}
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		boolean bool1;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.garsavik.lagupopuler.R.string.Audio522321_activity_title);

		// The inflated controls keep the id from their own layout, because -1 (View.NO_ID) tells
		// the stub not to replace it.
		ViewStub localViewStub = findViewById(com.garsavik.lagupopuler.R.id.music_controls);
		if (localViewStub != null)
		{
			localViewStub.setLayoutResource(com.garsavik.lagupopuler.R.layout.music_controls);
			localViewStub.setInflatedId(-1);
			View localView1 = localViewStub.inflate();
			if (localView1 == null)
				localViewStub.setVisibility(View.GONE);
		}

		if (this.playButton == null)
			this.playButton = findViewById(com.garsavik.lagupopuler.R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = findViewById(com.garsavik.lagupopuler.R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		ImageButton localImageButton1 = findViewById(com.garsavik.lagupopuler.R.id.prev);
		if (localImageButton1 != null)
			localImageButton1.setOnClickListener(this);
		ImageButton localImageButton2 = findViewById(com.garsavik.lagupopuler.R.id.next);
		if (localImageButton2 != null)
			localImageButton2.setOnClickListener(this);
		ImageButton localImageButton3 = findViewById(com.garsavik.lagupopuler.R.id.indicator_shuffle);
		if (localImageButton3 != null)
			localImageButton3.setOnClickListener(this);
		ImageButton localImageButton4 = findViewById(com.garsavik.lagupopuler.R.id.indicator_repeat);
		if (localImageButton4 != null)
			localImageButton4.setOnClickListener(this);

		this.recyclerView = findViewById(com.garsavik.lagupopuler.R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1)
			this.themeColor = AppNameHelper.getNameId(this);
		// bool1 ends up true when the track info dialog was showing or its metadata was still
		// being fetched, and that decides the cache age below.
		if (savedInstanceState != null)
		{
			bool1 = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = bool1;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null)
				bool1 = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			bool1 = false;
		Intent localIntent = getIntent();
		if (localIntent != null)
		{
			this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
			localIntent.getBooleanExtra("fromNotification", false);
		}
		this.pendingAutoPlay = false;
		// If the playlist service is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing new is started. On a fresh start only the expandable flag is
		// recomputed, and the refresh animation resumes if expansion is running.
		if (!Audio522321_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistIsExpandable = Playlist.hasExpandableTracks(this, com.garsavik.lagupopuler.R.array.Audio522321_track_types, com.garsavik.lagupopuler.R.array.Audio522321_track_files);
			if (this.playlistIsExpandable)
			{
				this.needRefresh = true;
				// A stored playlist is accepted if it is at most 86400000 ms (24 hours) old. 0 is
				// passed instead while the track info dialog is being restored.
				this.loadPlaylistCached((!this.showingTrackInfo) && (!bool1) ? 86400000L : 0L);
			}
			else
			{
				// A playlist that can't be expanded is built directly from the resource arrays,
				// with no service round trip. The key must match the one built in
				// startPlaylistExpand.
				Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
				localPlaylistExpander.playlistId = "Audio522321" + "/" + "playlist_" + "961944" + "_" + "245788" + "_" + "522321";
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
			if (savedInstanceState == null)
			{
				this.playlistIsExpandable = Playlist.hasExpandableTracks(this, com.garsavik.lagupopuler.R.array.Audio522321_track_types, com.garsavik.lagupopuler.R.array.Audio522321_track_files);
				this.needRefresh = this.playlistIsExpandable;
			}
			if (Audio522321_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, findViewById(com.garsavik.lagupopuler.R.id.contentAdLayout));
		Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (localDisplay != null)
			this.rotation = localDisplay.getRotation();
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view; dialog 3 is the progress dialog shown while metadata loads.
	 * Closing dialog 2 by OK or cancel clears showingTrackInfo, so a later recreation doesn't
	 * reopen it.
	 */
	protected Dialog onCreateDialog(int paramInt)
	{
		Dialog localObject2;
		switch (paramInt)
		{
			default:
				localObject2 = super.onCreateDialog(paramInt);
				return localObject2;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(com.garsavik.lagupopuler.R.layout.audio_track_info, null);
				localObject2 = new AlertDialog.Builder(this).setTitle(com.garsavik.lagupopuler.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface paramAnonymousDialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				return localObject2;
			case 3:
				ProgressDialog localProgressDialog = new ProgressDialog(this);
				localProgressDialog.setMessage(getString(com.garsavik.lagupopuler.R.string.getting_track_info));
				localProgressDialog.setIndeterminate(true);
				localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg)
					{
						// Cancelling the progress dialog also cancels a running fetch and removes
						// dialog 3, so onPrepareDialog starts fresh the next time.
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
	 * 2 is SHOW_AS_ACTION_ALWAYS, so share always sits on the toolbar while it is enabled.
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

		// The refresh item exists only when the playlist can be refreshed. Otherwise it is removed
		// and refreshMenuItem is nulled so the animations skip it. A refresh requested before the
		// menu existed is started here.
		if (this.needRefresh)
		{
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
	 * A running metadata fetch is cancelled so it can't call back into this activity after
	 * destruction.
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
	 * The shuffle items leave bool1 false, so they also go to super. The repeat items do nothing
	 * without a playlist and then fall through to super as well.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bool1 = false;
		switch (item.getItemId())
		{
			case com.garsavik.lagupopuler.R.id.goto_current_track:
				Toast localToast = Toast.makeText(this, com.garsavik.lagupopuler.R.string.no_current_track, Toast.LENGTH_LONG);
				localToast.show();
				bool1 = true;
				break;

			case com.garsavik.lagupopuler.R.id.refresh:
				savePlaylistState();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				bool1 = true;
				break;

			case com.garsavik.lagupopuler.R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bool1 = true;
				}
				break;

			case com.garsavik.lagupopuler.R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bool1 = true;
				}
				break;

			case com.garsavik.lagupopuler.R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bool1 = true;
				}
				break;

			case com.garsavik.lagupopuler.R.id.share:
				String str1 = "";
				// The share text is built from the service's track title and URL when it has a
				// track. Otherwise it comes from the playlist's current item. If both give
				// nothing, it falls back to the theme color name.
				if ((this.audioService != null) && (this.audioService.hasTrack()))
				{
					String str2 = this.audioService.getTitle();
					if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(com.garsavik.lagupopuler.R.string.no_track))))
						str1 = getString(com.garsavik.lagupopuler.R.string.listening_to, new Object[] { str2 });
					AudioItem localAudioItem = this.audioService.getCurrentItem();
					if ((localAudioItem != null) && (localAudioItem.isShareable()))
					{
						if (str1.length() > 0)
							str1 = str1 + " ";
						str1 = str1 + localAudioItem.url;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
					str1 = getNowPlayingText(this.playlist.getCurrentItem());
				if (str1.length() == 0)
					str1 = this.getString(com.garsavik.lagupopuler.R.string.listening_to, new Object[] { AppNameHelper.getName(this, this.themeColor) });
				Intent localIntent = new Intent(Intent.ACTION_SEND);
				localIntent.setType("text/plain");
				localIntent.putExtra(Intent.EXTRA_TEXT, str1);
				this.startActivity(localIntent);
				bool1 = true;
				break;

			case com.garsavik.lagupopuler.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case com.garsavik.lagupopuler.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case com.garsavik.lagupopuler.R.id.stop:
				if (this.audioService != null)
				{
					Intent localIntent3 = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());
					startService(localIntent3);
				}
				bool1 = true;
				break;

			default:
				break;
		}
		if (!bool1)
			return super.onOptionsItemSelected(item);
		return true;
	}

	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, each section's heading, line and text are shown only when the matching
	 * trackInfo field is non-empty, and hidden with GONE otherwise. For dialog 3, the metadata
	 * fetch starts for pendingTrackItem.
	 */
	protected void onPrepareDialog(int paramInt, Dialog paramDialog)
	{
		super.onPrepareDialog(paramInt, paramDialog);

		if (paramInt == 2)
		{
			if ((this.showingTrackInfo) && (this.trackInfoView != null))
			{
				TextView localTextView1 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.title_text);
				if (localTextView1 != null)
				{
					String localTitle;
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
						localTitle = this.trackInfoTitle;
					else
						localTitle = this.getString(com.garsavik.lagupopuler.R.string.track_has_no_title);
					localTextView1.setText(localTitle);
				}

				View localView1 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.artist_heading);
				View localView2 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.artist_line);
				TextView localTextView2 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.artist_text);

				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
				{
					if (localView1 != null)
						localView1.setVisibility(View.VISIBLE);
					if (localView2 != null)
						localView2.setVisibility(View.VISIBLE);
					if (localTextView2 != null)
					{
						localTextView2.setText(this.trackInfoArtist);
						localTextView2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localView1 != null)
						localView1.setVisibility(View.GONE);
					if (localView2 != null)
						localView2.setVisibility(View.GONE);
					if (localTextView2 != null)
						localTextView2.setVisibility(View.GONE);
				}
				View localView3 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.album_heading);
				View localView4 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.album_line);
				TextView localTextView3 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (localView3 != null)
						localView3.setVisibility(View.VISIBLE);
					if (localView4 != null)
						localView4.setVisibility(View.VISIBLE);
					if (localTextView3 != null)
					{
						localTextView3.setText(this.trackInfoAlbum);
						localTextView3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localView3 != null)
						localView3.setVisibility(View.GONE);
					if (localView4 != null)
						localView4.setVisibility(View.GONE);
					if (localTextView3 != null)
						localTextView3.setVisibility(View.GONE);
				}
				View localView5 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.year_heading);
				View localView6 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.year_line);
				TextView localTextView4 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (localView5 != null)
						localView5.setVisibility(View.VISIBLE);
					if (localView6 != null)
						localView6.setVisibility(View.VISIBLE);
					if (localTextView4 != null)
					{
						localTextView4.setText(this.trackInfoYear);
						localTextView4.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localView5 != null)
						localView5.setVisibility(View.GONE);
					if (localView6 != null)
						localView6.setVisibility(View.GONE);
					if (localTextView4 != null)
						localTextView4.setVisibility(View.GONE);
				}
				View localView7 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.shoutcast_heading);
				View localView8 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.shoutcast_line);
				TextView localTextView5 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
				{
					if (localView7 != null)
						localView7.setVisibility(View.VISIBLE);
					if (localView8 != null)
						localView8.setVisibility(View.VISIBLE);
					if (localTextView5 != null)
					{
						localTextView5.setText(this.trackInfoShoutcast);
						localTextView5.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localView7 != null)
						localView7.setVisibility(View.GONE);
					if (localView8 != null)
						localView8.setVisibility(View.GONE);
					if (localTextView5 != null)
						localTextView5.setVisibility(View.GONE);
				}
				View localView9 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.description_heading);
				View localView10 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.description_line);
				TextView localTextView6 = this.trackInfoView.findViewById(com.garsavik.lagupopuler.R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (localView9 != null)
						localView9.setVisibility(View.VISIBLE);
					if (localView10 != null)
						localView10.setVisibility(View.VISIBLE);
					if (localTextView6 != null)
					{
						localTextView6.setText(this.trackInfoDescription);
						localTextView6.setVisibility(View.VISIBLE);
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
					if (localView9 != null)
						localView9.setVisibility(View.GONE);
					if (localView10 != null)
						localView10.setVisibility(View.GONE);
					if (localTextView6 != null)
						localTextView6.setVisibility(View.GONE);
				}
			}
		}
		else if (paramInt == 3)
		{
			final AudioItem localAudioItem2 = this.pendingTrackItem;
			if (localAudioItem2 != null)
			{
				// For a live stream, a URL whose last fetch returned nothing is not fetched again;
				// the info dialog opens at once with an empty result.
				if (localAudioItem2.streamInfo.isLive())
				{
					if (this.isNewBadHtml(localAudioItem2.url))
					{
						this.pendingTrackItem = localAudioItem2;
						ShoutcastInfoTask localFetchTask = new ShoutcastInfoTask(new Audio522321_ShoutcastInfoListener(this, localAudioItem2));
						this.trackInfoTask = localFetchTask;
						localFetchTask.execute(new String[] { localAudioItem2.url });
						return;
					}
					showTrackInfo(localAudioItem2, ItemResult.empty());
					return;
				}
				this.pendingTrackItem = localAudioItem2;
				InfoCallback localInfoListener = new Audio522321_TrackInfoListener(this, localAudioItem2);
				if (localAudioItem2.isAsset())
				{
					// A dialog restored after recreation comes before the playlist: its arrival
					// starts the fetch.
					if (playlist == null)
						return;
					AssetInfoTask localAssetTask = new AssetInfoTask(localInfoListener);
					this.trackInfoTask = localAssetTask;
					try
					{
						String str1 = localAudioItem2.url;
						String str2 = playlist.folder;
						// The asset path is the playlist folder plus "/" plus the item URL, or the
						// URL alone when the folder is null or empty. For example, folder "audio"
						// and URL "a.mp3" open "audio/a.mp3".
						String path = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
						localAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e1)
					{
						// If the asset can't be opened, the progress dialog is removed on the
						// handler and only the title and description are shown.
						e1.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
							handler.post(new Audio522321_ShowTitleAndDescription(this, localAudioItem2));
						return;
					}
				}
				FileMetadataTask localUrlTask = new FileMetadataTask(localInfoListener);
				this.trackInfoTask = localUrlTask;
				localUrlTask.execute(new String[] { localAudioItem2.url });
				return;
			}
			// With no pending item, the progress dialog is removed and a toast says so.
			if (handler != null)
				handler.post(new Audio522321_TrackInfoUnavailable(this));
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem localMenuItem1 = menu.findItem(com.garsavik.lagupopuler.R.id.shuffle_mode);

		int i;
		if (localMenuItem1 != null)
		{
			SubMenu subMenu = localMenuItem1.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					i = com.garsavik.lagupopuler.R.id.shuffle_mode_off;
				else
					i = com.garsavik.lagupopuler.R.id.shuffle_mode_on;

				MenuItem localMenuItem3 = subMenu.findItem(i);
				if (localMenuItem3 != null)
					localMenuItem3.setChecked(true);
			}
		}
		MenuItem localMenuItem2 = menu.findItem(com.garsavik.lagupopuler.R.id.repeat_mode);

		if (localMenuItem2 != null)
		{
			SubMenu localSubMenu2 = localMenuItem2.getSubMenu();
			if (localSubMenu2 != null)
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
				MenuItem localMenuItem5 = localSubMenu2.findItem(i);
				if (localMenuItem5 != null)
					localMenuItem5.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu types from checkPermissionAndSetRingtone, mapped to
	 * RingtoneManager types the same way. The sound is set only when the first result is 0
	 * (PERMISSION_GRANTED); an empty result array sets nothing. The pending fields are cleared for
	 * every request code, including those handed to super.
	 */
	public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
	{
		switch (paramInt)
		{
			case 1:
				if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, an EXPANDED status starts a fresh expansion, and SAVED reloads the
	 * stored file if it is under 24 hours old.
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
				loadPlaylistCached(86400000L);
		}
	}

	protected void onRestoreInstanceState(Bundle paramBundle)
	{
		super.onRestoreInstanceState(paramBundle);
	}

	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The flag is set here and cleared again in onPause.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate, including the spelling of LastBad7Html. The
	 * scroll offset is read from the view only while the info dialog is showing; otherwise the
	 * last stored value is not written.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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

	/**
	 * The service is bound only once; serviceBinding blocks a second bind until onStop clears it.
	 * Each receiver is registered only while its field is null, and onStop unregisters and nulls
	 * it, so every start/stop pair registers exactly once.
	 */
	protected void onStart()
	{
		super.onStart();

		this.streamType = PodcastPreferences.getStreamType(this);

		if ((!this.serviceBound) && (!this.serviceBinding))
		{
			this.serviceBinding = true;
			Intent localIntent = new Intent("com.garsavik.lagupopuler.audio.action.START", null, this, AudioService.class);
			localIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
			bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound)
			this.cacheBound = bindService(new Intent("com.garsavik.lagupopuler.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null)
		{
			IntentFilter localIntentFilter1 = new IntentFilter("com.garsavik.lagupopuler.broadcast.STATE_CHANGED");
			localIntentFilter1.addAction("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter1.addAction("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED");
			localIntentFilter1.addAction("com.garsavik.lagupopuler.broadcast.TRACK_CHANGED");
			localIntentFilter1.addAction("com.garsavik.lagupopuler.broadcast.ERROR");
			localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter localIntentFilter1 = new IntentFilter("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET");
			localIntentFilter1.addAction("com.garsavik.lagupopuler.SetRingtoneService.ERROR");
			localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter1);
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
		refreshPlaybackUi();
	}

	/**
	 * The playlist is saved unless the service is already saving or expanding it. A running cache
	 * pass is cancelled. Cached views are nulled so the next start looks them up again.
	 */
	protected void onStop()
	{
		super.onStop();
		if ((this.playlistIsExpandable) && (!Audio522321_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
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
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	protected void onUserLeaveHint()
	{
	}
}
