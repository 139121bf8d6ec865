/*
 * Receives commands as start intents, keeps one MediaPlayer at a time for the held Playlist's
 * current track, and reports every change as a local broadcast that the screens listen to. A PLAY
 * can take one of three paths. It can resume the prepared track. It can start a new one through
 * playTrack. For a list the service does not hold, it parks the request in the pending fields,
 * fires the list's load intent, and finishes in playLoaded once a manager calls the static
 * onPlaylistLoaded hook. playTrack releases the old player, picks a data source (cached copy,
 * bundled asset or URL) and prepares asynchronously; onPrepared starts playback and the
 * notification, onCompletion advances through the list, and every error path ends in fail. Player,
 * list and pending fields are only touched on the main thread; the static hooks post onto it.
 */
package com.garsavik.lagupopuler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Player service: plays the playlist a screen hands it with android.media.MediaPlayer, tells the
 * screens through local broadcasts, and stays in the foreground with a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Mirrored into the held playlist's playerState and sent by name in STATE_CHANGED, so
     * receivers compare against these constant names.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Only creates or keeps the service alive; onStartCommand ignores it exactly like a null
     * intent.
     */
    private static final String ACTION_START = "com.garsavik.lagupopuler.audio.action.START";
    /**
     * Prefix of every extra key read or written here, e.g. EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.garsavik.lagupopuler.extra.";
    private static final String BROADCAST = "com.garsavik.lagupopuler.broadcast.";
    private static final String CHANNEL_ID = "audio_service";
    /**
     * A single id, so each startForeground replaces the notification shown before instead of
     * adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static hooks. */
    private static AudioService instance;

    /** Index to start from on the next PLAY; the screens reset it to 0. */
    public int startIndex;

    /**
     * Main-thread handler: onPlaylistLoaded may be called from a manager's worker thread, while
     * playLoaded must run where the player and the pending fields are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null between release() and the next playTrack; a new MediaPlayer is made for every track,
     * never reused.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String title;
    /**
     * Set only in onPrepared and cleared by release(); getPosition, getDuration, seekTo and the
     * resume path in play check it because the player must not be queried or started before it is
     * prepared.
     */
    private boolean prepared;
    /**
     * Starts as item.isRemote() and is cleared when a cached copy is played instead; the flag
     * itself survives stop(), which isStreaming compensates for.
     */
    private boolean streaming;
    /**
     * Copied from each command's PLAYER_TYPE extra (the previous value stays when it is absent)
     * and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    // A PLAY for a list the service does not hold waits here for its manager's load.
    private boolean autoStart;
    /**
     * Id of the list the waiting PLAY needs; playLoaded ignores loads of any other id.
     */
    private String pendingPlaylistId;
    /**
     * Track index to play in that list once it arrives.
     */
    private int pendingIndex;
    /**
     * Supplied by the screen as PLAYLIST_LOAD_INTENT; when null nothing is sent and the PLAY waits
     * for a load started some other way.
     */
    private PendingIntent pendingLoadIntent;
    // The download cache, bound by name; its local copy is played instead of the URL.
    private AudioCacheApi cache;

    /**
     * Bound in onCreate and unbound in onDestroy; until it connects, cache stays null and
     * playTrack plays remote tracks from their URL.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder yields a cache; any other binder leaves it null, so remote
            // tracks stream.
            cache = binder instanceof ServiceBinder ? (AudioCacheApi) ((ServiceBinder<?>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on remote tracks play from their URL until the cache connects again.
            cache = null;
        }
    };

    /** A playlist manager loaded a list: plays a pending PLAY for it. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local so the posted call uses the same service the null check saw, even
        // if onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (service != null) {
            // Posted rather than called, so playLoaded runs on the main thread whichever thread
            // the manager loads on.
            service.handler.post(() -> service.playLoaded(playlist));
        }
    }

    /** A playlist manager expanded a list: plays a pending PLAY for it. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        // An expanded list is handled exactly like a loaded one: playLoaded checks the id and the
        // waiting PLAY either way.
        onPlaylistLoaded(playlist);
    }

    /**
     * onStartCommand compares the incoming action with these names; an action matching none of
     * them is ignored.
     */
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
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the list; the player keeps playing the track it has, and the current state is
        // copied into the list so a screen reading playlist.playerState sees it at once.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** False drops a PLAY that waits for its list to load. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The track plays from a URL (remote file or live stream), not from the app or the cache. */
    public boolean isStreaming() {
        // The state check is what makes this false after stop(), since the streaming flag keeps
        // its last value.
        return streaming && !isStopped();
    }

    /** A track is prepared: duration and position are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** Milliseconds, -1 when unknown. */
    public int getPosition() {
        // Also -1 while Preparing, because prepared is only set in onPrepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Now-playing title. */
    public String getTitle() {
        return title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // The new position is reported asynchronously by onSeekComplete; a seek before
            // preparation is dropped.
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before binding the cache so the static hooks reach this service as soon as it
        // exists.
        instance = this;
        // BIND_AUTO_CREATE creates the cache service when it is not running; the binding lasts
        // until onDestroy.
        bindService(new Intent("com.garsavik.lagupopuler.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Releases the player and removes the notification before the cache binding goes away.
        release();
        unbindService(cacheConnection);
        // A newer service may already have taken the field; only our own reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the START action does nothing; START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null || ACTION_START.equals(action)) {
            return START_NOT_STICKY;
        }
        // When the extra is absent the previous type is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(playAction())) {
            play(intent);
        } else if (action.equals(pauseAction())) {
            // Only acts while Playing; a PAUSE during Preparing, Paused or Stopped is ignored.
            if (isPlaying()) {
                player.pause();
                // false keeps the notification on screen while the service leaves the foreground.
                stopForeground(false);
                setState(PlayerState.Paused);
            }
        } else if (action.equals(stopAction())) {
            stop();
        } else if (action.equals(prevAction())) {
            // previous() moves the list's cursor (wrapping only under ALL_TRACKS), and the track
            // at the new index is then prepared from scratch.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (action.equals(nextAction())) {
            // MANUAL skips even under ONE_TRACK repeat; at the end of a non-repeating list the
            // cursor stays and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    // PLAY: resumes the prepared track, plays TRACK_INDEX of the held list, or asks the manager
    // of another list (PLAYLIST_ID) to load it and plays it when it arrives.
    private void play(Intent intent) {
        // -1 when the extra is absent.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index < 0) { // the play button of a list with no current track yet
            // startIndex is the public field the screens set before sending PLAY.
            index = startIndex;
        }
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY naming a list other than the held one, or arriving with none held, is parked
        // until that list loads. Example: holding list "a", a PLAY for "b" with TRACK_INDEX 3
        // stores "b" and 3, and index 3 plays only when onPlaylistLoaded delivers a list with id
        // "b".
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            autoStart = true;
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            title = intent.getStringExtra(EXTRA + "TITLE");
            // The title is shown at once, before anything plays, so the screen has text while the
            // list loads.
            broadcastText(title);
            sendLoadIntent();
            return;
        }
        // The same track is already prepared: no reload. A Playing track just keeps playing and
        // only a Paused one is restarted; the cursor is moved to the requested index either way.
        if (prepared && playlist != null && AudioItem.matches(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                player.start();
                // Back in the foreground with a fresh notification, since pausing left the
                // foreground.
                startForeground(NOTIFICATION_ID, buildNotification());
                setState(PlayerState.Playing);
            }
            return;
        }
        // Everything else goes to playTrack, including an index the list does not have, which then
        // fails with the no-track message.
        playTrack(index);
    }

    private void playLoaded(Playlist loaded) {
        // A load is dropped when setAutoStart(false) was called, when no PLAY is waiting, or when
        // it is for another list.
        if (autoStart && loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            // Cleared first so a second load of the same list does not restart playback.
            autoStart = false;
            pendingPlaylistId = null;
            // The loaded list replaces the held one, then the parked index is played in it.
            setPlaylist(loaded);
            playTrack(pendingIndex);
        }
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent == null) {
            return;
        }
        try {
            // Asks the list's manager to load it; the list comes back later through
            // onPlaylistLoaded.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The waiting PLAY is abandoned so a later load of that list does not start playback.
            autoStart = false;
            fail(getString(R.string.audio_service_error_loading));
        }
    }

    private void playTrack(int index) {
        // The current player is released even when the lookup fails, so a bad request still stops
        // the track that was playing.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        release();
        if (item == null) {
            fail(getString(R.string.audio_service_error_no_track));
            return;
        }
        // The cursor moves only when the index names a real item.
        playlist.setCurrentIndex(index);
        currentItem = item;
        title = item.title;
        streaming = item.isRemote();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The stream type has to be set before the player is prepared.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Preparing is broadcast before the data source is set, so a failure below shows as
        // Preparing followed by Stopped and ERROR.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastText(title);
        try {
            // A remote track whose cache entry still has its file on disk plays from that file and
            // counts as not streaming; the existence check covers an entry whose file was removed.
            if (item.isRemote() && cache != null && cache.hasCachedFile(item.url)
                    && new File(cache.getCachedPath(item.url)).exists()) {
                player.setDataSource(cache.getCachedPath(item.url));
                streaming = false;
            } else if (item.isAsset()) {
                // Bundled tracks sit in the assets under the list's folder, e.g. folder "rock" and
                // url "a.mp3" open "rock/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed as soon as setDataSource returns; the player keeps
                // its own reference.
                afd.close();
            } else {
                // Live and uncached remote tracks play straight from their URL.
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (Exception e) {
            // Covers a missing asset and a data source the player rejects; fail releases the
            // half-built player.
            fail(getString(R.string.audio_service_error_playing, title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here getPosition and getDuration report real values instead of -1.
        prepared = true;
        mp.start();
        startForeground(NOTIFICATION_ID, buildNotification());
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK advance returns true without moving, so the same index is prepared again
        // in a new player; at the end of a non-repeating list playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so the player does not also call onCompletion
        // and advance the list.
        fail(getString(R.string.audio_service_error_playing, title));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent msg = new Intent(BROADCAST + "POSITION_CHANGED");
        // The position is read after the seek, so it is where playback actually resumes.
        msg.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
        broadcast(msg);
    }

    private void stop() {
        release();
        // The list and its cursor are kept; only the player and the notification go.
        setState(PlayerState.Stopped);
    }

    // Errors end in Stopped, then the ERROR broadcast (so the screen's title shows the message).
    private void fail(String message) {
        stop();
        Intent msg = new Intent(BROADCAST + "ERROR");
        msg.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(msg);
    }

    private void release() {
        prepared = false;
        // true removes the notification too; since this runs on every track change, the
        // notification is gone while the next track prepares until onPrepared shows it again.
        stopForeground(true);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Every state change passes through here so state, the held list's playerState and the
     * STATE_CHANGED broadcast stay in step.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent msg = new Intent(BROADCAST + "STATE_CHANGED");
        msg.putExtra(EXTRA + "STATE", newState.name());
        msg.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(msg);
    }

    private void broadcastText(String text) {
        Intent msg = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        msg.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(msg);
    }

    private void broadcast(Intent msg) {
        // Receivers' intent filters must list CATEGORY_DEFAULT, since an intent only matches a
        // filter that contains all of its categories.
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    // The track's title; a tap opens the playlist's screen.
    private android.app.Notification buildNotification() {
        // Channels exist from Android O on; creating one that already exists changes nothing, so
        // this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(true);
        // Without an owning screen the notification opens nothing when tapped.
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
            // target and extras with those of the latest build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
