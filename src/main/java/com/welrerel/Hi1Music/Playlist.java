/*
 * Holds an ordered list of audio items with a cursor that moves through them in sequential or
 * shuffled play order and follows the repeat mode when a track ends. PlaylistExpander turns
 * parallel arrays of file names, titles, descriptions and types into items, optionally fetching
 * M3U files over HTTP on a thread that another thread can cancel; build() then yields the Playlist
 * with the first track current. PlaylistFile writes a Playlist as one JSON object and reads it
 * back, and the Playlist(PlaylistFile, Context) constructor then copies the loaded fields. Both
 * helpers keep a volatile state that another thread may set to CANCELLED, and a cancelled helper
 * yields nothing.
 */
package com.welrerel.Hi1Music;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of audio items with a cursor (the current track), its play modes and its
 * identity. PlaylistExpander builds one from the screen's track arrays; PlaylistFile saves and
 * loads one as JSON.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * The identity isSamePlaylist compares; when the expander was given no id, build() derives it
     * from the owner class and the asset path.
     */
    public String playlistId;
    public String title;
    public String assetFolder;
    public String prefix;
    public String suffix;
    public String label;
    public String ownerClassName;
    /**
     * size() and the index checks treat a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 that gives the play order under SHUFFLE; playPosition redraws
     * it whenever its length no longer matches the items.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    /**
     * PlaylistFile doesn't save it, so a loaded playlist starts Stopped; PlaylistAdapter reads it
     * to mark the current row.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Holds -1 or a valid item index: setCurrentIndex clamps, and next and previous assign only
     * indexes mapped from the play order.
     */
    private int currentIndex = -1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum RefreshMode { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC means a track ended; MANUAL means the user asked to move.
     */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    /**
     * The expander and fromJson use this constructor and then fill the public fields directly.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist a successful PlaylistFile.load read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a load that succeeded, because a failed load leaves file.playlist null and the
        // dereferences below would throw NullPointerException. The items list is shared with the
        // loaded playlist rather than copied, and prefix, suffix, label and player state keep
        // their defaults.
        Playlist loaded = file.playlist;
        playlistId = loaded.playlistId;
        title = loaded.title;
        assetFolder = loaded.assetFolder;
        ownerClassName = loaded.ownerClassName;
        items = loaded.items;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        refreshMode = loaded.refreshMode;
        currentIndex = loaded.currentIndex;
    }

    /**
     * True when the screen's track types name a remote playlist file, which only the background
     * expansion can fetch.
     */
    public static boolean isExpandable(Context context) {
        // Reads the screen's string array of track types; a single PLAYLIST entry is enough to
        // return true.
        for (String type : context.getResources().getStringArray(R.array.Audio529577_track_types)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void prepareComparison() {
        // Nothing to set up: the fields compare as they are.
    }

    public int size() {
        return (items != null ? items.size() : 0);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    /**
     * Returns null for any out-of-range index, including the -1 that means no current track.
     */
    public AudioItem getItem(int i) {
        return (isValidIndex(i) ? items.get(i) : null);
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return (item != null ? item.uri : null);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int i) {
        // Example: with 3 items, 2 stays 2, while 3 or -5 become -1.
        currentIndex = (isValidIndex(i) ? i : -1);
    }

    public boolean isCurrent(int i) {
        // -1 is never current, because it fails isValidIndex.
        return isValidIndex(i) && i == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same, since areEqual treats two nulls as equal.
        return other != null && ObjectUtils.areEqual(playlistId, other.playlistId);
    }

    /**
     * Moves the cursor back in play order, wrapping from the first track to the last.
     */
    public boolean previous() {
        int count = size();
        // An empty list never moves the cursor.
        if (count == 0) {
            return false;
        }
        // With no current track (-1), sequential play gives -2 and wraps to the last track; under
        // SHUFFLE indexOf(-1) is -1, so the cursor lands on the last entry of the shuffle order.
        int position = playPosition() - 1;
        if (position < 0) {
            position = count - 1;
        }
        // Maps the play-order position back to an item index.
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves the cursor forward in play order. A MANUAL move wraps at the end. At a track's end
     * (AUTOMATIC) ONE_TRACK stays on the track, ALL_TRACKS wraps, and OFF stops at the last track
     * and returns false.
     */
    public boolean next(AdvanceSource source) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats only when there is a valid current track; with none, the call falls
        // through to a normal advance.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 (no current track) this starts at position 0, the first track in play order.
        int position = playPosition() + 1;
        if (position >= count) {
            // At the end of the list, an automatic advance in any mode but ALL_TRACKS returns
            // false and leaves the cursor where it was. Example with 3 sequential items at index
            // 2: position 3 >= 3, so a MANUAL move or ALL_TRACKS gives index 0.
            if (source == AdvanceSource.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Draws a new random play order for the shuffle mode.
     */
    public void shuffle() {
        // The order holds every index exactly once, so trackAt always yields a valid item.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Replaced as a whole, only after the new order is complete.
        shuffleOrder = order;
    }

    // The current track's position in play order (the shuffle order when shuffling), -1 if none.
    private int playPosition() {
        // Sequential play uses the item index itself as the position.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Redrawing here keeps the order a permutation of the current items, so any change in the
        // item count starts a new shuffle order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // Example: with order [2, 0, 1] and current index 0, the position is 1; next() then takes
        // position 2 and moves to item 1.
        return shuffleOrder.indexOf(currentIndex);
    }

    private int trackAt(int position) {
        // Relies on playPosition having just made shuffleOrder match the items; position must lie
        // in 0..size()-1.
        return (shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position);
    }

    /**
     * Builds a Playlist from track arrays, in two forms. The screen's form (Context) takes the
     * tracks as they are through setTracks, or none for a seed holding only the path and modes.
     * The manager's form (playlistId, title) expands them in the background: an entry of type
     * "playlist" is an M3U file fetched over HTTP whose entries become items. cancel() may come
     * from another thread; it stops between entries and between the lines of a running fetch.
     */
    public static class PlaylistExpander {
        public enum Source { RESOURCES }

        /**
         * LOADING while an M3U file is being fetched, EXPANDING between entries and EXPANDED when
         * done; once CANCELLED is set, no other value replaces it.
         */
        public enum ExpanderState { LOADING, EXPANDING, EXPANDED, CANCELLED, FAILED }

        public String assetPath;
        public Source source;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Together with assetPath, forms the playlist id when no id was given.
         */
        public String activityClassName;
        /**
         * prefix and suffix also shape the URIs that makeItem gives to relative file names.
         */
        public String prefix;
        public String suffix;
        public String label;
        /**
         * Null until expand runs or cancel is called; build() treats null like EXPANDED, so the
         * screen's form filled by setTracks still yields a playlist.
         */
        public volatile ExpanderState state;

        // Null in the screen's form: build() makes it from activityClassName and assetPath.
        private final String playlistId;
        private final String title;
        private List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() made on another thread is seen by the running loop and by the
         * fetch.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // The screen's form takes its title from the activity; a context that isn't an
            // Activity leaves the title null.
            CharSequence screenTitle = (context instanceof Activity ? ((Activity) context).getTitle() : null);
            this.playlistId = null;
            this.title = (screenTitle != null ? screenTitle.toString() : null);
        }

        /**
         * The manager's form, whose given id takes the place of the derived one in build().
         */
        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Takes the tracks as they are, without fetching anything.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each array needs at least files.length entries, or an ArrayIndexOutOfBoundsException
            // ends the call; unlike expand, this checks no lengths and leaves the state unchanged.
            items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(makeItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
        }

        /**
         * Turns the arrays into items, replacing each "playlist" entry by the entries of the M3U
         * file it names. A file that cannot be fetched is dropped. Arrays of different lengths
         * fail the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // setState does nothing once cancel() has run, so a cancelled expander stays CANCELLED
            // through all the steps below.
            setState(ExpanderState.EXPANDING);
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                Log.e(TAG, "The track arrays differ in length");
                setState(ExpanderState.FAILED);
                return this;
            }
            List<AudioItem> expanded = new ArrayList<>();
            // Cancellation is checked before each entry; the entries gathered so far still replace
            // items, but build() returns null for the CANCELLED state.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // The state reads LOADING only while this one fetch runs.
                    setState(ExpanderState.LOADING);
                    try {
                        // Fetched tracks are absolute URLs and are added as they are, without the
                        // prefix and suffix that makeItem applies.
                        expanded.addAll(fetchPlaylistFile(files[i], titles[i], descriptions[i]));
                    } catch (IOException e) {
                        // A cancelled fetch throws IOException("Cancelled") by design, so it isn't
                        // logged as a dropped file.
                        if (!cancelled) {
                            Log.w(TAG, "Dropping playlist " + files[i] + ": " + e);
                        }
                    }
                    setState(ExpanderState.EXPANDING);
                } else {
                    expanded.add(makeItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Replaced as a whole, so a built playlist never gets a half-filled list from this
            // call.
            items = expanded;
            // Ignored after a cancel, even one that arrives after the loop has finished.
            setState(ExpanderState.EXPANDED);
            return this;
        }

        /**
         * Returns null for a cancelled or failed expansion. The first track is current.
         */
        public Playlist build() {
            // A null state (setTracks only) and EXPANDED both build a playlist.
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Example: activityClassName "com.x.Main" and assetPath "music" give
            // "com.x.Main/music"; a null part appears as "null" through string concatenation.
            playlist.playlistId = (playlistId != null ? playlistId : activityClassName + "/" + assetPath);
            playlist.title = title;
            playlist.assetFolder = assetPath;
            playlist.prefix = prefix;
            playlist.suffix = suffix;
            playlist.label = label;
            playlist.ownerClassName = activityClassName;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so later setTracks or expand calls don't change a playlist that was already
            // built.
            playlist.items = new ArrayList<>(items);
            // Empty items make this -1, leaving no current track.
            playlist.setCurrentIndex(0);
            return playlist;
        }

        public void cancel() {
            // Shares the lock with setState, so a state change already under way can't overwrite
            // CANCELLED after this block.
            synchronized (this) {
                cancelled = true;
                state = ExpanderState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            // Reads the volatile flag, so the answer is current even when cancel() ran on another
            // thread.
            return cancelled;
        }

        // A cancelled expander keeps its CANCELLED state.
        private synchronized void setState(ExpanderState newState) {
            if (!cancelled) {
                state = newState;
            }
        }

        // Relative file names get the prefix and suffix when they are set.
        private AudioItem makeItem(String file, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem(file, title, description, type);
            if (item.isAsset()) {
                // Example: prefix "songs/", file "a" and suffix ".mp3" give "songs/a.mp3"; a null
                // prefix or suffix adds nothing.
                item.uri = (prefix != null ? prefix : "") + file + (suffix != null ? suffix : "");
            }
            return item;
        }

        // Each URI line becomes a track, titled by the #EXTINF line before it or else by the
        // playlist entry's title.
        private List<AudioItem> fetchPlaylistFile(String url, String title, String description) throws IOException {
            // A malformed URL throws MalformedURLException, an IOException that expand logs before
            // dropping the entry.
            URL base = new URL(url);
            URLConnection opened = base.openConnection();
            // Only http and https pass, since HttpsURLConnection extends HttpURLConnection; file
            // or jar URLs are rejected.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL");
            }
            HttpURLConnection conn = (HttpURLConnection) opened;
            // Five-second connect and read timeouts limit how long an unresponsive server can hold
            // up the expansion.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Without keep-alive, cancel's disconnect() closes the socket instead of draining the body.
            conn.setRequestProperty("Connection", "close");
            List<AudioItem> found = new ArrayList<>();
            try {
                // Checking here, before getResponseCode connects, skips the network for a fetch
                // that was already cancelled.
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                int code = conn.getResponseCode();
                // Any status other than 200, such as 404, drops the whole file.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String entryTitle = null;
                    String line;
                    // Checked line by line, not by disconnecting from cancel(): from another
                    // thread, the JDK's disconnect waits for the rest of the body.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        // Trimming lets indented lines and lines with trailing spaces match the
                        // checks below.
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // Example: "#EXTINF:-1,Evening News" gives "Evening News"; a line
                            // without a comma clears the pending title.
                            entryTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
                        } else if (!line.isEmpty() && !line.startsWith("#")) {
                            // Relative lines resolve against the playlist's own URL, so "b.mp3"
                            // inside .../list/a.m3u becomes .../list/b.mp3; a line that can't be
                            // parsed throws MalformedURLException and drops the whole file.
                            found.add(new AudioItem(new URL(base, line).toString(),
                                    (entryTitle != null && !entryTitle.isEmpty() ? entryTitle : title),
                                    description, AudioItem.TrackType.TRACK));
                            // A title applies only to the next URI line.
                            entryTitle = null;
                        }
                    }
                    // A cancel that stopped the loop partway through the file discards the partial
                    // list by throwing.
                    if (cancelled) {
                        throw new IOException("Cancelled");
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Runs after the reader is closed, on success and on every exception path.
                conn.disconnect();
            }
            return found;
        }
    }

    /**
     * A playlist saved as JSON (UTF-8) in the app's files. The manager may mark it CANCELLED from
     * another thread while it loads.
     */
    public static class PlaylistFile {
        /**
         * load sets LOADING, LOADED and FAILED; SAVING, SAVED and CANCELLED are never set inside
         * this class.
         */
        public enum FileState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set on another thread is seen when load finishes.
         */
        public volatile FileState state;
        /**
         * The file's modification time in milliseconds, as File.lastModified returns it (0 if it
         * can't be read).
         */
        public long lastModified;
        /**
         * Set only by the constructor, or by a load that parsed the file and wasn't cancelled.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isUsable() {
            // A file that was never loaded (state null) also counts as usable.
            return state != FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and a read error IOException; a file that
         * is not a saved playlist leaves the state FAILED and throws IOException too.
         */
        public void load(Context context, String fileName) throws IOException {
            // When openFileInput throws for a missing file, the state stays LOADING.
            state = FileState.LOADING;
            InputStream in = context.openFileInput(fileName);
            lastModified = context.getFileStreamPath(fileName).lastModified();
            // Reads the whole file into memory, since JSONObject parses from the complete text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            Playlist parsed = null;
            try {
                // Parse errors include missing keys (JSONException) and unknown enum names
                // (IllegalArgumentException from valueOf).
                parsed = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Unreadable playlist file " + fileName + ": " + e);
            }
            // A CANCELLED set during the read takes precedence: the result is discarded, playlist
            // keeps its previous value and no exception is thrown.
            if (state != FileState.CANCELLED) {
                playlist = parsed;
                state = (parsed != null ? FileState.LOADED : FileState.FAILED);
                if (parsed == null) {
                    throw new IOException("Unreadable playlist file " + fileName);
                }
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Needs a playlist from the constructor or from a load, and leaves closing the
                // stream to the caller.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Saves the identity, modes, cursor and items; prefix, suffix, label, shuffle order and
         * player state are not written.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("playlistId", p.playlistId);
            json.put("title", p.title);
            json.put("assetFolder", p.assetFolder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("refreshMode", p.refreshMode.name());
            // -1 when there is no current track; on load, setCurrentIndex maps it back to -1.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // Each item needs a non-null track type, since name() is called on it.
                entry.put("trackType", item.trackType.name());
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = stringOrNull(json, "playlistId");
            p.title = stringOrNull(json, "title");
            p.assetFolder = stringOrNull(json, "assetFolder");
            p.ownerClassName = stringOrNull(json, "ownerClassName");
            // These keys must be present and hold enum names; a missing key throws JSONException.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(stringOrNull(entry, "uri"), stringOrNull(entry, "title"),
                        stringOrNull(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.album = stringOrNull(entry, "album");
                item.artist = stringOrNull(entry, "artist");
                item.year = stringOrNull(entry, "year");
                p.items.add(item);
            }
            // Read last, after the items exist, so setCurrentIndex can check it against them: an
            // index past the end becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        // A null field is written by leaving its key out.
        private static String stringOrNull(JSONObject json, String key) throws JSONException {
            return (json.isNull(key) ? null : json.getString(key));
        }
    }
}
