/*
 * Holds a screen's tracks in insertion order, alongside a separate play order of item indices that
 * next, previous and shuffle walk. PlaylistExpander builds a Playlist from resource string arrays,
 * reading m3u entries from assets or URLs. PlaylistLoader writes a playlist to a JSON file in
 * private app storage and reads it back, including the play order and the current index. Tracks
 * enter only through the private add, which appends to both lists, so a new playlist's order runs
 * 0, 1, 2 and so on until shuffle reorders it. The static context must be set through the
 * expander's context constructor before any asset m3u is read.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the repeat and shuffle modes and the
 * order that shuffle gives. currentIndex is an index into the items; the play order is kept apart.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a skip the user asked for; AUTOMATIC is the advance at the end of a track, which
     * follows the repeat mode.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * The word in a _track_types array for an m3u playlist, the one type that expands.
     */
    static final String EXPANDABLE_TYPE = "m3u";

    /**
     * Shared by every playlist; reset replaces it with a freshly seeded generator.
     */
    private static Random random = new Random();
    /**
     * The application context of the last expander made from a screen; expansions read the
     * playlist's assets through it.
     */
    private static Context context;

    public String id = "";
    public String title = "";
    public String description = "";
    public String folder = "";
    public String artwork = "";
    public String author = "";
    public String genre = "";
    public boolean readOnly;
    public boolean global;
    public String userId = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /**
     * Within this class it is written only when loading and read only when saving.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Insertion order; every index, isSameAs and the saved file refer to positions in this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * add builds it as a permutation of item indices, and shuffle keeps it one; next and previous
     * step through it.
     */
    private List<Integer> order = new ArrayList<>();
    /**
     * Starts at -1, meaning no current track; the first add sets it to 0.
     */
    private int currentIndex = -1;

    public static void reset() {
        random = new Random();
    }

    /**
     * True when the track types name the m3u type, so the playlist has to be expanded.
     */
    public static boolean matchesResources(Context ctx, int typesId, int filesId) {
        // The match is exact and case-sensitive, so "M3U" does not count.
        return Arrays.asList(ctx.getResources().getStringArray(typesId)).contains(EXPANDABLE_TYPE);
    }

    private void add(AudioItem item) {
        // The new index is the size before the item is appended; with three items order becomes 0,
        // 1, 2.
        order.add(items.size());
        items.add(item);
        // The first track becomes current, so a fresh playlist starts at index 0.
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even on an empty list.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameTrack and returns the first match.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison; the first matching index is returned.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. A manual skip wraps around; at
     * the end of a track ONE_TRACK stays, ALL_TRACKS wraps, and OFF returns -1 after the last track,
     * leaving the current track as it is.
     */
    public int next(AdvanceType type) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only on an automatic advance; a manual skip still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // With order [2, 0, 1] and current 0, position is 2 and the next index is 1; from current
        // 1, position 3 wraps to 0 and gives index 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // This is the only case that stops; the current index stays on the last track.
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last, and returns its index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From the first position this gives -1, which wraps to the last entry of order.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Shuffles the play order only; items and currentIndex keep their positions, so indices
        // held by callers stay valid.
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove drop the value rather than the element at that
            // position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * The same playlist: the same id and the same tracks, whatever the play order.
     */
    public boolean isSameAs(Playlist other) {
        // Tracks are compared position by position in items, so two playlists holding the same
        // tracks in a different insertion order differ.
        if (other == null || !id.equals(other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for this very instance.
     */
    public boolean isEquivalent(Object other) {
        return this == other;
    }

    /**
     * The same playlist in the same play order.
     */
    public boolean matches(Playlist other) {
        // Stricter than isSameAs: a reshuffle that yields a different order makes two otherwise
        // equal playlists differ.
        return isSameAs(other) && order.equals(other.order);
    }

    /**
     * Builds a playlist from the four track arrays, expanding each m3u entry into its tracks.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until expand runs; RUNNING then ends as FINISHED, as FAILED on a read error, or
         * as CANCELLED through cancel.
         */
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String namespace = "";
        public String title = "";
        public String description = "";
        public String artwork = "";
        public String author = "";
        public String genre = "";
        public boolean readOnly;
        public boolean global;
        public String userId = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        /**
         * SHUFFLE makes build shuffle the new playlist once all tracks are added.
         */
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className = "";
        /**
         * Filled by expand in entry order, including the tracks each m3u contributes.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so that a cancel from another thread is seen by the loop in expand.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context ctx) {
            // Stores the application context in Playlist's static field, replacing any earlier
            // one; the passed screen itself is not kept.
            context = ctx.getApplicationContext();
        }

        /**
         * Leaves the static context as it is, so reading an asset m3u depends on a context set
         * earlier.
         */
        public PlaylistExpander(String id, String title) {
            this.namespace = id;
            this.title = title;
        }

        /**
         * The four arrays are read by position, so entry i of each must describe the same track;
         * the files array decides the count.
         */
        public PlaylistExpander withResources(Context ctx, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = ctx.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track per entry; an m3u entry, an asset in the playlist's folder or a URL, is
         * replaced by the tracks it lists. A failed read fails the whole expansion, and a cancel
         * stops it before the next entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // A cancel is seen only between entries; an m3u being read finishes first, and the
                // tracks gathered so far remain.
                if (state == State.CANCELLED) {
                    return this;
                }
                if (EXPANDABLE_TYPE.equals(types[i])) {
                    try {
                        readM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = State.FAILED;
                        return this;
                    }
                } else {
                    // A type such as "remote" becomes Source.REMOTE; a type with no matching
                    // constant makes valueOf throw IllegalArgumentException, which expand does not
                    // catch.
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.Source.valueOf(types[i].toUpperCase())));
                }
            }
            // A cancel or failure already recorded is kept; only a run that reached the end
            // becomes FINISHED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * An #EXTINF line gives the title of the entry after it; a URL whose duration is -1 is a
         * live stream, any other URL a remote file, and a plain name an asset.
         */
        private void readM3u(String file, String description) throws IOException {
            InputStream in;
            // A remote playlist is fetched over HTTP with the connection's default timeouts;
            // anything else is read from assets under the first segment of the namespace.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Any code other than 200, including other 2xx codes, fails the expansion through
                // this IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(folder() + "/" + file);
            }
            // Closing the reader also closes the stream, whichever source it came from.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text between "#EXTINF:" and the comma is the duration;
                        // "#EXTINF:-1,Radio" gives a live entry titled "Radio", while
                        // "#EXTINF:120,Song" gives one that is not live, titled "Song".
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Source source = AudioItem.Source.ASSET;
                        if (line.startsWith("http://") || line.startsWith("https://")) {
                            // live only matters for URLs; an asset entry after "#EXTINF:-1" is
                            // still an asset.
                            source = live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
                        }
                        if (entryTitle == null || entryTitle.length() == 0) {
                            entryTitle = line.substring(line.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(line, entryTitle, description, source));
                        // Both are reset so that an #EXTINF line applies only to the entry right
                        // after it.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        private String folder() {
            // Keeps the namespace up to its first slash: "birds/list" gives "birds", and "birds"
            // stays "birds".
            int slash = namespace.indexOf('/');
            return slash < 0 ? namespace : namespace.substring(0, slash);
        }

        /**
         * The playlist, or null when the expansion failed.
         */
        public Playlist build() {
            // A cancelled expansion still builds, holding whatever tracks were gathered before the
            // cancel.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = namespace;
            playlist.title = title;
            playlist.description = description;
            playlist.folder = folder();
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.readOnly = readOnly;
            playlist.global = global;
            playlist.userId = userId;
            playlist.repeatMode = repeatMode;
            playlist.playlistMode = shuffleMode;
            // Going through add fills order as 0 to n-1 and makes the first track current, before
            // any shuffle.
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                // The first track stays first in the shuffled order, because shuffle moves the
                // current index to the head.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and reads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * load and save set RUNNING and then FINISHED or FAILED, and getPlaylist can set FAILED;
         * the field is public and volatile so another thread can poll it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * The parsed file, kept until getPlaylist turns it into a Playlist.
         */
        private JSONObject json;
        /**
         * Set by the one-argument constructor or by the first successful getPlaylist, which
         * returns it on every later call without reading json again.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it cannot be
         * read as a playlist.
         */
        public void load(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            // Joining the lines drops their breaks, and JSON allows breaks only between tokens, so
            // the text parses the same.
            try (FileInputStream in = ctx.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp fails with a JSONException, which is wrapped
                // as an IOException below.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A state set from outside during the read is kept; otherwise the load ends as
            // FINISHED.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public Playlist getPlaylist(Context ctx) {
            // Without an earlier successful load, json is null and the result is null too, unless
            // a playlist was given to the constructor.
            if (playlist == null && json != null) {
                try {
                    Playlist result = new Playlist();
                    result.id = json.getString("id");
                    result.title = json.getString("title");
                    result.description = json.getString("description");
                    result.folder = json.getString("folder");
                    result.artwork = json.getString("artwork");
                    result.author = json.getString("author");
                    result.genre = json.getString("genre");
                    result.readOnly = json.getBoolean("readOnly");
                    result.global = json.getBoolean("global");
                    result.userId = json.getString("userId");
                    // save writes the enums with name(), so valueOf reads back the same constants.
                    result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                    result.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                    JSONArray array = json.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject entry = array.getJSONObject(i);
                        AudioItem item = new AudioItem(entry.getString("url"), entry.getString("title"),
                                entry.getString("description"), AudioItem.Source.valueOf(entry.getString("source")));
                        item.artist = entry.getString("artist");
                        item.album = entry.getString("album");
                        item.year = entry.getString("year");
                        // add builds a sequential order and makes index 0 current; both are
                        // replaced just below by the saved values.
                        result.add(item);
                    }
                    JSONArray order = json.getJSONArray("order");
                    // Replacing order keeps a shuffled play order across save and load.
                    result.order = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        result.order.add(order.getInt(i));
                    }
                    // The saved index, which is -1 for an empty playlist.
                    result.currentIndex = json.getInt("currentIndex");
                    playlist = result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    state = LoaderState.FAILED;
                }
            }
            return playlist;
        }

        /**
         * Needs the playlist from the one-argument constructor.
         */
        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The save time in milliseconds, which load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("folder", playlist.folder);
                out.put("artwork", playlist.artwork);
                out.put("author", playlist.author);
                out.put("genre", playlist.genre);
                out.put("readOnly", playlist.readOnly);
                out.put("global", playlist.global);
                out.put("userId", playlist.userId);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("playbackState", playlist.playbackState.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("source", item.source.name());
                    array.put(entry);
                }
                out.put("items", array);
                // A JSONArray over the Integer list writes the play order as a plain array of
                // numbers.
                out.put("order", new JSONArray(playlist.order));
                out.put("currentIndex", playlist.currentIndex);
                // MODE_PRIVATE replaces any earlier file of that name rather than appending, and
                // keeps the file private to this app.
                try (FileOutputStream stream = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
