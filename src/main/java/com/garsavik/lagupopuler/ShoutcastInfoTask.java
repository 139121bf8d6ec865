/*
 * Fetches the stats page on a background thread, parses it and hands the result to whichever
 * listener the constructor chose. doInBackground leaves the failure kind in errorCode, which
 * onPostExecute reads on the main thread to report the error before the result.
 */
package com.garsavik.lagupopuler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast v1 stats page, /7.html on the stream's host and port:
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>} (listeners now,
 * 1 = stream up, peak and max listeners, unique listeners, kbps, stream title, which may hold commas).
 * A ResultListener hears errorReceivedEvent(streamUrl, code) first when that fails, then always
 * resultReceivedEvent (ItemResult.empty() after an error); an OnFetchDoneListener gets null on failure.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {

    public interface ResultListener {
        void resultReceivedEvent(ItemResult result);

        void errorReceivedEvent(String url, int errorCode);
    }

    /** The server answers, but with no stats page or not the stats line. */
    public static final int ERROR_NO_STATS = -1;
    /** The server cannot be reached. */
    public static final int ERROR_CONNECT = -3;

    private final ResultListener resultListener;
    /**
     * Stays 0 on success; set only on a failure path and read only when the result is null.
     */
    private int errorCode;

    public ShoutcastInfoTask(OnFetchDoneListener listener) {
        super(listener);
        resultListener = null;
    }

    public ShoutcastInfoTask(ResultListener listener) {
        // The cast picks the parent constructor that takes an OnFetchDoneListener for the null
        // argument.
        super((OnFetchDoneListener) null);
        resultListener = listener;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Up to 10 seconds to connect and another 10 between reads, so a silent server fails
            // instead of hanging the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers send the stream itself, not the page, to agents other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                connection.connect();
            } catch (IOException e) {
                errorCode = ERROR_CONNECT;
                return null;
            }
            // A status other than 200 and a page that is not a stats line both give null here.
            ItemResult result = connection.getResponseCode() == 200 ? parse(read(connection.getInputStream())) : null;
            if (result == null) {
                errorCode = ERROR_NO_STATS;
            }
            return result;
        } catch (IOException e) {
            errorCode = ERROR_NO_STATS;
            return null;
        } finally {
            // Runs on every return path, including the early one after a failed connect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // Without a ResultListener the parent class delivers the result, null on failure.
        if (resultListener == null) {
            super.onPostExecute(result);
            return;
        }
        if (result == null) {
            resultListener.errorReceivedEvent(url, errorCode);
            // After the error event the ResultListener still gets a non-null result.
            result = ItemResult.empty();
        }
        resultListener.resultReceivedEvent(result);
    }

    /** The stats line of a 7.html page, or null when it is not one. */
    static ItemResult parse(String page) {
        // Tags are stripped and the split is capped at 7 pieces, so commas in the title stay:
        // "12,1,40,100,8,128,Song, Live" gives title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ItemResult result = new ItemResult();
        // Any of the six numeric fields failing to parse rejects the whole page.
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamTitle = fields[6].trim();
        return result;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops at end of stream (-1); the bytes are decoded as UTF-8 only once all have
            // arrived.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
