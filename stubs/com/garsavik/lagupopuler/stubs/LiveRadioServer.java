/*
 * Runs an accept thread plus one daemon thread per connection; the client set and the listener
 * counters are shared between them under the instance lock.
 */
package com.garsavik.lagupopuler.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN, not part of the app: a live (Shoutcast v1 style) radio server on 127.0.0.1 for the
 * track-info job of live streams. Plain ServerSocket, one thread per connection.
 * <ul>
 * <li>GET /stream: an endless 440 Hz tone as 8-bit mono 8 kHz WAV, that is 64 kbps, sent in real time.
 * A listener counts while it is connected.</li>
 * <li>GET /7.html: the stats page, from the real counters:
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>}: listeners now,
 * 1 (the source is on), the most listeners at once so far, MAX_LISTENERS (more are turned away with 503),
 * distinct listener addresses now, BITRATE in kbps, the stream title.</li>
 * <li>anything else: 404.</li>
 * </ul>
 * Start: {@code java -cp target/classes com.garsavik.lagupopuler.stubs.LiveRadioServer [port [title]]}
 * (port 8001 by default; port 0 picks a free one).
 */
public class LiveRadioServer {

    public static final int DEFAULT_PORT = 8001;
    public static final int BITRATE = 64;
    public static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;

    private final ServerSocket serverSocket;
    private final String title;
    private final Set<Socket> clients = new HashSet<>();
    /** Connected listeners per address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    public LiveRadioServer(int port, String title) throws IOException {
        this.title = title;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "LiveRadioServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The stream's URL, e.g. http://127.0.0.1:8001/stream. */
    public String getStreamUrl() {
        return "http://127.0.0.1:" + getPort() + "/stream";
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    /** Stops listening and drops every connection. */
    public void close() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                synchronized (this) {
                    clients.add(client);
                }
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "LiveRadioServer client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            // Request headers are read and dropped, so an Icy-MetaData request header is ignored
            // and no in-stream title metadata is ever sent, whereas a Shoutcast v1 server
            // interleaves it when asked.
            for (String line = request; line != null && line.length() > 0; line = in.readLine()) {
                // skip the headers
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            String path = parts.length > 1 ? parts[1].split("\\?")[0] : "";
            OutputStream out = client.getOutputStream();
            if ("/7.html".equals(path)) {
                byte[] page = statsPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if ("/stream".equals(path)) {
                stream(client, out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * STATUS is fixed at 1 here; a Shoutcast v1 server reports 0 in that field while no source is
     * connected.
     */
    synchronized String statsPage() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size()
                + "," + BITRATE + "," + title + "</body></html>";
    }

    private void stream(Socket client, OutputStream out) throws IOException {
        String address = client.getInetAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                out.write("HTTP/1.0 503 Server Full\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer count = listeners.get(address);
            listeners.put(address, count == null ? 1 : count + 1);
        }
        try {
            // The reply starts with an HTTP/1.0 status line and carries WAV audio, where a
            // Shoutcast v1 server starts its stream reply with ICY 200 OK.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title + "\r\nicy-br: " + BITRATE
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(wavHeader());
            // 1/10 s of tone at a time, paced to the clock
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            long sample = 0;
            long start = System.nanoTime();
            for (int tick = 0; ; tick++) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                long wait = start + tick * 100000000L - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L);
                }
            }
        } catch (InterruptedException e) {
            // stop streaming
        } finally {
            synchronized (this) {
                currentListeners--;
                int count = listeners.get(address);
                if (count == 1) {
                    listeners.remove(address);
                } else {
                    listeners.put(address, count - 1);
                }
            }
        }
    }

    /** RIFF/WAVE header of an endless 8-bit mono PCM stream (sizes set to the largest value). */
    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, -1);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE); // bytes per second
        h[32] = 1; // block align
        h[34] = 8; // bits per sample
        put(h, 36, "data");
        putInt(h, 40, -1);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, s.length());
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String title = args.length > 1 ? args[1] : "Lagu Populer Live";
        LiveRadioServer server = new LiveRadioServer(port, title);
        System.out.println("LiveRadioServer: stream " + server.getStreamUrl() + ", stats http://127.0.0.1:"
                + server.getPort() + "/7.html (Ctrl-C stops it)");
        Thread.sleep(Long.MAX_VALUE);
    }
}
