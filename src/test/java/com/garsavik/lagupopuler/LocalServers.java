/*
 * Runs the local HTTP endpoints that the test lists point at: a file server over stubs/www,
 * started in the constructor, and optionally the radio server. Both ports are fixed, so every bind
 * goes through bind, which retries while a server from an earlier test is still releasing the
 * port. close stops whichever servers were started, so instances belong in try-with-resources.
 */
package com.garsavik.lagupopuler;

import com.garsavik.lagupopuler.stubs.LiveRadioServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The local servers the lists' URLs name: stubs/www on port 8000 (remote files, podcast feed) and, on
 * request, the live-radio stand-in on port 8001.
 */
public class LocalServers implements AutoCloseable {

    public static final String WEB = "http://localhost:8000/";
    public static final String RADIO = "http://localhost:8001/stream";

    interface Binding {
        void run() throws IOException;
    }

    /**
     * Created unbound so that the constructor can bind it through the retry loop.
     */
    private final HttpServer web = HttpServer.create();
    /**
     * Stays null unless withRadio was called; close checks for that.
     */
    private LiveRadioServer radio;

    public LocalServers() throws Exception {
        bind(() -> web.bind(new InetSocketAddress("127.0.0.1", 8000), 0));
        web.createContext("/", exchange -> {
            File file = new File("stubs/www", exchange.getRequestURI().getPath());
            // The status depends only on the body length, so an empty file gets the same answer as
            // a missing path or a directory: 404 with no body (-1).
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
    }

    /** Starts the live-radio stand-in with the given title. */
    public LocalServers withRadio(String title) throws Exception {
        bind(() -> radio = new LiveRadioServer(8001, title));
        return this;
    }

    /** A port that another test class holds is released a moment later. */
    static void bind(Binding binding) throws Exception {
        for (int i = 0; ; i++) {
            try {
                binding.run();
                return;
            } catch (BindException e) {
                // Attempts run every 100 ms; after 600 sleeps (about 60 s), the next BindException
                // is rethrown.
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() throws IOException {
        web.stop(0);
        if (radio != null) {
            radio.close();
        }
    }
}
