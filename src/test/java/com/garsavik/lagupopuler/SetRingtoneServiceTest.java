/*
 * Drives SetRingtoneService under Robolectric and checks what it leaves behind. setUp registers
 * one local-broadcast receiver that records every RINGTONE_SET or ERROR answer, in arrival order,
 * into answers. Tests either long-press rows of an Audio522321 screen or start the service
 * directly, then call phone.run() so pending work settles before the answers, copied files and
 * RingtoneManager defaults are asserted. tearDown closes the LocalServers and clears
 * LocalBroadcastManager's singleton so no receiver outlives its test.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio522321/playlist_961944_245788_522321";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index i holds the answer to the i-th action only because every action runs the phone to
     * completion before the next one starts.
     */
    private final List<Intent> answers = new ArrayList<>();
    private LocalServers servers;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        servers = new LocalServers();
        phone = new Phone();
        // One filter for both actions, so a failure lands in the same list and shows up at the
        // index where a success was expected.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        servers.close();
        // LocalBroadcastManager keeps a static instance; without clearing it, this test's receiver
        // and its answers list would stay registered and collect the next test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Long-presses the row and picks the context-menu entry with this label. */
    private void pick(Audio522321 screen, int position, int label) {
        // Idling lets the recycler lay out its rows first; before that,
        // findViewHolderForAdapterPosition gives null and the long-click line fails with a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The dialog's ListView has no item views until they are populated, so performItemClick
        // would have nothing to click.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their shown text, so a label missing from this row's menu
            // falls through to the AssertionError below.
            if (list.getAdapter().getItem(i).toString().equals(screen.getString(label))) {
                shadowOf(list).performItemClick(i);
                // Finishing the service's work here keeps answers in the same order as the picks.
                phone.run();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(label) + " on row " + position);
    }

    @Test
    public void eachTypeFromTheContextMenuBecomesTheDefaultSoundFromTheCopiedFile() throws Exception {
        // Mounted storage and both permissions are granted before the screen starts, so the
        // service can write the public folders and the system settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio522321 screen = Robolectric.buildActivity(Audio522321.class).setup().get();
        // Lets the screen's startup work finish so that rows 0 to 2 exist before the first
        // long-press.
        phone.run();
        pick(screen, 0, R.string.audio_context_menu_ringtone);           // bundled tone_c5.ogg
        pick(screen, 1, R.string.audio_context_menu_notification_sound); // bundled tone_g5.ogg
        pick(screen, 2, R.string.audio_context_menu_alarm_sound);        // remote track2.ogg

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Expected bytes are read from paths relative to the working directory, so the test must
        // run from the project root.
        String[] sources = {"src/main/assets/" + FOLDER + "/tone_c5.ogg", "src/main/assets/" + FOLDER + "/tone_g5.ogg",
                "stubs/www/track2.ogg"};
        for (int i = 0; i < types.length; i++) {
            // The answer's message is the assertion text, so an ERROR answer fails showing the
            // service's own explanation.
            assertEquals(answers.get(i).getStringExtra(SetRingtoneService.MESSAGE),
                    SetRingtoneService.RINGTONE_SET, answers.get(i).getAction());
            // The copy keeps the source's file name under the type's public folder, e.g. row 0 is
            // expected at Ringtones/tone_c5.ogg.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), new File(sources[i]).getName());
            assertArrayEquals(Files.readAllBytes(new File(sources[i]).toPath()), Files.readAllBytes(copy.toPath()));
            // Robolectric's MediaStore is a scoped-storage one: the file itself becomes the sound
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void aTrackThatCannotBeFetchedAnswersError() {
        // The item is built by hand because it points to a name the test expects the local web
        // server not to serve.
        AudioItem item = new AudioItem();
        item.title = "Bell";
        item.url = LocalServers.WEB + "missing.mp3";
        item.streamInfo = AudioItem.StreamInfo.REMOTE;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        phone.run();

        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        assertNotNull(answers.get(0).getStringExtra(SetRingtoneService.MESSAGE));
        // A failed fetch must leave the alarm default unset, not just answer ERROR.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
