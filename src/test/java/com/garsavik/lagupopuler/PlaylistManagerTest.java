/*
 * Tests the playlist manager IntentServices by building one, feeding it start intents, idling its
 * worker and then the main looper, and checking the local broadcasts it sent and the static
 * playlist it left. A receiver registered before each test collects every broadcast under both
 * managers' prefixes. reset clears the broadcast manager's singleton and the static playlists so
 * that nothing carries into the next test. Expansions run inside LocalServers because the track
 * arrays name feeds on the local server.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LOAD / EXPAND / SAVE / CANCEL through the real IntentService and its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The saved file's name in the app's files directory, shared by the save and load tests.
     */
    private static final String FILE = "Audio522322_playlist.json";
    /**
     * Prefix of every extra key that the managers read and write.
     */
    private static final String EXTRA = "com.garsavik.lagupopuler.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Start ids rise across all run calls within one test.
     */
    private int startId;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[]{Audio522322_PlaylistManager.getActionPrefix(),
                Audio522319_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Each prefix gets all five broadcast names, e.g. prefix +
                // "broadcast.PLAYLIST_SAVED".
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void reset() {
        // The receiver is registered on this shared instance; clearing it stops an old receiver
        // from outliving its test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The current playlists are static, so they would otherwise outlive the test instance.
        Audio522322_PlaylistManager.setCurrentPlaylist(null);
        Audio522319_PlaylistManager.setCurrentPlaylist(null);
    }

    // Hands the intents to one service instance, as the system does, and waits for its worker.
    private <T extends IntentService> void run(Class<T> manager, Intent... intents) {
        // A single instance takes all the intents, so state set by an earlier intent, such as a
        // CANCEL, is seen by later ones.
        ServiceController<T> controller = Robolectric.buildService(manager).create();
        for (Intent intent : intents) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // The worker runs first so that onHandleIntent finishes for every queued intent. Idling
        // the main looper then delivers the broadcasts it sent.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    private Intent action(String name) {
        return new Intent(Audio522322_PlaylistManager.getActionPrefix() + "action." + name, null, app,
                Audio522322_PlaylistManager.class);
    }

    private String last() {
        String action = received.get(received.size() - 1).getAction();
        // Keeps the text after the last dot, e.g. an action ending in broadcast.PLAYLIST_SAVED
        // gives PLAYLIST_SAVED.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    // The screen's placeholder list, then EXPAND of the 19 arrays (their feed from the local server), saved after.
    private void expandAndSave() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = "Audio522322/playlist_961944_245788_522322";
        builder.ownerClass = "com.garsavik.lagupopuler.Audio522322";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio522322_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids travel as extras, so this manager can expand another list's arrays. With
        // SAVE_AFTER_EXPANDING it writes FILE once expansion ends.
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio522319_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio522319_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio522319_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio522319_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The servers can close as soon as run returns, because run waits for the worker.
        try (LocalServers servers = new LocalServers()) {
            run(Audio522322_PlaylistManager.class, expand);
        }
    }

    @Test
    public void expandPublishesTheListAndSavesIt() throws Exception {
        expandAndSave();
        // Exactly two broadcasts arrive, the expansion one first and the save one last.
        assertEquals(2, received.size());
        assertEquals("PLAYLIST_EXPANDED", received.get(0).getAction().replaceAll(".*\\.", ""));
        assertEquals("PLAYLIST_SAVED", last());
        Playlist expanded = Audio522322_PlaylistManager.getCurrentPlaylist();
        // The expanded list has six items and keeps the owner and repeat mode set on the
        // placeholder.
        assertEquals(6, expanded.size());
        assertEquals("com.garsavik.lagupopuler.Audio522322", expanded.ownerClass);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(PlaylistStatus.SAVED, Audio522322_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void eachManagerHandsTheExpandedListToAPlayThatWaitsForIt() throws Exception {
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        AudioService service = player.get();
        // One placeholder with id "list" goes to all three managers, so each expansion replaces
        // the list the player asked for.
        Playlist placeholder = new Playlist.PlaylistExpander("list", null).build();
        Audio522319_PlaylistManager.setCurrentPlaylist(placeholder);
        Audio522321_PlaylistManager.setLoadedPlaylist(placeholder);
        Audio522322_PlaylistManager.setCurrentPlaylist(placeholder);
        for (Class<? extends IntentService> manager : Arrays.asList(Audio522319_PlaylistManager.class,
                Audio522321_PlaylistManager.class, Audio522322_PlaylistManager.class)) {
            // Clearing the player's list each round means the play request below cannot start; it
            // has to wait for the expansion.
            service.setPlaylist(null);
            service.onStartCommand(new Intent(service.playAction(), null, app, AudioService.class)
                    .putExtra("com.garsavik.lagupopuler.extra.TRACK_INDEX", 5)
                    .putExtra("com.garsavik.lagupopuler.extra.PLAYLIST_ID", "list"), 0, 1);
            // For example, Audio522319_PlaylistManager gives
            // com.garsavik.lagupopuler.Audio522319.PlaylistManager.action.
            String prefix = "com.garsavik.lagupopuler." + manager.getSimpleName().replace('_', '.') + ".action.";
            try (LocalServers servers = new LocalServers()) {
                run(manager, new Intent(prefix + "EXPAND", null, app, manager)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio522319_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio522319_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio522319_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio522319_track_types));
            }
            // The message names the manager under test. Index 5 holds the feed's "Episode 2" only
            // if that manager's expanded list reached the waiting player.
            assertEquals(manager.getSimpleName(), "Episode 2", service.getPlaylist().getItem(5).title);
        }
        player.destroy();
    }

    @Test
    public void freshFileIsLoaded() throws Exception {
        expandAndSave();
        // Clearing the static list makes the loaded playlist come from the file alone.
        Audio522322_PlaylistManager.setCurrentPlaylist(null);
        received.clear();
        run(Audio522322_PlaylistManager.class, action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_LOADED", last());
        Playlist loaded = Audio522322_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio522322/playlist_961944_245788_522322", loaded.folder);
        // Item 0 is stored by its file name, relative to the list's folder.
        assertEquals("tone_a4.ogg", loaded.urlAt(0));
        assertTrue(loaded.getItem(3).streamInfo.isLive());
        // A file loaded within its age limit leaves the status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio522322_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleFileIsNotLoadedUnlessAnyAgeIsAsked() throws Exception {
        expandAndSave();
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moving the timestamp two days back (2 × 86400000 ms) makes the saved file too old for a
        // plain LOAD.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        received.clear();
        run(Audio522322_PlaylistManager.class, action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        // The only broadcast since the clear carries the reason for not loading.
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // The intent from createLoadIntent loads the same old file, so it accepts a file of any
        // age.
        run(Audio522322_PlaylistManager.class, Audio522322_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("PLAYLIST_LOADED", last());
    }

    @Test
    public void missingFileIsNotFound() {
        // With no such file the manager sends exactly one broadcast, with status NOT_FOUND.
        run(Audio522322_PlaylistManager.class, action("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(1, received.size());
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutAListIsAnError() {
        // reset left no current playlist, so there is nothing to write and SAVE reports
        // ERROR_SAVING.
        run(Audio522322_PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR", last());
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeExpandingReportsOnceCancelled() {
        Audio522319_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio522319/list", null).build());
        String prefix = Audio522319_PlaylistManager.getActionPrefix() + "action.";
        // CANCEL is queued ahead of EXPAND on the same instance, so the expansion is cancelled
        // before it starts. The only broadcast carries CANCELLED_EXPANDING, and the stored status
        // agrees.
        run(Audio522319_PlaylistManager.class,
                new Intent(prefix + "CANCEL", null, app, Audio522319_PlaylistManager.class),
                new Intent(prefix + "EXPAND", null, app, Audio522319_PlaylistManager.class));
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio522319_PlaylistManager.readStatus(app));
    }
}
