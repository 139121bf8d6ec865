package com.garsavik.lagupopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final byte[] TONE = "ID3 a short tone".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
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
    public void tearDown() {
        server.stop(0);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private void setAs(String path, int type) {
        AudioItem item = new AudioItem();
        item.title = "Bell";
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        item.streamInfo = AudioItem.StreamInfo.REMOTE;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundFromTheCopiedFile() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            setAs("/tones/bell.mp3", types[i]);

            assertEquals(answers.get(i).getStringExtra(SetRingtoneService.MESSAGE),
                    SetRingtoneService.RINGTONE_SET, answers.get(i).getAction());
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "bell.mp3");
            assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
            // Robolectric's MediaStore is a scoped-storage one: the file itself becomes the sound
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void aTrackThatCannotBeFetchedAnswersError() {
        setAs("/tones/missing.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        assertNotNull(answers.get(0).getStringExtra(SetRingtoneService.MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
