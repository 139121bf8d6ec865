/*
 * Exercises AudioCacheService and its FileDownloader worker against a real HttpServer on a free
 * loopback port. The handler serves an HTML page for .html paths, 100000 bytes for .mp3 paths (the
 * first 20000 and then the rest, holding a "slow" path in between until release counts down or ten
 * seconds pass), and 404 for anything else, noting each request's Accept header. setUp collects
 * every cache broadcast into broadcasts, which broadcast(name) searches while tests poll with
 * phone.runUntil. tearDown frees any held response, stops the server and resets the statics and
 * CacheSettings.enabled so nothing leaks between tests.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache through the real AudioCacheService and its workers, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every extra key the cache service puts on its intents and broadcasts.
     */
    private static final String EXTRA = "com.garsavik.lagupopuler.extra.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * Only the length matters: downloaded files must come out at exactly 100000 bytes.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds a slow.mp3 response after its first 20000 bytes until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Overwritten by each request, so it holds the Accept header of the latest one.
     */
    private String acceptHeader;
    private HttpServer server;
    private String base;
    private Phone phone;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            if (path.endsWith(".html")) {
                byte[] page = "<html>not audio</html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares the full length up front, so the client sees a partial body while a
                // slow response is held.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 20000);
                out.flush();
                // Only slow paths wait; any other .mp3 is sent straight through.
                if (path.contains("slow")) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // send the rest
                    }
                }
                out.write(AUDIO, 20000, AUDIO.length - 20000);
            } else {
                // A length of -1 sends the 404 with no body, which download errors are tested
                // against.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Intents carrying the default category still match; a filter lacking any category an
        // intent carries rejects it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction("com.garsavik.lagupopuler.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        phone = new Phone();
        cache = phone.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Counted down before stopping the server so a handler still waiting in the slow branch
        // can return.
        release.countDown();
        server.stop(0);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Restored because one test turns caching off.
        CacheSettings.enabled = true;
    }

    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            // Returns the first broadcast of that name in the order received, or null if none
            // came.
            if (intent.getAction().endsWith(".broadcast." + name)) return intent;
        }
        return null;
    }

    private boolean foreground(AudioCacheService service) {
        // Foreground means a notification was posted and not stopped since.
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    private File cachedFile(String url) throws Exception {
        // Stores the computed temp path and marks the URL downloaded, then writes AUDIO there,
        // giving a cached entry with no HTTP at all.
        cache.cacheMap.setTempPath(url, cache.cacheMap.getTempPath(url));
        cache.cacheMap.setDownloaded(url, true);
        File file = new File(cache.getCachedPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void downloadAndPlay() throws Exception {
        // Names the file the cache is saved to; phone.run lets that take effect before
        // downloading.
        cache.setCurrentFile(CACHE);
        phone.run();
        String url = base + "song.mp3";
        // Sent when the download completes; found below among the app's broadcast intents.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);

        // True means the download was accepted.
        assertTrue(cache.download(url, false, true, play));
        assertTrue(phone.runUntil(() -> broadcast("DOWNLOADED") != null, 10000));

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.hasCachedFile(url));
        File file = new File(cache.getFilePath(cache.getItem(url).fileName));
        assertEquals(cache.getCachedPath(url), file.getAbsolutePath());
        assertEquals(AUDIO.length, file.length());
        // The download asked the server for audio only.
        assertEquals("audio/*", acceptHeader);
        assertEquals(url, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        assertFalse(foreground(cache));
        // the finished download saved the shared cache file
        assertTrue(phone.runUntil(() -> app.getFileStreamPath(CACHE).exists(), 5000));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String url = base + "slow.mp3";
        // Queuing starts a FileDownloader; the test builds that service itself from the started
        // intent so the later cancel reaches the same instance.
        assertTrue(cache.queueDownload(url));
        // the download runs on the downloader's worker while the cancel is delivered to the same instance
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, start).create();
        downloader.startCommand(0, 1);
        // Waits until the worker is mid-download, which the slow response guarantees lasts until
        // release.
        assertTrue(phone.runUntil(() -> cache.getItem(url).state == CacheItem.Status.DOWNLOADING, 10000));

        cache.cancelDownload(url);
        // Delivers the cancel intent to the running downloader as its second start.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releases the rest of the body only after the cancel, so the worker sees it while still
        // downloading.
        release.countDown();

        assertTrue(phone.runUntil(() -> cache.getItem(url).state == CacheItem.Status.CANCELLED, 10000));
        assertFalse(new File(cache.getCachedPath(url)).exists());
        // Neither the finished file nor its .part file may be left behind.
        assertFalse(new File(cache.getCachedPath(url) + ".part").exists());
        assertFalse(cache.hasCachedFile(url));
        assertFalse(foreground(cache));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "song.mp3";
        File file = cachedFile(url);

        // Sent as a DELETE action through startService, as a caller outside the service would.
        app.startService(new Intent("com.garsavik.lagupopuler.AudioCache.action.DELETE")
                .setClass(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        assertTrue(phone.runUntil(() -> broadcast("DELETED") != null, 5000));

        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(url));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).state);
        // The DELETED broadcast reports the removed file's path in TO_PATH, and the entry returns
        // to READY.
        assertEquals(file.getAbsolutePath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cacheFileIsLoadedBackByANewService() throws Exception {
        String url = base + "song.mp3";
        cache.setCurrentFile(CACHE);
        phone.run();
        File file = cachedFile(url);
        // A paused state and progress of 4200 are saved so the reload can show they survive.
        cache.setStatus(url, CacheItem.Status.PAUSED);
        cache.setProgress(url, 4200);
        app.startService(new Intent("com.garsavik.lagupopuler.AudioCache.action.SAVE_CACHE")
                .setClass(app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", CACHE));
        assertTrue(phone.runUntil(() -> broadcast("SAVED") != null, 5000));

        // a new process: the old service is gone and nothing is registered
        cache.onDestroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        phone = new Phone();
        AudioCacheService cache2 = phone.service(AudioCacheService.class);
        // Nothing is known until the saved file is loaded.
        assertFalse(cache2.isInCache(url));
        cache2.setCurrentFile(CACHE);
        assertTrue(phone.runUntil(() -> broadcast("LOADED") != null, 5000));

        CacheItem item = cache2.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.PAUSED, item.state);
        assertEquals(4200, item.progress);
        assertEquals(file.getAbsolutePath(), cache2.getCachedPath(url));
        assertEquals(file.getAbsolutePath(), cache2.getFilePath(item.fileName));
    }

    @Test
    public void oldScreenCacheIsMergedAndDeleted() throws Exception {
        String oldUrl = base + "old.mp3";
        String oldFile = "Audio522322_cache.dat";
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(oldFile))) {
            // A per-screen cache file in the same JSON form, keyed by URL, naming old.mp3 as
            // already downloaded.
            out.write(("{\"" + oldUrl + "\":{\"downloaded\":true,\"fileName\":\"old.mp3\",\"state\":\"DOWNLOADED\",\"progress\":0}}")
                    .getBytes("UTF-8"));
        }
        cache.setCurrentFile(CACHE);
        cache.setStatus(base + "new.mp3", CacheItem.Status.QUEUED);
        cache.mergeCache(oldFile);
        // Merging is done off the caller and ends by deleting the old file, so the test polls for
        // its removal.
        assertTrue(phone.runUntil(() -> !app.getFileStreamPath(oldFile).exists(), 5000));

        assertTrue(cache.hasCachedFile(oldUrl));
        assertEquals(cache.getFilePath("old.mp3"), cache.getCachedPath(oldUrl));
        // The merge adds old entries without dropping the one already queued in the current cache.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(base + "new.mp3").state);
        assertEquals(oldFile, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // a merged file is not asked for again
        cache.mergeCache(oldFile);
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void notFoundAndHtmlEndInError() throws Exception {
        // Ends in .txt, so the handler answers 404; page.html answers with an HTML content type
        // instead of audio.
        String missing = base + "missing.mp3.txt";
        String page = base + "page.html";
        cache.download(missing, false, false, null);
        cache.download(page, false, false, null);
        assertTrue(phone.runUntil(() -> cache.getItem(missing).state == CacheItem.Status.ERROR
                && cache.getItem(page).state == CacheItem.Status.ERROR, 10000));

        assertFalse(cache.hasCachedFile(missing));
        assertFalse(new File(cache.getCachedPath(page)).exists());
        assertNotNull(broadcast("ERROR"));
        assertFalse(foreground(cache));
    }

    @Test
    public void downloadThatStartsNothingLeavesNoForeground() throws Exception {
        String url = base + "song.mp3";
        cachedFile(url);
        // An already cached URL returns true but starts nothing, so no foreground notification
        // appears.
        assertTrue(cache.download(url, false, false, null));
        assertFalse(foreground(cache));

        CacheSettings.enabled = false;
        // With caching disabled the request is refused outright: no count, no service and no
        // foreground.
        assertFalse(cache.download(base + "other.mp3", false, false, null));
        assertFalse(foreground(cache));
        assertEquals(0, (int) ReflectionHelpers.getField(cache, "activeDownloads"));
        assertEquals(null, shadowOf(app).peekNextStartedService());
        phone.run();
        // ALREADY_IN_CACHE arrives only after phone runs, for the first, already cached request.
        assertNotNull(broadcast("ALREADY_IN_CACHE"));
    }
}
