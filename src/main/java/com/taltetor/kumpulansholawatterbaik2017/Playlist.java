/*
 * Holds the tracks, a play order of indexes into them, and a current index that is either -1 or a
 * valid index. setCurrentIndex enforces this, and advance and previous only take values from the
 * play order. playOrder yields the shuffled order list in SHUFFLE mode and a fresh 0..n-1 list
 * otherwise. PlaylistExpander builds instances from resource arrays and blocks on the network to
 * expand .m3u and .pls links. PlaylistFile stores a playlist as JSON and rebuilds it through
 * PlaylistExpander.build.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and the shuffle and repeat rules for moving through it.
 * The id names its source, e.g. "Audio208634/playlist_1"; asset tracks live in the id's folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: next was asked for; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * build derives folder from this id, and matches compares playlists by it.
     */
    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    public String author;
    public String ownerClassName;
    /**
     * An empty folder makes AudioService open asset uris from the assets root.
     */
    public String folder = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Mirrors the service's state; AudioService writes it in setPlaylist and in each state change.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in, not copied; build hands in a fresh copy so the expander cannot change it
     * later.
     */
    private final List<AudioItem> items;
    // play order: indexes into items, shuffled in SHUFFLE mode
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track, as after construction.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // The order starts as 0..n-1 and only shuffle permutes it afterwards.
        for (int i = 0; i < items.size(); i++) order.add(i);
    }

    /**
     * A list is expandable when one of its URL entries links to a playlist (.m3u or .pls), which
     * expansion fetches and replaces by the entries it lists.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so files with no type entry are never tested.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (isPlaylistLink(AudioItem.Type.parse(types[i]), files[i])) return true;
        }
        return false;
    }

    static boolean isPlaylistLink(AudioItem.Type type, String file) {
        String path = file.toLowerCase().split("[?#]")[0];
        return type == AudioItem.Type.URL && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    /** Playlists hold no shared state to bring in line before they are compared. */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** @return the current index, or -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values clear the current track: with 3 items, setCurrentIndex(5) leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by uri and type; later duplicates are never found.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares uri only and ignores type; a null uri matches an item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** The same source: both were built from the same list. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // In SEQUENTIAL mode both play orders are 0..n-1, so only the item-by-item check below can
        // tell them apart.
        if (other == null || other.size() != size() || !other.playOrder().equals(playOrder())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same source, tracks, play order and current track. */
    public boolean isIdentical(Object other) {
        if (this == other) return true;
        if (!(other instanceof Playlist)) return false;
        Playlist playlist = (Playlist) other;
        // The current index must match as well, so the same list on another track is not
        // identical.
        return matches(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    private List<Integer> playOrder() {
        // Returns the live order list itself in SHUFFLE mode, so callers must only read it.
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    /** Puts the tracks in a new random play order, with the current track first. */
    public void shuffle() {
        // Permutes order even in SEQUENTIAL mode, where it is ignored until SHUFFLE is set.
        // Example: [0,1,2,3] with current 2 shuffles to [3,0,2,1], then becomes [2,3,0,1].
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove(Object), taking out the value rather than the
            // element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. A track that ends repeats under ONE_TRACK; the last
     * track leads back to the first under ALL_TRACKS only.
     *
     * @return whether there is a track to play now
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Only a completed track repeats under ONE_TRACK; MANUAL moves on in every mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> play = playOrder();
        // With no current track, indexOf gives -1 and position 0, the first track in play order.
        // With 3 tracks in order and current 2, position 3 wraps to 0 under ALL_TRACKS and
        // otherwise returns false.
        int position = play.indexOf(currentIndex) + 1;
        if (position >= play.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = play.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; the first leads to the last under ALL_TRACKS.
     *
     * @return whether the index moved
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> play = playOrder();
        // With no current track, position is -2 and the check below returns false even under
        // ALL_TRACKS.
        int position = play.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) return false;
            position = play.size() - 1;
        }
        currentIndex = play.get(position);
        return true;
    }

    /**
     * Builds a playlist from the four track arrays, replacing each playlist link by the entries
     * it lists. Cancellable from another thread.
     */
    public static class PlaylistExpander {
        /**
         * States move PENDING to RUNNING in expand, then to DONE. cancel sets CANCELLED at any
         * point, and nothing leaves CANCELLED or DONE.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        public String id;
        public String title;
        public String subtitle;
        public String description;
        public String artwork;
        public String author;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects tracks across expand calls; build copies the list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel is called from another thread while expand runs.
         */
        private volatile int state = PENDING;

        /**
         * The context is unused and id and title stay null, so the built playlist's folder is "".
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four resource arrays. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds the tracks, fetching each playlist link and adding the entries it lists instead. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A second expand after DONE, or any expand after CANCELLED, adds nothing, because the
            // loop runs only while RUNNING.
            if (state == PENDING) state = RUNNING;
            for (int i = 0; i < files.length && state == RUNNING; i++) {
                // Missing type entries parse as ASSET, and missing titles or descriptions become
                // "".
                AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : null);
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                // A link's own title is dropped; its entries take titles from the fetched list and
                // share the link's description.
                if (isPlaylistLink(type, files[i])) {
                    try {
                        addListed(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(title, files[i], description, type));
                }
            }
            if (state == RUNNING) state = DONE;
            return this;
        }

        // Reads an .m3u (one uri a line, titles from #EXTINF) or .pls (FileN=, TitleN=) list.
        private void addListed(String link, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            List<String> uris = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            String pendingTitle = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Reading stops once cancelled; the uris gathered so far are still added below.
                for (String line; (line = reader.readLine()) != null && state == RUNNING; ) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" sets the title "Artist - Song" for the next uri
                    // line.
                    if (line.startsWith("#EXTINF:") && line.contains(",")) {
                        pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        uris.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        titles.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        uris.add(new URL(new URL(link), line).toString());
                        titles.add(pendingTitle != null ? pendingTitle : line);
                        pendingTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            for (int i = 0; i < uris.size(); i++) {
                // When there are fewer titles than uris, the uri itself is the title.
                items.add(new AudioItem(i < titles.size() ? titles.get(i) : uris.get(i), uris.get(i), description, AudioItem.Type.URL));
            }
        }

        public Playlist build() {
            // Copies the items so later expand calls cannot change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.ownerClassName = ownerClassName;
            // "Audio208634/playlist_1" gives the folder "Audio208634"; an id without a slash gives
            // "".
            playlist.folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The current index is still -1 here, so shuffling pins no track first.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        /**
         * A blocked network read is not interrupted; the flag takes effect at the next check.
         */
        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * A playlist kept as a JSON file in the app's files dir, with the time it was written.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread stops read between lines.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Milliseconds when the file was written, restored by read.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a read succeeds.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * Stores only the playlist's text fields and each track's title, uri, description and
         * type. Folder, modes, artist, album and year are left out.
         */
        public PlaylistFile(Playlist playlist) {
            json = new JSONObject();
            try {
                // org.json drops a key put with a null value, so null fields are absent from the
                // file and come back as null from optString.
                json.put("id", playlist.id).put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("ownerClassName", playlist.ownerClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                // Rethrown unchecked because the constructor declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; unreadable contents leave
         * the state FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            state = PlaylistFileState.READING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // On cancel, read returns with json unchanged and the state left CANCELLED.
                    if (state == PlaylistFileState.CANCELLED) return;
                    text.append(line).append('\n');
                }
            }
            try {
                JSONObject read = new JSONObject(text.toString());
                // Contents without a numeric "timestamp" throw here and leave the state FAILED.
                timestamp = read.getLong("timestamp");
                json = read;
                // Moves to DONE only when no cancel arrived meanwhile.
                if (state == PlaylistFileState.READING) state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = PlaylistFileState.WRITING;
            try (OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // The time is stored inside the JSON so read can restore it.
                timestamp = System.currentTimeMillis();
                writer.write(json.put("timestamp", timestamp).toString());
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            if (state == PlaylistFileState.WRITING) state = PlaylistFileState.DONE;
        }

        /** The playlist that was read, or null. */
        public Playlist getPlaylist(Context context) {
            // Works after a successful read, or after a write, since write also ends in DONE.
            if (json == null || state != PlaylistFileState.DONE) return null;
            // Goes through PlaylistExpander.build so folder is derived from the id and the modes
            // return to SEQUENTIAL and OFF. Tracks are added directly, so playlist links are not
            // fetched again.
            PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
            expander.subtitle = json.optString("subtitle", null);
            expander.description = json.optString("description", null);
            expander.artwork = json.optString("artwork", null);
            expander.author = json.optString("author", null);
            expander.ownerClassName = json.optString("ownerClassName", null);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                expander.items.add(new AudioItem(track.optString("title"), track.optString("uri"),
                        track.optString("description"), AudioItem.Type.valueOf(track.optString("type"))));
            }
            return expander.build();
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isReading() {
            return state == PlaylistFileState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistFileState.WRITING;
        }
    }
}
