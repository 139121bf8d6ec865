/*
 * Holds the track list and a cursor (currentIndex); previous and advance move the cursor by the
 * repeat mode and, under SHUFFLE, through a separate play order that maps positions to item
 * indexes. Lists are made by PlaylistExpander: build returns the resource tracks at once without
 * feeds, while expand fetches each RSS feed on a worker thread and can be cut short by cancel from
 * another thread. PlaylistLoader writes a list with its settings and cursor to a private JSON file
 * and reads it back. AudioService writes playerState so screens can read it from the list.
 */
package com.garsavik.lagupopuler;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist with its cursor. The tracks come from a screen's four parallel resource arrays
 * (files, titles, descriptions, types); see res/values/arrays_tracks.xml for the track types.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Track types of the resource arrays. */
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_REMOTE = "remote";
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_FEED = "feed";

    public String id;
    public String name;
    /** Asset folder of the bundled tracks (the playlist id); an asset opens as folder + "/" + url. */
    public String folder;
    public String ownerClass;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept in step by AudioService's setState and setPlaylist.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 before any track is chosen; setCurrentIndex does not check the range, so the getters
     * treat an out-of-range cursor as no track.
     */
    private int currentIndex = -1;
    // play order while shuffling: order[position] = item index
    private int[] order;

    public static boolean isDebugEnabled() {
        return false;
    }

    /** True when the list has an expandable entry (a feed): it then goes through the playlist manager. */
    public static boolean hasExpandableTracks(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type with no matching file entry is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first item
            // without a url.
            if (TextUtils.equals(url, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The row is this list's current track (pause/stop/start-over act on it). */
    public boolean canPlayAt(int index) {
        // Only the cursor row qualifies: with currentIndex 2, canPlayAt(2) is true and
        // canPlayAt(1) false.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Moves the cursor back; false when it cannot move. */
    public boolean previous() {
        // Works on positions in play order, so under SHUFFLE the step back follows the shuffled
        // order, not the item indexes.
        int position = position();
        if (items.isEmpty()) {
            return false;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = items.size() - 1;
        } else {
            return false;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves the cursor on by the repeat and shuffle rules; false at the end of the list. */
    public boolean advance(AdvanceReason reason) {
        int position = position();
        if (items.isEmpty()) {
            return false;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && position >= 0) {
            return true;
        } else if (position < items.size() - 1) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            return false;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** New random play order, starting with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Random order of all item indexes; the current track is then swapped to the front so
        // playback goes on from it and every other track follows once.
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Example: shuffled [2,0,1] with current index 1 becomes [1,0,2].
            Collections.swap(indexes, 0, indexes.indexOf(currentIndex));
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    // position of the current track in the play order, -1 when there is none
    private int position() {
        // Unshuffled, or with no current track, the position is the item index itself or -1.
        if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(currentIndex)) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        // The order is rebuilt whenever the item count changed since it was made, so it always
        // covers every item.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        // position must lie in 0..size-1; previous and advance only pass such values.
        return order[position];
    }

    /** Same logical list (id); null-tolerant. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so a reloaded copy of a list counts as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same list object, as {@link #isEqualTo(Object)}. */
    public boolean matches(Playlist other) {
        return isEqualTo(other);
    }

    /** The very same list object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Builder for the screens; cancellable expansion worker for the managers. */
    public static class PlaylistExpander {
        public String playlistId;
        public String name;
        public String ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Parallel arrays: entry i of each describes track i; files sets the length and the others
         * may be shorter, giving nulls through at().
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * volatile because cancel and the state queries run on other threads than expand.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * The feed connection being read, so cancel can disconnect it from another thread; null
         * between feeds.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves every field at its default, id and name null, until the caller sets them.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The list at once, without its feed entries. */
        public Playlist build() {
            Playlist playlist = newPlaylist();
            // Feed rows are dropped and later indexes shift: types [asset, feed, remote] give two
            // tracks, the remote one at index 1.
            for (int i = 0; i < files.length; i++) {
                if (!TYPE_FEED.equals(at(types, i))) {
                    playlist.items.add(item(i));
                }
            }
            return playlist;
        }

        /** Blocking; fetches feeds; run on a worker thread. Null when cancelled or a feed fails. */
        public Playlist expand() {
            // A cancel before start gives null without touching the network.
            if (cancelled) {
                return null;
            }
            // From here isPending is false, and isRunning is true until finished is set.
            started = true;
            Playlist playlist = newPlaylist();
            try {
                // Cancel is also checked between rows, so a cancel between feeds stops before the
                // next fetch.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_FEED.equals(at(types, i))) {
                        // A feed row is replaced by all of its episodes, in feed order.
                        playlist.items.addAll(readFeed(files[i]));
                    } else {
                        playlist.items.add(item(i));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One failing feed fails the whole list: null is returned, not a partial list.
                e.printStackTrace();
                playlist = null;
            } catch (RuntimeException e) {
                // a disconnect from cancel() can break the connection mid-request on its own thread
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // Set on every path, a rethrown RuntimeException included, so isRunning turns
                // false.
                finished = true;
            }
            // A cancel during the fetch always gives null, even when the list was complete.
            return cancelled ? null : playlist;
        }

        public boolean isPending() {
            // A cancelled expander is never pending, and once finished it is not running either.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** From any thread: stops the expansion (a feed being read is cut off). */
        public void cancel() {
            // Set before disconnecting so expand sees it when the cut connection throws and
            // discards the result.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private Playlist newPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            // The folder is the list id, so bundled tracks sit in an assets folder named after the
            // id.
            playlist.folder = playlistId;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        private AudioItem item(int i) {
            AudioItem item = new AudioItem();
            item.url = files[i];
            item.title = at(titles, i);
            item.description = at(descriptions, i);
            String type = at(types, i);
            // Type live gives LIVE and remote gives REMOTE; anything else, a missing type
            // included, gives ASSET.
            item.streamInfo = TYPE_LIVE.equals(type) ? AudioItem.StreamInfo.LIVE
                    : TYPE_REMOTE.equals(type) ? AudioItem.StreamInfo.REMOTE : AudioItem.StreamInfo.ASSET;
            return item;
        }

        private static String at(String[] array, int i) {
            // Null for a missing or too-short array: three files with two titles give the third
            // track a null title.
            return array != null && i < array.length ? array[i] : null;
        }

        // The RSS items that have an enclosure become remote tracks.
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before reading so cancel can reach it.
            connection = c;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document itself.
                parser.setInput(c.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    // An item tag starts a track; title, description and enclosure tags outside an
                    // item (e.g. the channel's own title) are ignored because item is null.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem();
                        item.streamInfo = AudioItem.StreamInfo.REMOTE;
                    } else if (event == XmlPullParser.START_TAG && item != null && "title".equals(tag)) {
                        // nextText reads the element's text and moves the parser to its end tag; a
                        // later title in the same item overwrites it.
                        item.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag)) {
                        // Only the url attribute is kept; with several enclosures the last one
                        // wins.
                        item.url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && item != null && "item".equals(tag)) {
                        // An item without an enclosure url is no track and is dropped.
                        if (item.url != null) {
                            tracks.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Disconnected on every path, and the field cleared so a later cancel does not
                // touch a finished connection.
                c.disconnect();
                connection = null;
            }
            return tracks;
        }
    }

    /** Saves a playlist to, and reads it from, the app's private file (JSON with its timestamp). */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * volatile so another thread can poll the state while open or save run.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written, ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for save and replaced by open; null with the no-argument
         * constructor until open succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            state = LoaderState.READING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the file, ending the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // save writes UTF-8, so the bytes are decoded the same way.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing key or malformed JSON ends in ERROR and an IOException wrapping the
                // JSONException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
            // Only READING becomes DONE; a state set from another thread meanwhile, such as
            // CANCELLED, is kept.
            if (state == LoaderState.READING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist read by open(). */
        public Playlist read(Context context) {
            // The context is unused; before a successful open this returns the constructor's list,
            // or null.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.WRITING;
            // The saved timestamp is the moment of this save and is kept in the field too.
            timestamp = System.currentTimeMillis();
            try {
                byte[] bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
            // Set unconditionally after writing, unlike open, which keeps a state changed
            // meanwhile.
            state = LoaderState.DONE;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // put leaves a null value out of the object, and string() reads the missing key
                // back as null.
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("url", item.url)
                        .put("description", item.description)
                        .put("streamInfo", item.streamInfo.name()));
            }
            // currentIndex is saved so the cursor survives a reload; the shuffle order is not
            // saved and is rebuilt on the next move.
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("ownerClass", playlist.ownerClass)
                    .put("source", playlist.source.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.ownerClass = string(json, "ownerClass");
            // Enums are stored by name and read back with valueOf, so the names in the file must
            // match the constants exactly.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(o, "title");
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                item.url = string(o, "url");
                item.description = string(o, "description");
                item.streamInfo = AudioItem.StreamInfo.valueOf(o.getString("streamInfo"));
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true for both a missing key and a JSON null, so both give null rather than
            // optString's fallback text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
