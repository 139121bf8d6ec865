/*
 * Drives AudioService directly: a test builds the service, hands it Playlists built by
 * PlaylistExpander, sends commands through onStartCommand with the service's own action strings
 * and advances the main looper so prepare, completion and error callbacks fire. Every local
 * broadcast is recorded in heard as "ACTION:extra", so the order of state, track, text, position
 * and error events can be asserted as a sequence. setUp registers URL0 to URL2 as 5000 ms media;
 * URL3 is left unregistered, and the first part of the failing-source test plays it and expects a
 * playback error. tearDown resets the broadcast manager so receivers do not pile up across tests.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Track URLs are this string followed by the track's index, URL0 to URL3.
     */
    private static final String URL = "http://localhost:8000/track";
    private static final String BROADCAST = "com.garsavik.lagupopuler.broadcast.";
    private static final String EXTRA = "com.garsavik.lagupopuler.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(BROADCAST.length());
                // Picks the extra that matters for each action; TRACK_CHANGED and ERROR both fall
                // to ERROR_MESSAGE, which is why TRACK_CHANGED is recorded as
                // "TRACK_CHANGED:null".
                String extra = action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
                        : action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)
                        : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                heard.add(action + ":" + extra);
            }
        }, filter);
        // Only three are registered; a list of four has a fourth track with no media.
        for (int i = 0; i < 3; i++) {
            Device.url(URL + i, 5000);
        }
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** A list "id" of remote tracks URL0..URL(n-1), handed to a new service as a screen does. */
    private Playlist give(String id, int n) {
        Playlist playlist = list(id, n);
        // The service is created once per test and reused when a test gives it a second list.
        if (service == null) {
            service = Robolectric.buildService(AudioService.class).create().get();
        }
        service.setPlaylist(playlist);
        return playlist;
    }

    private Playlist list(String id, int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = URL + i;
            types[i] = "remote";
        }
        // The id is passed as both arguments; ownerClass ties the list to the Audio522322 screen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.ownerClass = "com.garsavik.lagupopuler.Audio522322";
        // The same URL array serves as files, titles and third column, so the now-playing text and
        // notification title equal the track URL.
        return expander.setTracks(files, files, files, types).build();
    }

    private void send(String action, int index) {
        // An index of -1 is used where a command targets no particular track.
        Intent msg = new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(msg, 0, 1);
        // Runs only the tasks already due, letting the command's work finish without moving the
        // clock.
        idle(0);
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseResumeStopAndSeek() {
        give("a", 3);
        send(service.playAction(), 1);
        // Playing a track emits exactly these four events in this order: preparing, track changed,
        // the now-playing text (the title, here the URL), then playing.
        assertEquals("[STATE_CHANGED:Preparing, TRACK_CHANGED:null, NOW_PLAYING_TEXT_CHANGED:" + URL + "1, STATE_CHANGED:Playing]",
                heard.toString());
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals(5000, service.getDuration());
        assertEquals(URL + 1, service.getCurrentItem().url);
        assertEquals(URL + 1, shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The notification's content intent marks itself as coming from the notification.
        assertTrue(open.getBooleanExtra("fromNotification", false));

        service.seekTo(2000);
        idle(0);
        assertTrue(heard.contains("POSITION_CHANGED:2000"));
        send(service.pauseAction(), -1);
        assertTrue(service.isPaused());
        // Ten seconds idle while paused must not move the position, so resuming plays on from
        // 2000.
        idle(10000);
        send(service.playAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getPosition());
        send(service.stopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop no track is held and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals("STATE_CHANGED:Stopped", heard.get(heard.size() - 1));
    }

    @Test
    public void playsABundledTrack() throws Exception {
        String folder = "Audio522322/playlist_961944_245788_522322";
        // The asset is registered at 1500 ms, so the duration shows it was played from the bundled
        // file rather than a stream.
        Device.asset(folder, "tone_d5.ogg", 1500);
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander(folder, "22").setTracks(new String[] {"tone_d5.ogg"},
                new String[] {"Tone D5"}, new String[] {""}, new String[] {"asset"}).build());
        send(service.playAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1500, service.getDuration());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheListsModes() {
        Playlist playlist = give("a", 3);
        // With no track index, play starts at the list's first track.
        send(service.playAction(), -1); // the play button of a list with no current track: its first
        send(service.nextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.prevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling 5000 ms, one track's length, lets it complete; with one-track repeat the index
        // stays 0 and playback goes on.
        idle(5000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.playAction(), 2);
        // With repeat-all, completing the last of three tracks, index 2, wraps to index 0.
        idle(5000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.playAction(), 2);
        // With repeat off, completing the last track stops the service.
        idle(5000);
        assertTrue(service.isStopped());

        Playlist shuffled = list("a", 3);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The list is shuffled before the service gets it; across three completions the service
        // must follow the list's own current item each time.
        shuffled.shuffle();
        service.setPlaylist(shuffled);
        send(service.playAction(), 0);
        for (int i = 0; i < 3; i++) {
            idle(5000);
            assertTrue(service.isPlaying());
            assertEquals(shuffled.getCurrentItem().url, service.getCurrentItem().url);
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void failingSourceEndsInErrorAndStopped() {
        give("a", 4);
        // Index 3 has no registered media, so preparing fails and the service reports an error
        // naming the URL and ends stopped.
        send(service.playAction(), 3);
        assertTrue(service.isStopped());
        assertEquals("ERROR:" + app.getString(R.string.audio_service_error_playing, URL + 3), heard.get(heard.size() - 1));
        assertTrue(heard.contains("STATE_CHANGED:Stopped"));

        heard.clear();
        // Now registered, but set to fail 1000 ms into playback; the last two events must be
        // Stopped and then the error.
        Device.url(URL + 3, 5000).scheduleErrorAtOffset(1000, 1, 0);
        send(service.playAction(), 3);
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("[STATE_CHANGED:Stopped, ERROR:" + app.getString(R.string.audio_service_error_playing, URL + 3) + "]",
                heard.subList(heard.size() - 2, heard.size()).toString());
    }

    @Test
    public void playForAnotherListLoadsItThenPlaysTheTrack() {
        give("a", 3);
        // Cleared so the next started service can only be the one the play command starts.
        shadowOf(app).clearStartedServices();
        Intent load = new Intent("LOAD").setClassName(app, "com.garsavik.lagupopuler.Audio522322_PlaylistManager");
        // Asks to play track 2 of list "b" while list "a" is loaded; the service first starts the
        // given load PendingIntent and takes the title at once.
        Intent msg = new Intent(service.playAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "b")
                .putExtra(EXTRA + "TITLE", "Song")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(msg, 0, 1);
        idle(0);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Song", service.getTitle());

        // A list with a different id, "c", is not the one asked for, so the service stays stopped.
        AudioService.onPlaylistLoaded(list("c", 3));
        idle(0);
        assertTrue(service.isStopped());
        // A manager that expands the list (its saved file was missing or stale) hands on the expanded list.
        Playlist loaded = list("b", 3);
        // The expanded "b" list is adopted and played at the requested index 2.
        AudioService.onPlaylistExpanded(loaded);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void playsTheDownloadCachesLocalCopyOnlyWhileItsFileIsThere() throws Exception {
        File copy = File.createTempFile("track", ".ogg");
        // The proxy answers hasCachedFile with true and every other method with the copy's path.
        AudioCacheApi cache = (AudioCacheApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AudioCacheApi.class},
                (proxy, method, args) -> method.getName().equals("hasCachedFile") ? (Object) true : copy.getPath());
        // Binding to AudioCacheService returns the proxy, so the service sees every track as
        // cached at copy.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garsavik.lagupopuler.AudioCacheService"), new ServiceBinder<>(cache));
        // The copy is registered at 3000 ms, so the duration tells a cached play (3000) from a
        // streamed one (5000).
        Device.file(copy.getPath(), 3000);
        give("a", 3);
        // Lets the bind to the cache complete before anything plays.
        idle(0);
        send(service.playAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());

        assertTrue(copy.delete()); // still marked downloaded: the track plays from its URL
        // With the file gone, the same cache answers are not enough: track 1 streams from its URL
        // at 5000 ms.
        send(service.playAction(), 1);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(5000, service.getDuration());
    }
}
