/*
 * IntentService queues start intents and handles them one by one on its worker thread, while
 * onStartCommand runs on the main thread as each intent arrives. A cancel is therefore put into
 * the shared set at once, and its own queued copy removes the URL again later. A download streams
 * the response into the .part file, checks the set before each write, and renames the part to
 * TO_PATH only at the end, so TO_PATH never holds a partial file.
 */
package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread, one download at a time, and answers with the
 * local broadcasts AudioCacheService listens for (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR), each carrying the start intent's extras. The file is written to TO_PATH + ".part" and
 * renamed when complete. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.garsavik.lagupopuler.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.garsavik.lagupopuler.FileDownloader.broadcast.";
    static final String EXTRA = "com.garsavik.lagupopuler.extra.";

    /** URLs whose download is cancelled; set on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel must reach the download that is running, so it is noted before the queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // super queues every intent, the cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the cancel has been seen by every download queued before it
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        File part = new File(toPath + ".part");
        // Without OVERWRITE an existing file is reported as DOWNLOADED without contacting the
        // server.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            // a complete file is already there (only finished downloads are renamed to TO_PATH)
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200-299 is an error: e.g. 404 gives 4 and is reported as "HTTP
            // 404" plus the server's message, while 206 gives 2 and is accepted.
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type lowercased, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; the refused list must hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at zero makes the first chunk always send a PROGRESS.
            long lastProgress = 0;
            // Creates the target directory, which also holds the part file.
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so the chunk read after a cancel is dropped.
                    if (cancelled.contains(fromUri)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // at most two PROGRESS broadcasts a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Closed in finally so the part file is no longer open when it is renamed or
                // deleted.
                out.close();
                in.close();
            }
            // Checked again because a cancel may come after the last chunk; the partial file then
            // never becomes TO_PATH.
            if (cancelled.contains(fromUri)) {
                part.delete();
                send(intent, "CANCELLED");
            } else if (part.renameTo(file)) {
                send(intent, "DOWNLOADED");
            } else {
                part.delete();
                error(intent, "Unable to write " + toPath);
            }
        } catch (Exception e) {
            // Any failure, a cut connection or a bad URL included, removes the part so no fragment
            // remains.
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast with every extra of the start intent (AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY...). */
    private Intent reply(Intent start, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras are copied, so receivers match a reply to its request by the same keys.
        intent.putExtras(start);
        return intent;
    }

    private void send(Intent start, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(start, name));
    }

    private void error(Intent start, String message) {
        Intent intent = reply(start, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
