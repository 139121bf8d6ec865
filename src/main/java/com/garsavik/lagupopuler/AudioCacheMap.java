/*
 * Holds the entries of one cache file in memory and converts them to and from JSON. Lookups never
 * create an entry, while setStatus, setDownloaded and setTempPath create one on first use. All
 * maps share one static directory, and file paths are rebuilt from it plus each entry's stored
 * file name. The cache worker services call read and write, and mergeFrom combines two maps.
 */
package com.garsavik.lagupopuler;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by the track's URL. Each entry is a CacheItem: status,
 * downloaded mark, playback progress and the name of its file in the cache directory.
 * Saved as JSON in the app's private files:
 * {"<url>": {"downloaded": true, "fileName": "...", "state": "DOWNLOADED", "progress": 0}, ...}
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /** Placeholder for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory of the cached audio files, set by AudioCacheService.onCreate. */
    private static String directory = "";

    public MapDeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    /**
     * A ConcurrentHashMap, since AudioCacheSaver and AudioCacheUpdater read and change registered
     * maps on their worker threads.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    /** The entry of key, or the shared empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // Writing to the returned object for an unknown key changes no entry of this map; the
        // setters are what create entries.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).state;
    }

    /** Creates the entry if needed and tells statusListener. */
    public void setStatus(String key, CacheItem.Status status) {
        entry(key).state = status;
        // The listener is told even when the status is unchanged.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /** Playback position of an existing entry; other keys are ignored. */
    public void setProgress(String key, int progress) {
        CacheItem item = find(key);
        if (item != null) item.progress = progress;
    }

    /** Marked downloaded and has a file name (the file itself may be gone). */
    public boolean hasCachedFile(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /** Path of the entry's file in the cache directory, or "" when it has none. */
    public String getCachedPath(String key) {
        CacheItem item = find(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) return "";
        // Only the name is stored, so a different directory passed to setDirectory moves every
        // entry's resolved path with it.
        return new File(directory, item.fileName).getAbsolutePath();
    }

    /** The entry's path, or a new one made from the URL: hash + "_" + last path segment. */
    public String getTempPath(String key) {
        String path = getCachedPath(key);
        if (path.length() > 0) return path;
        String name = key.substring(key.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "my song.mp3"
        // gives "my_song.mp3". The hex hash prefix keeps two URLs with the same last segment apart
        // unless their hashes collide.
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, name).getAbsolutePath();
    }

    /** Stores the file name of path (the file lives in the cache directory). */
    public void setTempPath(String key, String path) {
        // For example, "/dir/1a_song.mp3" is stored as "1a_song.mp3", and getCachedPath later
        // joins it to the current directory.
        entry(key).fileName = new File(path).getName();
    }

    /** Copies other's entries into this map; a downloaded entry is not replaced by one that is not. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // The incoming entry wins unless only this map's entry is downloaded. If mine is
            // downloaded and theirs is not, mine is kept; every other combination, including both
            // downloaded, takes a copy of theirs.
            if (mine == null || e.getValue().downloaded || !mine.downloaded) {
                // A copy is stored so later changes to the other map's items do not reach this
                // one.
                items.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    private CacheItem find(String key) {
        // ConcurrentHashMap.get throws on a null key, so the null check must come first.
        return key != null ? items.get(key) : null;
    }

    private CacheItem entry(String key) {
        // Unlike find, there is no null guard here, so a null key makes the map throw
        // NullPointerException.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.downloaded = from.downloaded;
        item.fileName = from.fileName;
        item.state = from.state;
        item.progress = from.progress;
        return item;
    }

    //region Cache file ------------------------------------------------------------------------------

    /** Reads the cache file fileName from the app's private files (FileNotFoundException if missing). */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            // The whole file is collected in memory in 8 KB chunks, because JSONObject parses only
            // complete text.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value must be an object; any other value throws JSONException, which
            // AudioCacheLoader reports as ERROR.
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.downloaded = o.optBoolean("downloaded");
            // The null fallback keeps a missing fileName null rather than empty, matching how
            // write omits a null one.
            item.fileName = o.optString("fileName", null);
            // A missing state defaults to NONE, while an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.state = CacheItem.Status.valueOf(o.optString("state", CacheItem.Status.NONE.name()));
            item.progress = o.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /** Writes this map to the cache file fileName in the app's private files. */
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("downloaded", item.downloaded);
            // JSONObject.put with a null value removes the key, so a null fileName is left out of
            // the file and read restores it as null.
            o.put("fileName", item.fileName);
            // A null state makes name() throw NullPointerException, which aborts the whole write.
            o.put("state", item.state.name());
            o.put("progress", item.progress);
            json.put(e.getKey(), o);
        }
        // MODE_PRIVATE replaces the file, so afterwards it holds exactly this map's entries.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    //endregion
}
