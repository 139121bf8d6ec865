/*
 * Exercises the track-info jobs: ShoutcastInfoTask against a LiveRadioServer and against a closed
 * port, AssetInfoTask and FileMetadataTask against tags or errors seeded in
 * ShadowMediaMetadataRetriever, and the screens' context-menu path, including not retrying a
 * stream without stats and surviving activity recreation. Task callbacks store into events or
 * info, and finish blocks on the background work, then idles the main looper so the callbacks have
 * run before anything is asserted. tearDown closes any radio server and clears
 * LocalBroadcastManager's singleton.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garsavik.lagupopuler.stubs.LiveRadioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set only by the test that needs a live server; tearDown closes it when it is non-null.
     */
    private LiveRadioServer radio;
    /**
     * Holds ItemResult objects and "code url" strings for errors, in the order the listener got
     * them.
     */
    private final List<Object> events = new ArrayList<>();
    private TrackInfo info;

    @After
    public void tearDown() throws Exception {
        if (radio != null) {
            radio.close();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the task to its end and delivers its answer on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout turns a hung task into a TimeoutException; idling afterwards runs the result
        // callbacks posted to the main looper.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetchStats(String url) throws Exception {
        finish(new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
            @Override
            public void resultReceivedEvent(ItemResult result) {
                events.add(result);
            }

            @Override
            public void errorReceivedEvent(String url, int errorCode) {
                events.add(errorCode + " " + url);
            }
        }).execute(url));
    }

    private static Socket listen(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // A raw HTTP/1.0 request; the server raises its counters before sending anything, so once
        // the one-byte read returns this socket is counted, and closing it ends that listener.
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
        socket.getInputStream().read(); // counted once it sends
        return socket;
    }

    @Test
    public void liveStreamStatsComeFromTheServersCounters() throws Exception {
        radio = new LiveRadioServer(0, "Test FM, live");
        Socket first = listen(radio.getPort());
        // The second listener stays connected until radio.close() in tearDown.
        listen(radio.getPort());
        first.close();
        // The server only notices the closed socket when its next write fails, so this polls for
        // up to 100 times 50 ms, 5 s in all, until the count drops from 2 to 1.
        for (int i = 0; i < 100 && radio.getCurrentListeners() > 1; i++) {
            Thread.sleep(50);
        }

        fetchStats(radio.getStreamUrl());

        // One result and no error: current 1 and peak 2 from the two connections above, and a
        // bitrate of 64 from the server's BITRATE.
        assertEquals(1, events.size());
        ItemResult result = (ItemResult) events.get(0);
        assertEquals(1, result.online);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.uniqueListeners); // both from 127.0.0.1
        assertEquals(2, result.peakListeners);
        assertEquals(LiveRadioServer.MAX_LISTENERS, result.maxListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Test FM, live", result.getStreamTitle());
    }

    @Test
    public void noServerIsReportedThenTheEmptyResult() throws Exception {
        // Binding port 0 reserves a free port; closing it at once leaves nothing listening there,
        // so the task's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        String noServer = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();

        fetchStats(noServer);

        assertEquals(2, events.size());
        // The task reports error -3 first and then hands over the shared empty result; assertSame
        // requires the very instance ItemResult.empty() returns.
        assertEquals("-3 " + noServer, events.get(0));
        assertSame(ItemResult.empty(), events.get(1));
    }

    @Test
    public void aLiveStreamWithoutStatsIsRememberedAndNotAskedAgain() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path, the stats page included, gets a 404, so the stream's host has no stats to
        // give.
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        plain.start();
        String noStats = "http://127.0.0.1:" + plain.getAddress().getPort() + "/live";
        Phone phone = new Phone();
        Audio522322 screen;
        RoboMenuItem trackInfo = new RoboMenuItem(1); // the live row
        trackInfo.setGroupId(6);
        try (LocalServers servers = new LocalServers()) { // its feed
            screen = Robolectric.buildActivity(Audio522322.class).setup().get();
            phone.run();
            ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(1).url = noStats;
            screen.onContextItemSelected(trackInfo);
            // runUntil gives true only if the info dialog opened although the stats request
            // failed.
            assertTrue(phone.runUntil(() -> screen.showingTrackInfo, 10000));
        } finally {
            // The server is stopped before the second request, so only a request that is never
            // made can let the dialog open again.
            plain.stop(0);
        }
        assertEquals(noStats, screen.lastFailedUrl);

        // Removing dialog 2 and clearing the flag puts the screen back as if the first dialog had
        // been closed.
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
        screen.onContextItemSelected(trackInfo);
        // A null trackInfoTask shows the url stored in lastFailedUrl was not fetched a second
        // time.
        assertNull(screen.trackInfoTask); // not asked again: the dialog opens at once
        // The flag turns true only after the main looper runs, with no task in between.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aBundledTracksInfoStillComingWhenTheScreenIsRecreatedShowsOnceTheListIsBack() throws Exception {
        Phone phone = new Phone();
        RoboMenuItem trackInfo = new RoboMenuItem(0); // the first row, a bundled tone
        trackInfo.setGroupId(6);
        try (LocalServers servers = new LocalServers()) { // the lists' feed
            // The same scenario runs for all three screens, each from a fresh activity.
            for (Class<? extends Activity> screenClass : Arrays.asList(Audio522319.class, Audio522321.class, Audio522322.class)) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
                phone.run();
                controller.get().onContextItemSelected(trackInfo);
                // Recreation happens while the info task for row 0 may still be running, so its
                // answer must reach the new activity.
                controller.recreate();
                Activity screen = controller.get();
                screen.showDialog(3); // the framework shows the restored progress dialog again at once
                // The screen's class name is the failure message, telling which of the three
                // broke.
                assertTrue(screenClass.getSimpleName(), phone.runUntil(
                        () -> ReflectionHelpers.<Boolean>getField(screen, "showingTrackInfo"), 10000));
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void tagsOfAnAssetReachTheCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio522319/playlist_961944_245788_522319/tone_a4.ogg");
        // The DataSource is built from the same descriptor, offset and length the task will use,
        // so the seeded tags match the asset; a different offset or length gives none of them.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ari");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        finish(new AssetInfoTask(new InfoCallback() {
            @Override
            public void trackInfoReady(TrackInfo trackInfo) {
                info = trackInfo;
            }
        }).execute(afd));

        assertEquals("Ari", info.artist);
        assertEquals("Lagu", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void unreadableFileGivesNoTrackInfo() throws Exception {
        // No server runs at this url; the seeded exception is raised for this data source instead.
        String url = "http://127.0.0.1:8000/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("bad file"));
        // info starts non-null, so the final null proves the callback ran and passed null, not
        // that it was never called.
        info = new TrackInfo();

        finish(new FileMetadataTask(new InfoCallback() {
            @Override
            public void trackInfoReady(TrackInfo trackInfo) {
                info = trackInfo;
            }
        }).execute(url));

        assertNull(info);
    }
}
