/*
 * Robolectric tests for the Audio522321 screen, run against real services through Phone and
 * against assets and one remote URL registered with Device. open() builds the activity, lets the
 * Phone run and returns the screen, which every helper then takes as an argument. Helpers idle the
 * main looper before reading views or menus, so posted updates are in place. The track-info tests
 * also seed ShadowMediaMetadataRetriever or hold back AsyncTask bodies. tearDown closes the
 * servers, resets ShadowPausedAsyncTask and clears the LocalBroadcastManager singleton so that
 * none of this carries into the next test.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs of screen Audio522321, through the real services (Phone) and the device's part (Device). */
@RunWith(RobolectricTestRunner.class)
public class Audio522321Test {

    private static final String FOLDER = "Audio522321/playlist_961944_245788_522321";
    /**
     * The remote row's URL, built on LocalServers.WEB. It is the cache key in the download test
     * and appears at the end of that row's share text.
     */
    private static final String REMOTE = LocalServers.WEB + "track2.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServers servers;
    private Phone phone;
    /**
     * Set by open() and by the test that builds the screen without running the Phone. Recreate and
     * restart tests read the current screen back from it.
     */
    private ActivityController<Audio522321> controller;

    @Before
    public void setUp() throws Exception {
        servers = new LocalServers();
        Device.asset(FOLDER, "tone_c5.ogg", 1500);
        Device.asset(FOLDER, "tone_g5.ogg", 1500);
        // The remote URL is registered with Device, as the two bundled assets are.
        Device.url(REMOTE, 1500);
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        servers.close();
        // Undoes the executor override in cancellingTheProgressDialogCancelsTheFetch, so later
        // tests run AsyncTask bodies normally again.
        ShadowPausedAsyncTask.reset();
        // LocalBroadcastManager keeps a static instance. Nulling it stops this test's receivers
        // from reaching the next one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private Audio522321 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio522321.class, intent).setup();
        // The Phone runs before the screen is returned, so callers get a screen whose list has
        // already arrived.
        phone.run();
        return controller.get();
    }

    private AudioService player() {
        return phone.service(AudioService.class);
    }

    private View row(Audio522321 screen, int position) {
        // Idles the main looper so that adapter changes and layout posted by the screen are done.
        // Otherwise the view holder can be null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(Audio522321 screen, int id) {
        screen.findViewById(id).performClick();
        phone.run();
    }

    private void menu(Audio522321 screen, int id) {
        // Sends the click through the activity's menu handling, not through the toolbar's Menu
        // object.
        shadowOf(screen).clickMenuItem(id);
        phone.run();
    }

