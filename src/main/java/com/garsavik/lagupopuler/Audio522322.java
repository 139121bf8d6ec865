/*
 * Runs one audio list screen: it builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and drives a bound player service through play, pause, seek, shuffle, repeat and
 * context-menu actions. Work is split across three parties that share the playlist field:
 * Audio522322_PlaylistManager loads, expands and saves the list and answers with local broadcasts,
 * AudioService plays it, and AudioCacheService tracks downloaded copies. onCreate chooses between
 * building the list at once and asking the manager for it, onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters. Whichever of the playlist
 * broadcast and the two service connections arrives last finds the others in place and finishes
 * the setup: adapter, autoplay, controls and the cache sync. Ringtone actions pass a
 * write-settings step, then a storage permission step, with the requested type and row kept as a
 * pending pair across those callbacks.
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

/**
 * The activity is its own click listener for the control buttons, and its own row-click and
 * context-menu listener for the adapter, which is why refreshAdapter passes this for several
 * constructor arguments.
 */
public class Audio522322 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {

    private static boolean enabled = true;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; most actions check it for
     * null, and isCurrentPlaylist also checks it before comparing lists.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It can be a separate object from the service's list; the two are
     * compared with isSameAs, and on connect the activity adopts the service's object when they
     * match so both share one current index and state.
     */
    private Playlist playlist;

