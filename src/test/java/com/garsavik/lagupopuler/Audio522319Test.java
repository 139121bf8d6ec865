/*
 * Robolectric tests that drive the Audio522319 screen end to end. setUp starts LocalServers,
 * places two bundled tones with Device.asset and creates a Phone. Each test first calls open(),
 * which sets the shared controller and screen fields that row, click, menu, contextItem and title
 * read. The test then acts on rows, buttons, the toolbar menu or a row's context menu, calls
 * phone.run() or phone.runUntil, and asserts on views, AudioService, AudioCacheService, toasts,
 * started intents and dialogs. tearDown closes the servers and clears the broadcast singleton, so
 * each test starts with fresh state.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Audio522319 screen's jobs through the real services (Phone) and the device's media (Device). */
@RunWith(RobolectricTestRunner.class)
public class Audio522319Test {

    /**
     * Asset folder that setUp fills with the two bundled tones that form the list's first rows.
     */
    private static final String FOLDER = "Audio522319/playlist_961944_245788_522319";
    /**
     * URL of the list's remote row, which is row 2. It is the key for AudioCacheService.getItem
     * and is expected at the end of that row's share text.
     */
    private static final String REMOTE = "http://localhost:8000/track1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServers servers;
    private Phone phone;
    /**
     * Replaced by every open(). The lifecycle tests pause, stop and destroy it and then open a new
     * one.
     */
    private ActivityController<Audio522319> controller;
    private Audio522319 screen;
    /**
     * Set only by download(), so it stays null in tests that never download.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        servers = new LocalServers();
        Device.asset(FOLDER, "tone_a4.ogg", 3000);
        Device.asset(FOLDER, "tone_e5.ogg", 3000);
        // The Phone is created after the assets are in place.
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        servers.close();
        // LocalBroadcastManager keeps a static instance bound to the first context it saw. Nulling
        // it gives the next test a fresh one with none of this test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the screen
        // is read.
        controller = Robolectric.buildActivity(Audio522319.class, intent).setup();
        screen = controller.get();
        // Run after setup so that row(0) can be read right after open().
        phone.run();
    }

    private AudioService service() {
        return phone.service(AudioService.class);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws for off-screen positions. title() covers those.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        phone.run();
    }

    /** The options menu as the toolbar holds it, prepared as when it is shown. */
    private Menu menu() {
        // Every call re-prepares the menu, so a MenuItem fetched before an action needs a fresh
        // menu() to show new check states.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        phone.run();
    }

