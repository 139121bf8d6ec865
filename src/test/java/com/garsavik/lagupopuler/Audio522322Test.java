/*
 * Drives the Audio522322 screen end to end under Robolectric, acting only through the views,
 * toolbar menu and row context menus a user would reach, then checking the AudioService and
 * AudioCacheService that the screen works with. setUp registers fake media for the bundled tone,
 * both feed episodes and the live stream at port 8001, each 5000 ms long, so durations, seeks and
 * the "0:02" label are predictable. Each action helper runs phone afterwards, so asserts see the
 * settled state. tearDown clears the static broadcast manager and cache registry so no receiver or
 * cache entry outlives its test.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

/** Audio522322 through the real classes; its list holds a podcast feed, served here as the README serves it. */
@RunWith(RobolectricTestRunner.class)
public class Audio522322Test {

    /**
     * Asset folder holding tone_d5.ogg; the bundled-track test opens this same path to key its
     * fake tags.
     */
    private static final String FOLDER = "Audio522322/playlist_961944_245788_522322";
    /**
     * Base URL that episode URLs are built on, so expected share texts and data sources can be
     * written as WEB plus a file name.
     */
    private static final String WEB = LocalServers.WEB;

    private LocalServers servers;
    private Phone phone;
    /**
     * Reassigned by open() and kept so tests can recreate, pause or destroy the same activity.
     */
    private ActivityController<Audio522322> controller;
    /**
     * Must be refreshed from controller.get() after every recreate, or views are looked up in the
     * destroyed instance.
     */
    private Audio522322 screen;

    @Before
    public void setUp() throws Exception {
        // Created before any screen opens, because open() loads the list whose feed and stream
        // come from these servers.
        servers = new LocalServers();
        phone = new Phone();
        Device.asset(FOLDER, "tone_d5.ogg", 5000);
        Device.url(WEB + "episode1.ogg", 5000);
        Device.url(WEB + "episode2.ogg", 5000);
        // The live-stream row's URL; cancellingTheProgressDialogCancelsTheFetch binds a silent
        // socket on this same port.
        Device.url("http://localhost:8001/stream", 5000);
    }

