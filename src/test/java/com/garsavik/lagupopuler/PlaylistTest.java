/*
 * Tests Playlist navigation under the repeat and shuffle modes, and PlaylistExpander's fetching of
 * feeds from an in-process HTTP server. Before each test the server starts on a free port and
 * serves an RSS feed at /feed.xml. At /slow.xml it records the request, blocks until released and
 * then answers 500. The two latches let a test cancel an expansion while its request is in flight,
 * and stopServer releases the slow handler before stopping.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Of the three items, the middle one has no enclosure, so only two become tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Pod</title>"
            + "<item><title>Ep 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/ep1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1/ep2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    /**
     * Counted down once /slow.xml has been requested.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow response until a test or stopServer counts it down; the 10 s await bounds the
     * wait either way.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.xml", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Playlist list(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".ogg";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("A/list", "A");
        // One array serves as files, titles and descriptions, e.g. size 2 gives t0.ogg and t1.ogg.
        // The types are an empty array.
        return builder.setTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist p = list(3);
        // A new list sits before its first track, so a manual advance lands on 0; with repeat off,
        // previous from 0 fails.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // With repeat off, advancing past the last track returns false and the index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.canPlayAt(2));
        // At the end, canPlayAt accepts the current index 2 but not the earlier index 1.
        assertFalse(p.canPlayAt(1));
    }

    @Test
    public void repeatOneRepeatsOnlyOnCompletion() {
        Playlist p = list(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when a track completes, but a manual advance still moves on to
        // 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAround() {
        Playlist p = list(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 on completion and back from 0 to 2 on previous.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        Playlist p = list(8);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(5);
        // Shuffling with index 5 already set starts the order at track 5. The loop counts it once,
        // must then see the other seven with no repeat, and stops after the eighth.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        assertTrue(p.previous());
        // Once shuffled, the list no longer matches an unshuffled list of the same tracks, yet
        // indexOfUrl still gives t7.ogg's own index of 7.
        assertFalse(p.matches(list(8)));
        assertEquals(7, p.indexOfUrl("t7.ogg"));
    }

    @Test
    public void badIndexGivesNull() {
        Playlist p = list(2);
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.urlAt(5));
        // No track is current before the first advance.
        assertNull(p.getCurrentItem());
        assertFalse(p.isValidIndex(2));
        assertEquals(-1, p.indexOfUrl("nothing.ogg"));
        // An empty list can never advance.
        assertFalse(list(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void expandFetchesTheFeedItemsAsRemoteTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("B/list", "B");
        // The sources are an asset, the local feed and a live URL. build keeps 2 of the 3, while
        // expand gives 4: the asset, the feed's two enclosures and the live stream, in source
        // order.
        expander.setTracks(new String[]{"a.ogg", url("/feed.xml"), "http://127.0.0.1:1/live"},
                new String[]{"A", "Pod", "Live"}, new String[]{"", "", ""},
                new String[]{"asset", "feed", "live"});
        assertEquals(2, expander.build().size());
        Playlist p = expander.expand();
        assertEquals(4, p.size());
        assertEquals("B/list", p.folder);
        assertTrue(p.getItem(0).isAsset());
        assertEquals("Ep 1", p.getItem(1).title);
        assertEquals("First", p.getItem(1).description);
        assertEquals("http://127.0.0.1/ep2.ogg", p.urlAt(2));
        // Feed episodes become shareable remote tracks that are not live.
        assertTrue(p.getItem(2).isShareable() && !p.getItem(2).streamInfo.isLive());
        assertTrue(p.getItem(3).streamInfo.isLive());
    }

    @Test
    public void aMissingFeedFailsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("B/list", "B");
        // The server has no context for /none.xml and answers 404. expand returns null, and this
        // failure does not count as a cancellation.
        expander.setTracks(new String[]{url("/none.xml")}, new String[1], new String[1], new String[]{"feed"});
        assertNull(expander.expand());
        assertFalse(expander.isCancelled());
    }

    @Test
    public void cancelFromAnotherThreadStopsTheExpansion() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("B/list", "B");
        expander.setTracks(new String[]{url("/slow.xml")}, new String[1], new String[1], new String[]{"feed"});
        // Once tracks are set and not yet expanded, the expander counts as pending.
        assertTrue(expander.isPending());
        // The canceller waits until the request reaches the server, so the cancel lands while
        // expand is blocked on the response.
        Thread canceller = new Thread(() -> {
            try {
                requested.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            expander.cancel();
        });
        canceller.start();
        // A cancelled expansion returns null and leaves the expander cancelled and no longer
        // running.
        assertNull(expander.expand());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
    }
}