    /** Long-presses a row and picks the context-menu entry with the given label. */
    private void contextItem(int position, int label) {
        // Fails the test unless a long-click listener consumed the press.
        assertTrue(row(position).performLongClick());
        // The row's context menu is the newest framework AlertDialog. Its ListView holds the
        // entries.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        // Builds the list's item views so that performItemClick can act on them.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the displayed label text, and the first equal entry wins.
            if (list.getItemAtPosition(i).toString().equals(screen.getString(label))) {
                shadowOf(list).performItemClick(i);
                phone.run();
                return;
            }
        }
        // Reached only when no entry carries the label.
        throw new AssertionError("no context-menu entry " + screen.getString(label));
    }

    private String title(int position) {
        // Reads the adapter item instead of the row view, so it also works for rows that are not
        // laid out, such as position 5.
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position).title;
    }

    @Test
    public void opensWithItsList() {
        open(null);
        assertEquals("Tone A4", text(row(0), R.id.row_title));
        assertEquals("Live Radio", text(row(3), R.id.row_title));
        assertEquals("Episode 2", title(5));
        // Before anything plays, the track title shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void theFeedIsExpandedAndSavedByItsManagerReloadedOnReopenAndFetchedAgainOnRefreshKeepingThePlayingRow() throws Exception {
        open(null);
        // The first open stores the expanded feed and marks it SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio522319_PlaylistManager.readStatus(screen));
        File saved = new File(screen.getFilesDir(), "Audio522319_playlist.json");
        controller.pause().stop().destroy();
        phone.run();
        // The saved JSON is edited while the screen is gone. Reading "Saved Episode 2" after
        // reopening proves the list came from this file and not from a new fetch.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace("Episode 2", "Saved Episode 2").getBytes(StandardCharsets.UTF_8));

        open(null);
        assertEquals("Saved Episode 2", title(5));
        // Row 1 is started before the refresh, so the test can check that the refresh keeps it
        // marked.
        row(1).performClick();
        phone.run();
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the fetch is pending and collapses
        // once phone.run() lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        phone.run();
        assertFalse(refresh.isActionViewExpanded());
        // The edited title is gone, so the list was fetched again and not reread from the file.
        assertEquals("Episode 2", title(5));
        assertTrue(row(1).isActivated());
        click(R.id.next);
        // Next from row 1 (Tone E5) lands on row 2, which shows the playing position survived the
        // reload.
        assertEquals("Remote Track 1", service().getCurrentItem().title);
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsAndMenuDriveTheService() {
        open(null);
        row(0).performClick();
        phone.run();
        assertTrue(service().isPlaying());
        assertEquals("Tone A4", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(0).isActivated());
        assertEquals("Playing", row(0).findViewById(R.id.row_state).getContentDescription());
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", row(0).findViewById(R.id.row_state).getContentDescription());
        click(R.id.play);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag to 2000 would. The
        // clock then reads "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        phone.run();
        assertTrue(service().getPosition() >= 2000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        click(R.id.next);
        assertEquals("Tone E5", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A4", service().getCurrentItem().title);
        // Pausing from the playing row's context menu goes to the same service state as the pause
        // button.
        contextItem(0, R.string.audio_context_menu_cache_pause);
        assertTrue(service().isPaused());
        menuItem(R.id.stop);
        assertTrue(service().isStopped());
        // After stop there is no current track, so this menu entry only shows a toast.
        menuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // A single tap on the repeat indicator selects repeating the current song, which is
        // ONE_TRACK.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // The screen is destroyed and reopened. Check marks that still match afterward show that
        // shuffle and repeat were stored and not just held by the old screen.
        controller.pause().stop().destroy();
        open(null);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        menuItem(R.id.shuffle_mode_off);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        open(null);
        row(0).performClick();
        phone.run();
        menuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is the listening_to string with the current title filled in.
        assertEquals(screen.getString(R.string.listening_to, "Tone A4"), sent.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        // Row 2 is the remote track, so its share text carries the title followed by its URL.
        assertEquals(screen.getString(R.string.listening_to, "Remote Track 1 " + REMOTE), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack is a list index: 1 selects the second bundled tone.
        open(new Intent(app, Audio522319.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Tone E5", service().getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTitleAndControls() {
        open(null);
        row(1).performClick();
        phone.run();
        // After recreate the old screen object is stale, so the field is refreshed from the
        // controller.
        controller.recreate();
        screen = controller.get();
        phone.run();
        assertEquals("Tone E5", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void trackInfoOfABundledTrackShowsAndComesBackAfterRecreation() {
        open(null);
        contextItem(0, R.string.audio_context_menu_track_info);
        // The context menu is a framework AlertDialog. Waiting for a support AlertDialog skips it
        // and catches the info dialog once its data is loaded.
        assertTrue(phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 5000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone A4", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A 440 Hz tone, 1.5 s, bundled with the app.", text(info.getWindow().getDecorView(), R.id.description_text));
        // The artist line is hidden when the track gives no artist.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // The info dialog must be shown again by the recreated screen.
        controller.recreate();
        phone.run();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A4", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStats() throws Exception {
        // The radio has to be set up before open(), so the Live Radio row (row 3) can reach it.
        servers.withRadio("Test FM");
        open(null);
        contextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 5000));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The bitrate text uses the metadata_bitrate format with 64.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertTrue(text(info, R.id.title_text).endsWith("Test FM"));
    }

    /** Opens the screen and downloads its remote track (served by LocalServers) from the row's menu. */
    private File download() throws Exception {
        open(null);
        cache = phone.service(AudioCacheService.class);
        contextItem(2, R.string.audio_context_menu_cache_download);
        assertTrue(phone.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.Status.DOWNLOADED, 10000));
        File file = new File(cache.getFilePath(cache.getItem(REMOTE).fileName));
        assertEquals(new File("stubs/www/track1.ogg").length(), file.length());
        return file;
    }

    @Test
    public void downloadThenDeleteFromTheContextMenu() throws Exception {
        File file = download();
        contextItem(2, R.string.audio_context_menu_cache_delete);
        // Both the file and the downloaded flag must go.
        assertTrue(phone.runUntil(() -> !file.exists() && !cache.getItem(REMOTE).downloaded, 5000));
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsUnmarkedOnceANewScreensListArrivesAndIsFetchedAgain() throws Exception {
        File file = download();
        // The file is deleted behind the cache's back.
        assertTrue(file.delete());
        controller.pause().stop().destroy();
        phone.run();
        // Destroying the screen does not update the record; it still claims the file.
        assertTrue(cache.getItem(REMOTE).downloaded);
        open(null);
        // Only the newly opened screen's list clears the stale flag, after which the same row can
        // download again.
        assertTrue(phone.runUntil(() -> !cache.getItem(REMOTE).downloaded, 5000));
        contextItem(2, R.string.audio_context_menu_cache_download);
        assertTrue(phone.runUntil(() -> cache.getItem(REMOTE).downloaded && file.exists(), 10000));
    }

    @Test
    public void setsABundledTrackAsAlarmSound() {
        // Alarm copies need mounted external storage and both permissions. Without the storage
        // permission the screen asks for it, as the next test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        // The copy goes to the public alarms folder and keeps the asset's file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_a4.ogg");
        assertTrue(copy.exists());
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Row 3 is the live stream, which cannot be an alarm, so only a toast appears.
        contextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage permission is withheld, so picking the entry makes the screen request it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        open(null);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        // The test answers the screen's own request code with a denial.
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        phone.run();
        // After a denial, no default alarm sound is set at all.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