    /**
     * Stores the type and row as the pending pair, then either applies the change at once (storage
     * permission held), shows a rationale dialog first, or asks the system directly with the type
     * as the request code; onRequestPermissionsResult finishes the last two paths.
     */
    private void requestRingtonePermission(int type, int position) {
        // Stored before any branch because the permission callback gets only the request code
        // back, and reads the row from pendingRequestTrack.
        pendingRequestType = type;
        pendingRequestTrack = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can switch on it and map it
                                        // to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio522322.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pair, so a later
                                        // onActivityResult or permission callback finds nothing to
                                        // resume.
                                        pendingRequestType = PERMISSIONS_REQUEST_NONE;
                                        pendingRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = PERMISSIONS_REQUEST_NONE;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // Permission already held: the request code is mapped to the type setRingtoneFromTrack
            // and getRingtoneTypeName accept. Ringtone 1 stays 1, notification 2 stays 2, and the
            // alarm request 3 becomes type 4.
            int radioButtonType;
            switch (type) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    radioButtonType = 1;
                    // pendingRequestTrack was set from position at the top of this method, so it
                    // is the row the user chose.
                    setRingtoneFromTrack(pendingRequestTrack, radioButtonType);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    radioButtonType = 2;
                    setRingtoneFromTrack(pendingRequestTrack, radioButtonType);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    radioButtonType = 4;
                    setRingtoneFromTrack(pendingRequestTrack, radioButtonType);
                    break;
                // An unknown type sets nothing but still falls through to clearing the pending
                // pair.
                default:
            }
            // Cleared after acting, so a stray callback later cannot apply the same change twice.
            pendingRequestType = PERMISSIONS_REQUEST_NONE;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist JSON; the answer comes back as
     * BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
     * the latter falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent msg = new Intent(Audio522322.BROADCAST_ACTION_LOAD,
                null,
                this,
                Audio522322_PlaylistManager.class
        );
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522322_playlist.json");
        // Age limit in milliseconds, per the extra's name. Callers pass 0 while a track-info
        // dialog is being restored, and 86400000 otherwise, which is 86,400 seconds, or 24 hours.
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Builds the share text "title (album, artist, year)" with only the non-empty parts and commas
     * between them, adds the URL for shareable items, and falls back to the URL alone when there
     * is no title. For title "Song", album "", artist "Band", year "1999" the name is "Song (Band,
     * 1999)".
     */
    private String formatTrackLabel(AudioItem item) {

        String name = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum;
                boolean haveArtist;
                boolean haveYear;

                haveAlbum = album != null && (album.length() > 0);
                haveArtist = artist != null && (artist.length() > 0);
                haveYear = year != null && (year.length() > 0);

                // With none of the three present there are no parentheses at all, so "Song" stays
                // "Song" rather than "Song ()".
                if (haveAlbum || haveArtist || haveYear) {

                    name = title + " (";

                    // The first part present opens the list and each later one is prefixed with ",
                    // ", so the separators never lead or trail.
                    if (haveAlbum) {
                        name += album;
                        if (haveArtist) {
                            name += ", " + artist;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveArtist) {
                        name += artist;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveYear) {
                        name += year;
                    }

                    name += ")";
                } else {
                    name = title;
                }

                // Only shareable items get their URL appended, after a single space when a name is
                // already present.
                if (item.isShareable()) {

                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    name = item.url;
                }
            }
        }

        // The name is always wrapped in the listening_to format string; a null item or empty
        // fields give that string with an empty name.
        return getString(R.string.listening_to, name);
    }

    /**
     * One Toast instance is created lazily and reused, so quick successive mode changes replace
     * its text instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Assigned in onCreate; playTrack, updateControls and several handlers read its adapter
     * without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Registers an empty playlist descriptor (id, source, modes from prefs, owner class) with the
     * manager, then sends EXPAND with the resource array ids so the manager fills it; the result
     * arrives as BROADCAST_PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent msg = new Intent(BROADCAST_ACTION_EXPAND,
                null,
                getApplicationContext(),
                Audio522322_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // Set before the intent is sent, so the descriptor is in place when the manager service
        // handles the EXPAND action.
        Audio522322_PlaylistManager.setCurrentPlaylist(builder.build());
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522322_track_files);
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522322_track_titles);
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522322_track_descriptions);
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522322_track_types);
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522322_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        // Starts the refresh progress indicator, or records it for onCreateOptionsMenu if the menu
        // is not built yet.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist into it afterwards,
     * restores the scroll position saved by savePlaybackState, then consumes any pending autoplay
     * once both the playlist and the service exist.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Built once; later calls keep the same adapter and its views and only hand it the new
            // playlist.
            RecyclerView.Adapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio522322
            );
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file holding listIndex, playerState and
        // currentTrack; the modes live in the separate named file from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the list and the service. If either is missing the pending request
        // stays set, and playerConnection picks it up on connect.
        if (playlist == null || audioService == null) {
            return;
        }

        // autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning
        // none; it takes priority over autoPlayPending, which plays row 0.
        int autoPlayIndex = autoPlayTrack;
        boolean autoPlay = autoPlayPending;
        if (autoPlayIndex >= 0) {

            boolean sameList = playlist.isSameAs(audioService.getPlaylist());

            // Playback starts only while the service is stopped, or paused on a different list.
            // A track already playing from this list is not restarted.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayIndex);
            }
            // Cleared whether or not playback was started, so a request from the intent acts at
            // most once.
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlay) {

            boolean sameList = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named file, ACTIVITY_NAME, that holds the repeat and shuffle modes; the getters, setters and
     * menu checks all read it so every view of the mode agrees.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio522322.ACTIVITY_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. A stored "ONE_TRACK"
     * returns ONE_TRACK; a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(str);
        }

        // mode is null here only when prefs is null, since valueOf returns a constant or throws;
        // the fallback then prefers the activity's list, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the same
     * fallback order when no prefs are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(str);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row and the playlist's state and current index into the
     * activity prefs; it runs in onPause and before a refresh, and nothing is written while
     * layoutManager is null.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or when no row fits entirely on screen, is stored as
            // row 0 so refreshAdapter always gets a valid scroll target.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Chooses the icon and tint for the repeat indicator: OFF uses the plain icon in the inactive
     * tint, ONE_TRACK the repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {

            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeColors.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text; otherwise shows it through the single reused toast.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to both the activity's list and the service's list, updates the
     * icon, persists the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the list now; choosing SEQUENTIAL here only records the
            // mode on the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when it does not match the activity's
            // list, so a shared list is not shuffled twice in a row.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !otherPlaylist.matches(playlist))) {
                otherPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the item does not
     * exist yet, progressWhenReady records the request so onCreateOptionsMenu can apply it.
     */
    private void updateRefreshMenu() {

        boolean startProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        progressWhenReady = startProgress;
    }

    /**
     * Collapses the refresh progress and drops any deferred request; it is called when expansion
     * ends or fails and in onStop.
     */
    private void hideRefreshMenu() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Records the text in statusText, which is saved across recreation and compared with the
     * no_track string elsewhere, then shows it; the view is looked up again after onStop or
     * playTrack clears the cached reference.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the total-time view on first use and keeps it; a layout without it leaves the call
     * without effect.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon in the inactive tint; SHUFFLE only switches to
     * the active tint and keeps the drawable already shown.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {

            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Background reconciliation of the cache service's entries for this playlist. Downloaded flags
     * are matched against files on disk and the cache setting, queued items are re-queued, and
     * PLAYING, STREAMING or PAUSED marks are kept in line with the player. It returns a Boolean
     * telling onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; doInBackground reads this activity's fields from
         * the worker thread through it.
         */
        Audio522322 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            boolean changed = false;

            // Without the list or the cache service there is nothing to compare, and the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            boolean cacheEnabled = CacheSettings.isEnabled();
            boolean queueEnabled = CacheSettings.isQueueEnabled();

            // With the player bound, each row is also checked against the player's current track,
            // so play-state marks can be set or cleared.
            if (activity.audioService != null) {
                // The current item is taken from the service only while it plays this same list;
                // otherwise AudioItem.empty() stands in as the item compared in isSameTrack.
                boolean checkCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (checkCurrentItem) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                for (int i = 0, m = activity.playlist.size(); i < m && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A row marked downloaded loses the mark when caching is off or its
                            // file is gone from the cache folder.
                            if (cacheItem.downloaded) {
                                if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                // A row not marked downloaded but in state DOWNLOADED is marked
                                // when caching is on and the file exists; otherwise its state is
                                // reset to NONE.
                                if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // The state is read from the entry fetched at the top of this row's
                            // pass, before any of the setters above ran.
                            CacheItem.Status cacheState = cacheItem.state;
                            // Queued rows are queued again only when queueing is enabled, and only
                            // for remote items that are not live streams.
                            if (queueEnabled && cacheState == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.streamInfo.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
                                boolean playing = checkCurrentItem && isCurrentItem;

                                if (!playing) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's status follows the player, STREAMING or PLAYING
                        // while playing and PAUSED while paused; this runs even for URLs not yet
                        // in the cache, and a stopped player leaves the status unchanged.
                        if (checkCurrentItem && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player only the downloaded flags are reconciled, using the same
                // rules; continue skips rows that needed no update, so changed is set only after a
                // real write.
                for (int i = 0, m = activity.playlist.size(); i < m && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * The rows are redrawn only for a finished, uncancelled run that changed something;
         * doInBackground returns a Boolean on each path, so the cast always sees a value.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {

            Boolean result = (Boolean) resultObj;

            if (!isCancelled() && result.booleanValue() == true) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * The same listener handles both OK and Cancel and tells them apart by whichButton; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the ringtone type to its display name; only 1, 2 and 4 are accepted, and any other
     * value throws IllegalArgumentException, so callers must map request codes first.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int name;
        switch (ringtoneType) {
            case 1:
                name = R.string.ringtone;
                break;
            case 2:
                name = R.string.notification_sound;
                break;
            case 4:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(name);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases the write-settings
     * permission comes with installation, so the method reports true there.
     */
    private boolean canWriteSettings() {

        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * Runs five checks in order, each ending with a long toast on failure: external storage
     * mounted, a playlist present, a valid row, not a live stream, and telephony for type 1. It
     * then hands the item, the list's folder and the type to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.streamInfo.isLive()) {
            String toastMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on a device without telephony; only the
        // ringtone type 1 is refused there.
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent msg = new Intent(this, SetRingtoneService.class);
        msg.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_ITEM", item);
        msg.putExtra("com.garsavik.lagupopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        msg.putExtra("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(msg);
    }

    /**
     * Sets the current index on the activity's list, checks the row through the adapter, then
     * hands the whole list to the service and sends PLAY with the index. It binds first if needed,
     * otherwise it refreshes the controls at once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // An index the adapter has no item for ends the call after the list's index was already
        // moved, with nothing sent to the service.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            // The index travels in the TRACK_INDEX extra, so startIndex is reset and autostart is
            // turned off before the PLAY intent is sent.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent msg = new Intent(audioService.playAction(), null, this, audioService.getClass());
            msg.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", index);
            startService(msg);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // serviceBinding marks a bind in progress, so onStart does not bind twice and onStop
            // still unbinds before the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Name of the shared prefs file used by getPrefs for the repeat and shuffle modes.
     */
    private static final String ACTIVITY_NAME = "com.garsavik.lagupopuler.AudioActivity";

    /**
     * Prefix for the manager's actions and broadcasts; for example BROADCAST_ACTION_LOAD is this
     * prefix followed by ".action.LOAD".
     */
    private static final String PlaylistName = "com.garsavik.lagupopuler.Audio522322.PlaylistManager";

    private static final String BROADCAST_ACTION_LOAD = PlaylistName + ".action.LOAD";
    private static final String BROADCAST_ACTION_EXPAND = PlaylistName + ".action.EXPAND";
    private static final String BROADCAST_ACTION_SAVE = PlaylistName + ".action.SAVE";

    /**
     * Results from the playlist manager, all registered for PlaylistManagerReceiver in onStart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PlaylistName + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PlaylistName + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PlaylistName + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PlaylistName + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PlaylistName + ".broadcast.ERROR";

    /**
     * Id given to each playlist this activity builds, both directly in onCreate and through
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio522322/playlist_961944_245788_522322";

    /**
     * Group ids for the track context menu. The item id carries the row position.
     * onCreateContextMenu adds groups 1–4 and 6, and groups 11–19 where they apply.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups 11, 12 and 19, and 13 while the cache service is bound, appear for remote rows that
     * are not live streams; 14 to 18 appear only when the row belongs to the list the service is
     * playing.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_FETCH = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_UNDOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE_SELECT_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_CACHE_SELECT_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_CACHE_SELECT_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_SELECT_START_OVER = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Pending-request types, also used as requestPermissions codes; NONE means nothing is pending.
     * The alarm code 3 is not the alarm ringtone type 4, so the two are mapped before
     * setRingtoneFromTrack.
     */
    private static final int PERMISSIONS_REQUEST_NONE = -1;
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Managed dialog ids for showDialog and removeDialog: the track-info sheet and the
     * indeterminate progress shown while metadata is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the getPrefs file; their values are enum constant names.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * Non-null only while the options menu includes a refresh item, that is while
     * needRefreshAction is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 until onCreate fills it from AppNameHelper.getNameId; it is then passed to
     * AppNameHelper.getName for the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Starting tints only; applyThemeColors replaces them from the toolbar theme in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Type and row of a ringtone request waiting on a dialog, the write-settings screen or the
     * permission prompt; NONE and -1 mean nothing is waiting.
     */
    private int pendingRequestType = PERMISSIONS_REQUEST_NONE;
    private int pendingRequestTrack = -1;

    /**
     * True while the track-info sheet is open; it is saved across recreation, and makes onCreate
     * load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    private AudioStreamType playerType = AudioStreamType.STREAM;

    /**
     * Whether the resource tracks need expanding through the manager; it decides between the load,
     * expand and save path and building the list at once.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean wasRetained;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Deferred request to show refresh progress once the menu exists; it is saved so a recreation
     * keeps the spinner going.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Switches for the context-menu actions and the share menu item; here they all start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Row to play once the list and service are ready; -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Contents of the track-info sheet, filled by showTrackInfo and restored from saved state;
     * onPrepareDialog shows each section only when its text is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Running metadata fetch for the info sheet; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Track whose info is being fetched; it is saved under "GettingTrackInfo", so after recreation
     * the fetch restarts once the playlist is back.
     */
    AudioItem pendingTrackItem;

    /**
     * URL compared in isNewUrl; a live stream whose URL equals it skips the network fetch. It is
     * volatile, so a write made on another thread is seen on the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * The views below are found lazily and cached; onStop and playTrack drop some of them so the
     * next lookup finds the current ones.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Audio522322.CacheSyncTask cacheSyncTask;

    /**
     * Last text shown as the track title; several checks compare it with the no_track string to
     * tell whether a real title is shown.
     */
    private String statusText;

    private TextView trackTitleView;

    /**
     * Next visibility the blink timer applies to the elapsed-time view.
     */
    private boolean titleBlinkVisible = false;

    private boolean cacheBound;

    private AudioCacheApi cacheConnectionHolder;
    private AudioCacheService audioCacheService;

    /**
     * Created with the activity, so it posts to the thread that created it; task callbacks use it
     * to reach showTrackInfo's dialog work.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the visibility; hideNowPlaying stops the timer and forces the view
            // visible, so a stop between ticks does not leave the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private View trackInfoView;

    /**
     * Player binding. On connect it takes the service, refreshes the controls, blinks if this list
     * is paused, reconciles the two playlists, consumes any pending autoplay, updates the mode
     * icons and tries to start the cache sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; get can give null, which is why the
            // checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBinding stays true here; onStop clears both flags together.
            serviceBound = true;
            updateControls();

            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list is the authority: when it is this same list,
                // the activity adopts the service's object so they share one index and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty one is given the activity's list, without
                    // autostart.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    boolean autoStart = false;
                    audioService.setAutoStart(autoStart);
                }
                // Unlike refreshAdapter, this path plays without checking whether the service is
                // stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Names the shared cache file first, then passes this activity's own cache file to
     * mergeCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Cache binding; the order of the two file calls is described above.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio522322_cache.dat");
            // Whichever of the two connections arrives second finds both flags set and starts the
            // sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Progress loop: it reads the position, updates the seekbar and the elapsed time, and reposts
     * itself after 1000 ms only while the service is playing, so it stops by itself on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            String timeFormat;
            // A position of -1 means none is known, and the time shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                timeFormat = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                timeFormat = "0:00";
            }
            setCurrentTime(timeFormat);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Runs the cache sync once both the player and the cache service are bound and the playlist is there.
     */
    private void startCacheSync() {
        // The task reference stays set after the task finishes, so later calls do nothing until
        // onStop clears it; this gives one sync for each start of the activity.
        if (serviceBound && cacheBound && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void setCurrentTime(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is playing this
     * activity's list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When there is no service or it plays another
     * list, it resets the bar to the no_track state. Otherwise it enables the bar, sets duration,
     * title, position and total time, starts the progress loop if playing, installs the seek
     * listener and sets the buttons.
     */
    private void updateControls() {

        // Looked up on each call, since onStop drops the cached seekbar.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            hideNowPlaying();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {

            seekBar.setMax(audioService.getDuration());

            // The service title replaces the shown text only when nothing or no_track is shown, so
            // now-playing text from broadcasts is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }

            int position = audioService.getPosition();
            String positionText;
            if (position != -1) {
                seekBar.setProgress(position);
                positionText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTime(positionText);

            // A duration of -1 shows "0:00" as the total time.
            int duration = audioService.getDuration();
            String totalTimeText;
            if (duration != -1) {
                totalTimeText = TimeFormatter.format(duration);
            } else {
                totalTimeText = "0:00";
            }
            setTotalTime(totalTimeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int position, boolean fromTouch) {

                // fromTouch ignores the setProgress calls made by the progress loop and the
                // broadcasts. A drag on another list moves no playback, but the elapsed-time label
                // still follows the thumb.
                if (fromTouch && audioService != null) {
                    if (isCurrentPlaylist()) {
                        audioService.seekTo(position);
                    }
                    String positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the in-memory list to the manager through its static slot, then sends SAVE with
     * the same JSON name used for loading; the reply is BROADCAST_PLAYLIST_SAVED or an ERROR.
     */
    private void savePlaylist() {

        Intent msg = new Intent(Audio522322.BROADCAST_ACTION_SAVE,
                null,
                this,
                Audio522322_PlaylistManager.class
        );
        msg.putExtra("com.garsavik.lagupopuler.PlaylistManager.extra.FILENAME", "Audio522322_playlist.json");
        Audio522322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Stops the paused-state blink and leaves the elapsed time visible.
     */
    private void hideNowPlaying() {

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Puts the seekbar at 0 and shows "0:00" as the elapsed time; it is used when the player
     * stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons follow the stored modes in the prefs, not the list or the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only for a non-empty name whose file exists at the cache service's path for it;
     * CacheSyncTask calls this from its worker thread.
     */
    boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; with lastFailedUrl null any
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Called when a metadata fetch ends. It clears the pending fetch at once, then on the
     * handler's thread closes the progress dialog, fills the info fields and opens the info sheet.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String info;
                String eol = System.getProperty("line.separator");
                // The check is by reference (!=). A null result also takes the title-only branch.
                if (result != null && result != ItemResult.empty()) {
                    // A non-empty stream title is placed under the track title after a blank line;
                    // an empty one leaves the track title alone.
                    if (result.getStreamTitle().length() > 0) {
                        info = item.title + eol + eol + result.getStreamTitle();
                    } else {
                        info = item.title;
                    }
                    trackInfoTitle = info;
                    // The stream section starts with online or offline (online is any non-zero
                    // value), followed by current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    info = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    info = info + eol +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    info = item.title;
                    trackInfoTitle = info;
                    // Without a result the stream section is empty, and onPrepareDialog hides it.
                    info = "";
                }
                trackInfoShoutcast = info;
                // Artist, album and year are cleared, so only title, stream and description
                // sections can show after this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewUrl(item.url);
            }
        });
    }

    // Called by the track-info callbacks ($16..$19): the fetch is over, nothing is pending.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // The track-info fields were just set: the dialog opens at the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the dialog's views from the fields.
    void prepareTrackInfo() {
    }

    // Hands a freshly loaded playlist to the service, keeping the current track position when it is the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing is done until both the service and a new list exist. A service holding no list
        // is handed the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list equals the current one, the index work is skipped and
                // only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated list is left alone and keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the playing item;
                    // otherwise the playing item is searched in the new list, first as an item,
                    // then by URL. A playing item found by URL at row 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, for example -1 when nothing matched,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows can show the right play, pause or stop
                // marks.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each item's id carries the row position and its group names the action;
     * invalid rows or a missing playlist add nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item; a null item gets the generic menu title
            // instead.
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also needs telephony, matching the check in setRingtoneFromTrack.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // The download cache: remote files (not live streams), and the service's current track.
        if (item != null && item.isRemote() && !item.streamInfo.isLive()) {
            menu.add(CONTEXT_MENU_GROUP_CACHE_FETCH, position, 0, R.string.audio_context_menu_cache_fetch);
            menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_download);
            // Undownload calls the bound service directly and has no intent fallback, so it is
            // offered only while the cache service is bound.
            if (audioCacheService != null) {
                menu.add(CONTEXT_MENU_GROUP_CACHE_UNDOWNLOAD, position, 0, R.string.audio_context_menu_cache_undownload);
            }
            menu.add(CONTEXT_MENU_GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_cache_delete);
        }
        // isCurrentPlaylist also ensures audioService is non-null for the calls below. One of
        // pause, resume or play is offered by player state, plus stop and start over.
        if (isCurrentPlaylist() && playlist.canPlayAt(position)) {
            if (audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_GROUP_CACHE_SELECT_PAUSE, position, 0, R.string.audio_context_menu_cache_pause);
            } else if (audioService.isPaused()) {
                menu.add(CONTEXT_MENU_GROUP_CACHE_SELECT_PLAY, position, 0, R.string.audio_context_menu_cache_select_play);
            } else {
                menu.add(CONTEXT_MENU_GROUP_CACHE_PLAY, position, 0, R.string.audio_context_menu_cache_play);
            }
            menu.add(CONTEXT_MENU_GROUP_CACHE_SELECT_STOP, position, 0, R.string.audio_context_menu_cache_stop);
            menu.add(CONTEXT_MENU_GROUP_CACHE_SELECT_START_OVER, position, 0, R.string.audio_context_menu_cache_start_over);
        }
    }

    /**
     * Dispatches a row menu action. The position comes from the item id and the action from the
     * group; handled cases return true, and a case that breaks out still returns true at the end,
     * so only unknown groups and id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent msg = null;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone setting needs write-settings first; without it the system screen is opened
            // and onActivityResult resumes into the storage permission step.
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            }

            // Shares the row's label as plain text; an empty label falls back to the app name
            // wrapped in listening_to.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = formatTrackLabel(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getName(this, themeColor));
                            }

                            msg = new Intent(android.content.Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msg != null) {
                        startActivity(msg);
                        return true;
                    }
                }
                break;
            }

            // Stores the row as pending and opens the progress dialog; onPrepareDialog starts the
            // actual fetch. The action counts as handled even when the row has no item.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        audioItem.streamInfo.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Downloads a remote, non-live row and plays it afterwards. A PLAY intent for the
            // service, carrying the row, playlist id, manager prefix, title and a PendingIntent
            // that reloads the playlist, is wrapped as the PendingIntent the cache fires when the
            // download ends.
            case CONTEXT_MENU_GROUP_CACHE_FETCH: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
                        // Each PendingIntent gets a fresh request code, so it does not match an
                        // earlier one for an equal intent and replace its extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.garsavik.lagupopuler.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522322_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garsavik.lagupopuler.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio522322_PlaylistManager.createLoadIntent(this, "Audio522322_playlist.json");
                        playIntent.putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the same URL and autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            // Both play choices start the row through playTrack, which hands the list to the
            // service.
            case CONTEXT_MENU_GROUP_CACHE_PLAY:
            case CONTEXT_MENU_GROUP_CACHE_SELECT_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Queues the download without autoplay; with no bound cache service a DOWNLOAD intent
            // with AUTOPLAY false does the same.
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        } else {
                            Intent autoPlayIntent = new Intent("com.garsavik.lagupopuler.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            autoPlayIntent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", audioItem.url);
                            autoPlayIntent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", false);
                            startService(autoPlayIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CACHE_UNDOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Rechecked at selection time because the service may have switched lists since the
            // menu was built.
            case CONTEXT_MENU_GROUP_CACHE_SELECT_PAUSE: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        msg = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                        startService(msg);
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CACHE_SELECT_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        msg = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                        startService(msg);
                        return true;
                    }
                }
                break;
            }

            // Start over seeks to 0 when this row's list is playing; with the cache service bound
            // the stored progress for the row's URL is also reset, and for other lists that reset
            // is the whole action.
            case CONTEXT_MENU_GROUP_CACHE_SELECT_START_OVER: {
                if (audioService != null && playlist != null) {
                    boolean canStartOver = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                        }
                        canStartOver = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(position), 0);
                        canStartOver = true;
                    }
                    if (canStartOver) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        } else {
                            msg = new Intent("com.garsavik.lagupopuler.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            msg.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", audioItem.url);
                            startService(msg);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing manager also
     * counts as telephony.
     */
    private boolean hasTelephony() {

        boolean telephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }

        return telephony;
    }

    /**
     * True only when the service is bound and holds a list that is the same as the activity's
     * list; play-state displays, seeking and forwarding prev and next depend on it.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stores the pending pair, then asks the user; OK opens the system write-settings screen for
     * this app with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        pendingRequestType = type;
        pendingRequestTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent msg = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                msg.setData(Uri.parse("package:com.garsavik.lagupopuler"));
                                startActivityForResult(msg, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = PERMISSIONS_REQUEST_NONE;
                                pendingRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = PERMISSIONS_REQUEST_NONE;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Builds the two managed dialogs. The progress dialog cancels the running fetch when
     * dismissed, and the info sheet keeps its inflated view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does work only while a task exists; removeDialog drops the
                        // cached dialog so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            boolean interrupt = true;
                            trackInfoTask.cancel(interrupt);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so the sheet is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Interrupts any metadata fetch and drops the pending item and the service reference; the
     * unbinding itself is done in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            boolean interrupt = true;
            trackInfoTask.cancel(interrupt);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action or removed, and the
     * refresh item is kept only while needRefreshAction holds, when deferred progress is applied
     * to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. Items that leave result false fall through to the superclass, and
     * this includes both shuffle items, which still change the mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position and state are saved before the list is rebuilt, so
            // refreshAdapter can restore the position when the expansion result arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Repeat changes from the menu need a playlist; without one the item falls through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Share text prefers the service's track title and shareable URL, then the activity's
            // current row label; when both are empty it falls back to the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    String track = audioService.getTitle();
                    // The no_track placeholder is not shared as a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {

                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = formatTrackLabel(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent msg = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522322_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the write-settings screen opened in requestWriteSettingsPermission. Its result
     * code is not consulted; the permission is read again with canWriteSettings and, if granted,
     * the pending request continues to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != PERMISSIONS_REQUEST_NONE && pendingRequestTrack != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = PERMISSIONS_REQUEST_NONE;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks: play, pause, stop, previous, next, and the shuffle and repeat
     * indicators.
     */
    @Override
    public void onClick(View view) {

        Intent msg = null;

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {

            // Play hands the activity's list to the service and starts at the list's current
            // index, 0 when there is no list; without a bound service the click does nothing.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                msg = new Intent(audioService.playAction(), null, this, audioService.getClass());
                int i = (playlist != null) ? playlist.getCurrentIndex() : 0;
                msg.putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", i);
                msg.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
                startService(msg);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                msg = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(msg);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                msg = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(msg);
            }

        } else if (id == R.id.prev) {

            // Previous and next go to the service only while it plays this list; otherwise only
            // the list's own position moves and the rows redraw, with no playback.
            if (isCurrentPlaylist()) {
                msg = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                startService(msg);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylist()) {
                msg = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(msg);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            // The shuffle button toggles between the two modes and confirms with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wires the views, restores saved dialog and menu state, reads autoplay from the intent, then
     * obtains the playlist. It asks the manager when tracks need expanding, builds the list at
     * once from resources otherwise, and waits when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio522322_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {

            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);

            View controls = musicControls.inflate();

            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The layout must provide R.id.recycler; later code uses recyclerView without null checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNameHelper.getNameId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a fetch was under way; it is resumed when the playlist
            // arrives and forces a fresh load.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The menu flags are restored so the refresh item and its spinner survive recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will supply the list.
        if (!Audio522322_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio522322_track_types,
                    R.array.Audio522322_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored info sheet or fetch passes 0 as the age limit; otherwise 86400000 ms,
                // which is 24 hours.
                long maxAge = gettingTrackInfo || showingTrackInfo ? 0 : 86400000;
                startPlaylistLoad(maxAge);
            } else {

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_ID;
                builder = builder.withResources(this,
                        R.array.Audio522322_track_files,
                        R.array.Audio522322_track_titles,
                        R.array.Audio522322_track_descriptions,
                        R.array.Audio522322_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                // A list without expandable tracks is built at once and shown; autoplay waits in
                // refreshAdapter for the service.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {

            // Only a fresh start recomputes these; after recreation the saved values stand.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio522322_track_types,
                        R.array.Audio522322_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows its progress as soon as the menu exists.
            if (Audio522322_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }

        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this,
                findViewById(R.id.contentAdLayout)
        );

        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Tints the control bar. -1 means derive the text colour from the toolbar theme; any other
     * value is used as given. The inactive tint is a blend of the theme overlay with the active
     * colour, or equals the active colour when no theme is found.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeColors.getThemeRes(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                textColor = ThemeColors.getTextColor(ThemeColors.getThemeOverlay(this, themeRes));
                // With -1 and no toolbar theme, activeColor keeps its previous value.
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeColors.getThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeColors.getBlendColor(ThemeColors.getThemeOverlay(this, themeRes), activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateModeIcons tints them active for
        // enabled modes.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        wasRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        wasRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * themeId, when not -1, is used as the controls' background colour; the swatch then re-tints
     * the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int themeId, int swatch) {

        if (themeId != -1) {
            toolbarColor = themeId;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatch);

    }

    /**
     * Binds the player unless it is bound or a bind is in progress, binds the cache service,
     * registers the three local receivers, then draws the controls. The service connections arrive
     * after this returns, so the controls show the no-service state until playerConnection
     * refreshes them.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0; the connection callback, not this
            // intent, delivers the service object.
            Intent msg = new Intent("com.garsavik.lagupopuler.audio.action.START", null, this, AudioService.class);
            msg.putExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
            bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.garsavik.lagupopuler.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent; onStop unregisters and nulls them, so each
        // start registers them once.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garsavik.lagupopuler.broadcast.STATE_CHANGED");
            filter.addAction("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED");
            filter.addAction("com.garsavik.lagupopuler.broadcast.TRACK_CHANGED");
            filter.addAction("com.garsavik.lagupopuler.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garsavik.lagupopuler.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter(Audio522322.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio522322.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio522322.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio522322.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio522322.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Applies the repeat mode to the service and the list, updates the icon, persists the mode and
     * shows the optional toast; the service gets it even when no list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * After returning from the background, an expandable list follows the manager's saved status:
     * EXPANDED expands again, SAVED loads with the one-day age limit, and any other status sends
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio522322_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 86400000;
                    startPlaylistLoad(maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code is the pending type and is mapped to a ringtone type for the stored row. An
     * empty grantResults, as for an interrupted prompt, counts as a denial, and the pending pair
     * is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, 1);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, 2);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = PERMISSIONS_REQUEST_NONE;
        pendingRequestTrack = -1;
    }

    /**
     * Saves the pending fetch item, lastFailedUrl, the info sheet's contents and scroll position,
     * the menu flags and the title text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live sheet only while it is showing; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and hides
     * the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio522322_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            boolean interrupt = true;
            cacheSyncTask.cancel(interrupt);
            // Clearing the reference lets the next onStart run a new sync.
            cacheSyncTask = null;
        }

        // A bind still in progress is also undone, since bindService was already called with this
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Fills the info sheet from the fields, or starts the right metadata fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View divider;
                // Each section has a heading, a line and a text; the three are shown together only
                // for non-empty text and hidden together otherwise.
                divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {

                if (audioItem.streamInfo.isLive()) {
                    // A live stream is queried over the network unless its URL equals
                    // lastFailedUrl; then an empty result is shown at once, which gives the
                    // title-only sheet.
                    if (isNewUrl(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        ShoutcastInfoTask.ResultListener listener = new Audio522322_ShoutcastInfoListener(this, audioItem);
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ItemResult.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    InfoCallback listener = new Audio522322_TrackInfoListener(this, audioItem);
                    // Assets are read through a file descriptor, other items by URL through
                    // FileMetadataTask.
                    if (audioItem.isAsset()) {
                        // A dialog restored after recreation comes before the playlist: its
                        // arrival starts the fetch.
                        if (playlist == null) {
                            return;
                        }
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {

                            String fileName = audioItem.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                // A folder of "music" and a URL of "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the URL as the asset name.
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws for a missing asset and for one stored compressed; the
                            // catch then clears the fetch and shows just the title and
                            // description.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio522322_ShowTitleAndDescription(this, audioItem));
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // Without a pending item the progress dialog is answered with the unavailable
                // message.
                if (handler != null) {
                    handler.post(new Audio522322_TrackInfoUnavailable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unmatched
     * repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garsavik.lagupopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garsavik.lagupopuler.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's list, reapply the
     * stored modes and rebuild the screen around it; NOT_LOADED falls back to expanding from
     * resources; an expanding error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided against the old list before it is replaced: the service is updated when
                // it holds no list or the same list. A service on an unrelated list is left
                // playing that list.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio522322_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Modes come from prefs, not from the file, so a change made while the list
                    // was loading still applies.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    // A track-info fetch restored while the playlist was loading starts now, in a
                    // new dialog.
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updateModeIcons();
                    // The loaded list is saved back, now carrying the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio522322_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    // A track-info fetch restored while the playlist was loading starts now, in a
                    // new dialog.
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends whether or not the manager returned a list.
                hideRefreshMenu();
                return;
            }
            if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.garsavik.lagupopuler.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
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
     * Follows the player's broadcasts; each is ignored unless the service is playing this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.garsavik.lagupopuler.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garsavik.lagupopuler.extra.STATE");
                intent.getIntExtra("com.garsavik.lagupopuler.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant; a missing or
                // unknown name makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the elapsed
                    // time before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        hideNowPlaying();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and blanks a real title, but leaves the no_track
                    // text in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideNowPlaying();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideNowPlaying();
                        break;
                    // Paused shows the play button and blinks the elapsed time until playing,
                    // stopping or preparing starts again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play-state marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garsavik.lagupopuler.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garsavik.lagupopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text shows no_track. While the player is stopped and a real title
            // is showing, incoming text is replaced by an empty title.
            if ("com.garsavik.lagupopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.garsavik.lagupopuler.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here; ERROR shows its message in the title when one is
            // given.
            if (!"com.garsavik.lagupopuler.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garsavik.lagupopuler.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garsavik.lagupopuler.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
