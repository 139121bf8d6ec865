package com.garsavik.lagupopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    private void setAs(AudioItem item, String folder, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        new Phone().run();
    }

    private AudioItem track(String url, AudioItem.StreamInfo streamInfo) {
        AudioItem item = new AudioItem();
        item.title = "Bell";
        item.url = url;
        item.streamInfo = streamInfo;
        return item;
    }

    private AudioItem remote(String path) {
        return track("http://127.0.0.1:" + server.getAddress().getPort() + path, AudioItem.StreamInfo.REMOTE);
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundFromTheCopiedFile() throws Exception {
        String folder = "Audio522319/playlist_961944_245788_522319";
        setAs(track("tone_a4.ogg", AudioItem.StreamInfo.ASSET), folder, RingtoneManager.TYPE_RINGTONE);
        setAs(remote("/tones/bell.mp3"), "", RingtoneManager.TYPE_NOTIFICATION);
        setAs(remote("/tones/bell.mp3"), "", RingtoneManager.TYPE_ALARM);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        File[] copies = {new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a4.ogg"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.mp3")};
        byte[][] contents = {Files.readAllBytes(new File("src/main/assets/" + folder + "/tone_a4.ogg").toPath()), TONE, TONE};
        for (int i = 0; i < types.length; i++) {
            assertEquals(answers.get(i).getStringExtra(SetRingtoneService.MESSAGE),
                    SetRingtoneService.RINGTONE_SET, answers.get(i).getAction());
            assertArrayEquals(contents[i], Files.readAllBytes(copies[i].toPath()));
            // Robolectric's MediaStore is a scoped-storage one: the file itself becomes the sound
            assertEquals(Uri.fromFile(copies[i]), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void aTrackThatCannotBeFetchedAnswersError() {
        setAs(remote("/tones/missing.mp3"), "", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        assertNotNull(answers.get(0).getStringExtra(SetRingtoneService.MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