    /** Long-presses the row and picks the context-menu entry with this label; null when it is not offered. */
    private String pick(Audio522321 screen, int position, int label) {
        // Fails the test unless the long press opened a context menu.
        assertTrue(row(screen, position).performLongClick());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).populateItems();
        List<String> labels = new ArrayList<>();
        // Every offered label is collected so the caller can check what was or was not offered.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).toString());
        }
        // Exact text match against the screen's string resource. A label that is not offered gives
        // -1.
        int index = labels.indexOf(screen.getString(label));
        if (index < 0) {
            // An unused menu is dismissed and null is returned, so callers can assert that an
            // entry is absent.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            return null;
        }
        shadowOf(list).performItemClick(index);
        phone.run();
        // Returns the offered labels as one string, for example for use as an assertion message or
        // to check for a word such as "Download".
        return labels.toString();
    }

    private Menu toolbarMenu(Audio522321 screen) {
        // Invalidating and then idling rebuilds and re-prepares the toolbar menu, so check marks
        // reflect the current modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Object parent, int id) {
        // A View is searched under itself. Any other argument is cast to the screen, so other
        // types throw ClassCastException.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Audio522321) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    @Test
    public void opensWithItsExpandedList() {
        Audio522321 screen = open(null);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(6, recycler.getAdapter().getItemCount()); // 2 bundled, 1 remote, 1 live, 2 feed episodes
        assertEquals("Live Radio", ((AudioListAdapter) recycler.getAdapter()).getItem(3).title);
        assertEquals("Episode 2", ((AudioListAdapter) recycler.getAdapter()).getItem(5).title);
        // Row 1 shows the second bundled tone.
        assertEquals("Tone G5", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void nextBeforeTheListArrivesSaysThereIsNone() {
        // The Phone never runs here, so the list has not arrived when next is pressed and the
        // error_no_playlist toast appears.
        controller = Robolectric.buildActivity(Audio522321.class).setup();
        controller.get().findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapPlaysTheRowAndTheButtonsAndMenuDriveThePlayer() {
        Audio522321 screen = open(null);
        row(screen, 0).performClick();
        phone.run();
        assertTrue(player().isPlaying());
        assertEquals("Tone C5", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(screen, 0).isActivated());
        assertEquals("Playing", row(screen, 0).findViewById(R.id.row_state).getContentDescription());

        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", row(screen, 0).findViewById(R.id.row_state).getContentDescription());
        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is invoked as a user drag to 1000, after which the clock reads "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        phone.run();
        assertTrue(player().getPosition() >= 1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        click(screen, R.id.next);
        assertEquals("Tone G5", player().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Tone C5", player().getCurrentItem().title);
        assertTrue(player().isPlaying());

        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.stop);
        assertTrue(player().isStopped());
        // After stop the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void recreationKeepsTitleAndControls() {
        // Row 1 is started, then the screen is recreated. Title, pause button and row mark must
        // come back.
        row(open(null), 1).performClick();
        phone.run();
        controller.recreate();
        phone.run();
        Audio522321 screen = controller.get();
        assertEquals("Tone G5", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(screen, 1).isActivated());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossRestarts() {
        Audio522321 screen = open(null);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        // The toast texts are compared as literal English, so they depend on the default-locale
        // strings.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // A second repeat tap moves on from the current song to all tracks.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);

        // Destroying and reopening shows that both modes were stored and are restored into the
        // menu's check marks.
        controller.pause().stop().destroy();
        phone.run();
        screen = open(null);
        Menu menu = toolbarMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        menu(screen, R.id.shuffle_mode_off);
        menu(screen, R.id.repeat_mode_single);
        menu = toolbarMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The single-repeat menu entry maps to ONE_TRACK in the service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    /**
     * A Playlist that counts shuffle() calls and still delegates, so the order really changes.
     */
    static class CountingPlaylist extends Playlist {
        int shuffles;

        @Override
        public void shuffle() {
            shuffles++;
            super.shuffle();
        }
    }

    @Test
    public void shuffleOnShufflesEachListOnce() {
        Audio522321 screen = open(null);
        CountingPlaylist other = new CountingPlaylist();
        // The service plays a list object that the screen does not hold. Turning shuffle on must
        // shuffle that list exactly once.
        player().setPlaylist(other); // the service plays a list that is not ours
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(1, other.shuffles);

        CountingPlaylist shared = new CountingPlaylist();
        // Replaces the screen's private field named playlist. setField fails if the screen has no
        // field by that name.
        ReflectionHelpers.setField(screen, "playlist", shared);
        player().setPlaylist(shared); // the service plays our very list
        // Now the screen and the service share one list, and it must still be shuffled once, not
        // once for each holder.
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(1, shared.shuffles);
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        Audio522321 screen = open(null);
        row(screen, 0).performClick();
        phone.run();

        menu(screen, R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Listening to" followed by the current title.
        assertEquals("Listening to Tone C5", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(pick(screen, 2, R.string.audio_context_menu_share));
        // The remote row's share text adds its URL after the title.
        assertEquals("Listening to Remote Track 2 " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() {
        Audio522321 screen = open(null);
        // The MenuItem is taken before the click, so the same item's action view can be watched as
        // it expands and collapses.
        MenuItem refresh = toolbarMenu(screen).findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        phone.run();
        // The spinner collapses once the fetch finishes, and the list is back to its six rows.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void autoPlayTrackPlaysThatRowOnceTheListArrives() {
        // Index 1 is played only after the list arrives, which open() waits for through
        // phone.run().
        open(new Intent(app, Audio522321.class).putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals("Tone G5", player().getCurrentItem().title);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsAndSurvivesRecreation() throws Exception {
        // Metadata is registered against the asset's exact descriptor, offset and length. A
        // retriever opened on this asset then reports artist and year, and reports no album.
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/tone_c5.ogg")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ari");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        Audio522321 screen = open(null);
        assertNotNull(pick(screen, 0, R.string.audio_context_menu_track_info));
        // Waits for the screen's own showingTrackInfo flag, which the recreated screen must also
        // keep.
        assertTrue(phone.runUntil(() -> controller.get().showingTrackInfo, 10000));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone C5", text(info, R.id.title_text));
        assertEquals("Ari", text(info, R.id.artist_text));
        // No album was registered, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        controller.recreate();
        phone.run();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        // The restored dialog still carries the year tag, so the info came back with the
        // recreation.
        assertEquals("2019", text(restored.getWindow().getDecorView(), R.id.year_text));
        assertTrue(controller.get().showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask bodies are collected instead of run, so the fetch stays pending while the
        // progress dialog is up.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Audio522321 screen = open(null);

        assertNotNull(pick(screen, 0, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        MetadataTask task = screen.trackInfoTask;
        // For a bundled row the screen's fetch is an AssetInfoTask.
        assertTrue(task instanceof AssetInfoTask);
        // Cancelling the progress dialog must cancel the task and clear the screen's reference to
        // it.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);

        // The held bodies run only after the cancel. Their late result must not set
        // showingTrackInfo.
        for (Runnable body : held) {
            body.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aRowBecomesTheAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only storage permission is granted here, and the asset copy still becomes the alarm
        // sound.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio522321 screen = open(null);

        assertNotNull(pick(screen, 1, R.string.audio_context_menu_alarm_sound));
        // An extra run lets any work after the copy finish before the default alarm URI is read.
        phone.run();
        // The copy keeps row 1's asset file name inside the public alarms folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_g5.ogg");
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Row 3 is the live stream, so only the unable_to_set_live_stream toast appears.
        assertNotNull(pick(screen, 3, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStats() throws Exception {
        // The radio has to exist before open(), so the live row's info can query it.
        servers.withRadio("Test FM");
        Audio522321 screen = open(null);
        assertNotNull(pick(screen, 3, R.string.audio_context_menu_track_info));
        assertTrue(phone.runUntil(() -> controller.get().showingTrackInfo, 10000));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        // Besides the bitrate, the server stats text includes a listeners line.
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners"));
        assertTrue(text(info, R.id.title_text).endsWith("Test FM"));
    }

    @Test
    public void downloadAndDeleteFromARowsContextMenu() {
        Audio522321 screen = open(null);
        AudioCacheService cache = phone.service(AudioCacheService.class);
        assertNull(pick(screen, 0, R.string.audio_context_menu_cache_download)); // a bundled track: no cache jobs

        // Only the remote row offers download. The wait ends once the cache reports a file for the
        // URL.
        assertNotNull(pick(screen, 2, R.string.audio_context_menu_cache_download));
        assertTrue(phone.runUntil(() -> cache.hasCachedFile(REMOTE), 10000));
        // The path the cache gives for the URL must point to a real file.
        assertTrue(new File(cache.getCachedPath(REMOTE)).exists());

        assertNotNull(pick(screen, 2, R.string.audio_context_menu_cache_delete));
        // Deleting from the same row's menu must end with no cached file for the URL.
        assertTrue(phone.runUntil(() -> !cache.hasCachedFile(REMOTE), 10000));
    }

    @Test
    public void theCurrentTracksRowOffersThePlayerJobs() {
        Audio522321 screen = open(null);
        // Row 1 becomes the current track, and its context menu then offers player jobs.
        row(screen, 1).performClick();
        phone.run();

        // The offered labels are passed as the assertion message, so a failure shows what the menu
        // held.
        String labels = pick(screen, 1, R.string.audio_context_menu_cache_pause);
        assertTrue(labels, player().isPaused());
        // The current track's menu does not offer downloading.
        assertFalse(labels, labels.contains("Download"));
        // Select-and-play from the paused row resumes playback.
        assertNotNull(pick(screen, 1, R.string.audio_context_menu_cache_select_play));
        assertTrue(player().isPlaying());
        assertNull(pick(screen, 0, R.string.audio_context_menu_cache_stop)); // not the current track
        // Stop is offered on the current row only, and it stops the player.
        assertNotNull(pick(screen, 1, R.string.audio_context_menu_cache_stop));
        assertTrue(player().isStopped());
    }
}