    @After
    public void tearDown() throws Exception {
        // Closed before the statics are reset, so no server outlives its test.
        servers.close();
        // A fresh LocalBroadcastManager per test keeps receivers registered by one test's activity
        // from hearing the next test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clearing the registry gives each test a cache with no entries left by an earlier
        // download.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }


    private Audio522322 open(Intent intent) {
        // setup() takes the activity through create, start and resume; phone.run then lets the
        // list arrive before any row is read.
        controller = Robolectric.buildActivity(Audio522322.class, intent).setup();
        screen = controller.get();
        phone.run();
        return screen;
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates no row views until measured and laid out, so without this
        // findViewByPosition returns null; 1000x2000 leaves room for all four rows.
        recycler.measure(1000, 2000);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    private String title(int row) {
        // Reads the adapter's item rather than the row's text view, so it works the same for any
        // row position.
        return ((AudioListAdapter) rows().getAdapter()).getItem(row).title;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        phone.run();
    }

    private AudioService player() {
        return phone.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's long-press menu, as the adapter builds it. */
    private ContextMenu contextMenu(int row) throws Exception {
        // ContextMenuBuilder is a framework class outside the public API, hence the reflective
        // construction; createContextMenu then asks the row itself to fill it, so only items the
        // adapter adds appear.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        rows().getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        return menu;
    }

    private void choose(int row, int label) throws Exception {
        ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the localised label from resources, so the test follows whatever string
            // the menu shows.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(label))) {
                // onContextItemSelected must return true, i.e. the screen claims the item, or the
                // test fails here.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                phone.run();
                return;
            }
        }
        // A missing label fails loudly instead of letting the test go on as if the item had been
        // chosen.
        throw new AssertionError("no " + screen.getString(label) + " on row " + row);
    }

    /** The toolbar's menu, built and prepared afresh. */
    private Menu optionsMenu() {
        // invalidateOptionsMenu only schedules the rebuild; idling the main looper 50 ms lets it
        // run, so the checked states read next reflect the current modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(Menu menu, int id) {
        // Routes through the activity's onOptionsItemSelected just as a tap on the item would.
        menu.performIdentifierAction(id, 0);
        phone.run();
    }

    @Test
    public void opensWithTheFeedExpandedByItsManager() {
        open(null);

        // Four rows: the bundled tone, the live stream and the feed's two episodes, each as its
        // own row.
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Tone D5", title(0));
        assertEquals("Live Radio", title(1));
        assertEquals("Episode 1", title(2));
        // After opening, the manager reports the expanded list as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio522322_PlaylistManager.readStatus(screen));
        assertNotNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void nextBeforeTheListArrivesSaysThereIsNone() {
        // Built without phone.run, so the list has not arrived yet when next is pressed.
        controller = Robolectric.buildActivity(Audio522322.class).setup();
        controller.get().findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapPlaysTheRowAndTheButtonsAndMenuDriveThePlayer() {
        open(null);
        // Row 2 is Episode 1, the first feed episode.
        rows().getLayoutManager().findViewByPosition(2).performClick();
        phone.run();
        assertTrue(player().isPlaying());
        assertEquals(WEB + "episode1.ogg", player().getCurrentItem().url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        View row = rows().getLayoutManager().findViewByPosition(2);
        assertTrue(row.isActivated());
        // The row's state icon reports "Playing" through its content description, which the pause
        // step below changes to "Paused".
        assertEquals("Playing", row.findViewById(R.id.row_state).getContentDescription());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals("Paused", rows().getLayoutManager().findViewByPosition(2).findViewById(R.id.row_state).getContentDescription());
        click(R.id.play);
        assertTrue(player().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2000 ms of progress
        // becomes a seek, shown as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        phone.run();
        // At least 2000 because playback may have moved on after the seek.
        assertTrue(player().getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        // Next from Episode 1 goes to Episode 2, the following row; prev returns to Episode 1.
        click(R.id.next);
        assertEquals("Episode 2", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Episode 1", player().getCurrentItem().title);
        select(optionsMenu(), R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        select(optionsMenu(), R.id.stop);
        assertTrue(player().isStopped());
        // After stop the play button is shown again in place of pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void recreationKeepsTitleAndControls() {
        open(null);
        rows().getLayoutManager().findViewByPosition(2).performClick();
        phone.run();
        // recreate destroys the activity and builds a new one; the new instance must show the
        // playing track's title, the pause button and the highlighted row again.
        controller.recreate();
        screen = controller.get();
        phone.run();
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(rows().getLayoutManager().findViewByPosition(2).isActivated());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        open(null);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The menu's repeat-all overrides the one-track mode the button set; destroying and
        // reopening then shows whether both modes were kept.
        select(optionsMenu(), R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        open(null);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Turning shuffle off from the menu must flip the checked item after the menu is rebuilt.
        select(menu, R.id.shuffle_mode_off);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        open(null);

        select(optionsMenu(), R.id.share);
        // The toolbar share sends a text naming the app; a row's share names the episode and its
        // URL.
        assertEquals("Listening to Lagu Populer",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 1 " + WEB + "episode1.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() {
        open(null);
        Menu menu = optionsMenu();

        // Calls onOptionsItemSelected without phone.run, so the spinning action view can be seen
        // before the refresh work finishes.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        phone.run();

        // Once phone has run, the spinner collapses and the list holds the same four rows.
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, rows().getAdapter().getItemCount());
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        // AutoPlayTrack is a row index: 3 is the fourth row, Episode 2.
        open(new Intent(RuntimeEnvironment.getApplication(), Audio522322.class).putExtra("AutoPlayTrack", 3));

        assertTrue(player().isPlaying());
        assertEquals("Episode 2", player().getCurrentItem().title);
    }

    /** Returns the labels of a row's menu. */
    private String labels(int row) throws Exception {
        ContextMenu menu = contextMenu(row);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Each label is followed by '|', so contains checks below match whole consecutive
            // labels in order.
            labels.append(menu.getItem(i).getTitle()).append('|');
        }
        return labels.toString();
    }

    @Test
    public void cacheItemsAreOfferedWhereTheyAct() throws Exception {
        open(null);

        assertFalse(labels(1).contains("Download")); // a live stream is not cached
        // The four cache items appear together and in this order on a remote episode.
        assertTrue(labels(2).contains("|Download and play|Download|Cancel download|Delete download|"));
        assertFalse(labels(2).contains("Pause"));
        rows().getLayoutManager().findViewByPosition(2).performClick();
        phone.run();
        // Once the row plays, its menu ends with the playback items, and choosing Pause swaps in
        // Resume.
        assertTrue(labels(2).endsWith("|Pause|Stop|Start over|"));
        choose(2, R.string.audio_context_menu_cache_pause);
        assertTrue(player().isPaused());
        assertTrue(labels(2).contains("|Resume|Stop|"));
    }

    @Test
    public void fetchAndPlayDownloadsARemoteTrackThenPlaysTheCopy() throws Exception {
        // Every source, including the downloaded copy's file path that setUp never registered,
        // reports 5000 ms, so the copy can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0)); // the copy too
        open(null);

        choose(2, R.string.audio_context_menu_cache_fetch);
        // The download finishes and playback starts on its own, so the test polls for up to 10000
        // ms instead of running phone once.
        assertTrue(phone.runUntil(() -> player().isPlaying(), 10000));

        AudioCacheService cache = phone.service(AudioCacheService.class);
        String copy = cache.getCachedPath(WEB + "episode1.ogg");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(WEB + "episode1.ogg").state);
        assertTrue(new File(copy).isFile());
        // Reads the service's private player to prove it was given the cached file's path rather
        // than the episode URL.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player(), "player");
        assertEquals(DataSource.toDataSource(copy), shadowOf(mediaPlayer).getDataSource());
        assertEquals("Episode 1", player().getCurrentItem().title);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStats() throws Exception {
        // The stream server now answers as a station named Test FM; the dialog title puts the row
        // title and station name on separate lines.
        servers.withRadio("Test FM");
        open(null);

        choose(1, R.string.audio_context_menu_track_info);
        // The info dialog appears only after a background fetch, so the test waits for
        // showingTrackInfo.
        assertTrue(phone.runUntil(() -> screen.showingTrackInfo, 10000));

        Dialog dialog = ShadowDialog.getLatestDialog();
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.contains("Stream is online") && stats.contains("Bitrate: 64 kbps"));
        assertEquals("Live Radio\n\nTest FM", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsAndComesBackAfterRecreation() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/tone_d5.ogg");
        // The fake retriever looks tags up by an equal DataSource, so this one is built from the
        // asset's descriptor, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ari");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open(null);

        choose(0, R.string.audio_context_menu_track_info);
        assertTrue(phone.runUntil(() -> screen.showingTrackInfo, 10000));
        assertEquals("Ari", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

        // After recreation the info dialog must be showing again with the same tags and title.
        controller.recreate();
        screen = controller.get();
        phone.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Tone D5", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        ServerSocket silent = new ServerSocket();
        // A socket that is bound but never accepts keeps the stream's info fetch pending, so the
        // progress dialog stays up to be cancelled.
        LocalServers.bind(() -> silent.bind(new InetSocketAddress("127.0.0.1", 8001))); // never answers
        open(null);
        choose(1, R.string.audio_context_menu_track_info);
        MetadataTask task = screen.trackInfoTask;
        assertNotNull(task);

        // Cancelling the progress dialog must cancel the task and clear both trackInfoTask and
        // pendingTrackItem.
        ShadowDialog.getLatestDialog().cancel();
        phone.run();

        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackItem);
        // Closed only at the end so the port stays silent for the whole test.
        silent.close();
    }

    @Test
    public void notificationSoundFromARow() throws Exception {
        // Writing the notification copy needs both permissions and mounted external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null);

        choose(0, R.string.audio_context_menu_notification_sound);

        // The bundled tone is copied under its own file name into the public Notifications folder
        // and made the default notification sound.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_d5.ogg");
        assertTrue(copy.isFile());
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
