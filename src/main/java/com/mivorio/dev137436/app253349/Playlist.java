/*
 * Holds an ordered track list with a current index, and finds the next and previous tracks through
 * a cached play order. That order is rebuilt, and reshuffled in SHUFFLE mode, whenever the track
 * count or the shuffle mode changes. PlaylistBuilder makes instances from parallel resource arrays
 * and, when expansion is automatic, fetches podcast feeds and .pls/.m3u lists over HTTP.
 * FileHandler saves an instance as JSON in the app's files directory and restores it; readHeader
 * must run before readPlaylist. Both extend Job, whose volatile state lets another thread cancel a
 * build or a file step between its stages.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks a screen shows and the audio service plays, with the current index and the play
 * modes. Screens and the service share one instance, so either may move the index or the state.
 */
public class Playlist {

    /**
     * OFF stops next() and previous() at the ends, and ALL_TRACKS wraps them round. ONE_TRACK only
     * changes next(COMPLETED), which then returns the current index unchanged.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Switching between these modes rebuilds the play order on the next call to next() or
     * previous().
     */
    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    /** AUTOMATIC: build() fetches feeds and stream playlists; MANUAL: entries stay as given. */
    public enum ExpandMode {
        AUTOMATIC, MANUAL
    }

    /**
     * Only COMPLETED is affected by ONE_TRACK; a MANUAL advance always moves through the play
     * order.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** The first stream address of a .pls (File1=...) or .m3u reply. */
    private static final Pattern STREAM_ENTRY = Pattern.compile("(?im)^\\s*(?:File\\d+=)?(\\w+://\\S+)");

    /**
     * Set from the builder's path, for example "Podcasts/Daily", and the only field isSameList
     * compares.
     */
    public String id = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    public String link = "";
    /** The asset subfolder of the tracks: the first segment of the builder's path. */
    public String assetFolder = "";
    public String ownerClassName = "";
    /** The owning section's name, never empty: the first segment of the builder's path. */
    public String ownerName = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /**
     * FileHandler does not save this, so a restored playlist starts as Stopped. PlaylistAdapter
     * picks its label by this enum's ordinal.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by build() and readPlaylist; positions in this list are the indexes every other
     * method uses.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /** The order next() and previous() follow: the indexes, shuffled in SHUFFLE mode. */
    private List<Integer> playOrder;
    /**
     * Records whether playOrder was built shuffled, so getPlayOrder can detect a change of
     * playlistMode and rebuild the order.
     */
    private boolean shuffled;

    /**
     * Package-private, so code outside the package gets instances from PlaylistBuilder.build() or
     * FileHandler.readPlaylist().
     */
    Playlist() {
    }

    /** Playlists need no loading before use; kept for the callers that ask. */
    public static void ensureLoaded() {
    }

    /** True when a track must be fetched to be known: a podcast feed, or a .pls or .m3u stream list. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The arrays are parallel: types[i] describes files[i]. Each type must be an
        // AudioItem.Type constant name, or valueOf throws IllegalArgumentException. The loop stops
        // at the first expandable entry, and empty arrays give false.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (isExpandable(AudioItem.Type.valueOf(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandable(AudioItem.Type type, String file) {
        // Lower-casing makes the suffix test case-insensitive, so "Radio.PLS" counts. A PODCAST
        // entry counts whatever its file name.
        String name = file.toLowerCase();
        return type == AudioItem.Type.PODCAST || name.endsWith(".pls") || name.endsWith(".m3u");
    }

    /** The body of an http(s) reply; an error status throws. */
    static String readText(String url) throws IOException {
        // Each connect and each read waits up to 15 s, so a fetch can block for a long time and
        // runs on the managers' worker thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // SHOUTcast servers answer a browser's agent only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // The body is decoded as UTF-8 whatever charset the server declares.
            return read(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        } finally {
            // Runs in finally, so the connection is released whether the read succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * Appends '\n' after every line, so CRLF replies come back with LF endings and a non-empty
     * text always ends in a newline. Closing the BufferedReader also closes the reader and stream
     * it wraps.
     */
    private static String read(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        try {
            StringBuilder text = new StringBuilder();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                text.append(line).append('\n');
            }
            return text.toString();
        } finally {
            in.close();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        // Gives null rather than throwing, so getCurrentItem is null whenever currentIndex is -1
        // or out of range.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Precondition: isValidIndex(index); otherwise the null from getItem is dereferenced.
     */
    public String getItemUri(int index) {
        return getItem(index).fileUri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Stores the value as given, with no range check.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches by AudioItem.isSameAs and returns the lowest matching index, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive match on fileUri; returns the lowest such index, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).fileUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, by id, whatever its tracks. */
    public boolean isSameList(Playlist other) {
        // A null argument gives false. contentEquals is the track-by-track test.
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same order, with the same current track. */
    public boolean contentEquals(Object other) {
        // Checks type, size and current index first, then compares tracks pairwise with isSameAs.
        // Title, modes and playback state are not compared.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()
                || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the track that follows in the play order and returns its index, or -1 (the index
     * unchanged) past the end when the repeat mode is not ALL_TRACKS. A finished track repeats
     * itself in ONE_TRACK mode.
     */
    public int next(AdvanceReason reason) {
        // Replay case: the index is returned unchanged so the caller restarts the same track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        List<Integer> order = getPlayOrder();
        // indexOf gives -1 when currentIndex is not in the order, for example -1 before anything
        // plays, so position becomes 0 and the first track in the order is chosen. With order [2,
        // 0, 1] and current 0, position is 2, so index 1 follows.
        int position = order.indexOf(currentIndex) + 1;
        // With order [0, 1, 2] and current 2, position is 3. ALL_TRACKS wraps it to 0; other modes
        // return -1. An empty order gives position 0 equal to size 0 and always returns -1.
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the track before in the play order, as next() does backwards. */
    public int previous() {
        List<Integer> order = getPlayOrder();
        // With no current track (-1), position is -2, so ALL_TRACKS selects the last entry of the
        // order and other modes return -1.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return -1;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Cached between calls, so a shuffle stays fixed while tracks play. It is rebuilt as 0..n-1,
     * shuffled in SHUFFLE mode, when its length or its shuffle flag no longer matches.
     */
    private List<Integer> getPlayOrder() {
        if (playOrder == null || playOrder.size() != items.size() || shuffled != (playlistMode == PlaylistMode.SHUFFLE)) {
            playOrder = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                playOrder.add(i);
            }
            shuffled = playlistMode == PlaylistMode.SHUFFLE;
            if (shuffled) {
                // Each rebuild in SHUFFLE mode produces a fresh permutation, so the previous
                // shuffle order is lost.
                Collections.shuffle(playOrder);
            }
        }
        return playOrder;
    }

    /**
     * What the playlist managers follow between their steps: a job is pending, running (READING
     * or WRITING), done, failed or cancelled. A cancel from another thread is never overwritten.
     */
    public static class Job {

        /**
         * setState never leaves CANCELLED. DONE and FAILED can still be replaced by a later step,
         * as readPlaylist does after readHeader.
         */
        public enum State {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a cancel() made on another thread is seen by the worker running the step.
         */
        public volatile State state = State.PENDING;

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.READING || state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public void cancel() {
            // Unconditional, even over DONE or FAILED; every later setState call then returns
            // false.
            state = State.CANCELLED;
        }

        /** False when the job was cancelled; the step should then stop. */
        boolean setState(State next) {
            // Example: while READING, setState(DONE) sets DONE and returns true; after cancel(),
            // setState(DONE) keeps CANCELLED and returns false.
            if (state != State.CANCELLED) {
                state = next;
            }
            return state == next;
        }
    }

    /**
     * Builds a playlist from the track arrays. Its path ("Section/name") is the playlist's id, and
     * its first segment is the owner's name and the asset folder. build() fetches what needs it,
     * so it blocks: the managers run it on their worker thread.
     */
    public static class PlaylistBuilder extends Job {

        public String path = "";
        public String title = "";
        public String description = "";
        public String author = "";
        public String imageUrl = "";
        public String link = "";
        public String ownerClassName = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Leaves every field at its default, so the path is empty and build() gives an empty
         * ownerName.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            // Stored as path, from which build() derives the id, ownerName and assetFolder.
            this.path = id;
            this.title = title;
        }

        public PlaylistBuilder loadFromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            // The four arrays are parallel and are passed to addTracks in this order.
            return addTracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(typesArrayRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the count, so a shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException. Calls accumulate, because tracks is appended to and
            // never cleared.
            for (int i = 0; i < files.length; i++) {
                AudioItem track = new AudioItem();
                track.fileUri = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = AudioItem.Type.valueOf(types[i]);
                tracks.add(track);
            }
            return this;
        }

        /**
         * A podcast entry becomes its feed's episodes; a .pls or .m3u entry takes its stream's
         * address. Null when a fetch fails (hasFailed) or the build is cancelled (isCancelled).
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            // Example: path "Podcasts/Daily" gives ownerName and assetFolder "Podcasts"; a path
            // without '/' is used whole.
            playlist.ownerName = path.split("/")[0];
            playlist.assetFolder = playlist.ownerName;
            playlist.repeatMode = repeatMode;
            playlist.playlistMode = playlistMode;
            try {
                for (AudioItem track : tracks) {
                    // Checked before each track, so a cancel takes effect between fetches while
                    // the fetch in progress still finishes. The first call also moves a PENDING
                    // job to READING.
                    if (!setState(State.READING)) {
                        return null;
                    }
                    // MANUAL keeps every entry as given, feeds and .pls files included; in
                    // AUTOMATIC mode plain entries pass through unchanged.
                    if (expandMode == ExpandMode.MANUAL || !isExpandable(track.type, track.fileUri)) {
                        playlist.items.add(track);
                    } else if (track.type == AudioItem.Type.PODCAST) {
                        // The feed entry itself is not kept: it is replaced by zero or more
                        // episodes, appended in feed order.
                        readFeed(track.fileUri, playlist.items);
                    } else {
                        Matcher entry = STREAM_ENTRY.matcher(readText(track.fileUri));
                        if (!entry.find()) {
                            throw new IOException("No stream in " + track.fileUri);
                        }
                        // The entry keeps its title, description and type and takes the resolved
                        // address. The builder's track is the same object, so it changes too.
                        track.fileUri = entry.group(1);
                        playlist.items.add(track);
                    }
                }
            } catch (IOException e) {
                // Any failed fetch or parse ends the whole build. Tracks already added are
                // discarded, and the job becomes FAILED unless it was cancelled.
                e.printStackTrace();
                setState(State.FAILED);
                return null;
            }
            // A cancel that arrives after the last track still turns the result into null.
            return setState(State.DONE) ? playlist : null;
        }

        /**
         * One REMOTE track per feed item with an enclosure: title, description, pubDate,
         * enclosure url and itunes:duration; artist is the itunes author, album the channel title.
         */
        private void readFeed(String url, List<AudioItem> episodes) throws IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // The whole feed is downloaded as text before parsing starts.
                parser.setInput(new StringReader(readText(url)));
                // episode is null outside an item; tags seen then set the channel defaults for the
                // items that follow.
                AudioItem episode = null;
                String album = "";
                String author = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    // Only an item whose enclosure gave a non-empty address is kept, so items
                    // without audio are dropped.
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (episode.fileUri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        // Each episode starts with the author and title last seen outside any
                        // item, as its artist and album. An author tag inside the item replaces
                        // the artist.
                        episode = new AudioItem();
                        episode.type = AudioItem.Type.REMOTE;
                        episode.artist = author;
                        episode.album = album;
                    } else if (episode == null) {
                        if ("title".equals(name)) {
                            // Every title outside an item overwrites album, so the latest such
                            // title before an item is the one it takes.
                            album = parser.nextText();
                        } else if ("author".equals(name)) {
                            author = parser.nextText();
                        }
                    } else if ("enclosure".equals(name)) {
                        // Only the url attribute is used; the enclosure's other attributes are
                        // ignored.
                        episode.fileUri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        episode.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        episode.pubDate = parser.nextText();
                    } else if ("author".equals(name)) {
                        episode.artist = parser.nextText();
                    } else if ("duration".equals(name)) {
                        // seconds, mm:ss or hh:mm:ss
                        for (String part : parser.nextText().trim().split(":")) {
                            // Each part multiplies the running total by 60 and then adds itself:
                            // from 0, "1:02:03" gives 3723 and "45" gives 45. An empty or
                            // non-numeric part throws NumberFormatException.
                            episode.duration = episode.duration * 60 + Integer.parseInt(part);
                        }
                    }
                }
            } catch (XmlPullParserException | NumberFormatException e) {
                // Rethrown as IOException so that build() handles every failure in one catch; the
                // message names the feed's url.
                throw new IOException(url + ": " + e.getMessage());
            }
        }
    }

    /**
     * The managers' playlist file in getFilesDir(): a JSON object holding the time it was saved,
     * then the playlist. readHeader reads the file and its time; readPlaylist the playlist itself.
     */
    public static class FileHandler extends Job {

        /**
         * Set by readHeader from the file; write stamps System.currentTimeMillis() when it runs.
         */
        public long savedAtMillis;
        /**
         * Only write reads it; the no-argument constructor leaves it null, for a handler that only
         * reads.
         */
        private final Playlist playlist;
        /**
         * Parsed by readHeader and kept for readPlaylist, which therefore must follow a successful
         * readHeader on the same handler.
         */
        private JSONObject content;

        public FileHandler() {
            this(null);
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException. */
        public void readHeader(Context context, String filename) throws IOException {
            // Returns quietly when cancelled, leaving content and savedAtMillis unset.
            if (!setState(State.READING)) {
                return;
            }
            try {
                // Reads the whole file into memory, so an empty or truncated file fails as a
                // JSONException.
                content = new JSONObject(read(new InputStreamReader(
                        new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8")));
                savedAtMillis = content.getLong("savedAtMillis");
                setState(State.DONE);
            } catch (IOException | JSONException e) {
                setState(State.FAILED);
                // FileNotFoundException and other IOExceptions pass through unchanged; JSON errors
                // become an IOException that names the file.
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage());
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (!setState(State.READING)) {
                return null;
            }
            try {
                // Every key that write() stores is required. A missing one throws JSONException,
                // which leaves the job FAILED and is rethrown as IOException.
                JSONObject json = content.getJSONObject("playlist");
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.title = json.getString("title");
                loaded.description = json.getString("description");
                loaded.author = json.getString("author");
                loaded.imageUrl = json.getString("imageUrl");
                loaded.link = json.getString("link");
                loaded.assetFolder = json.getString("assetFolder");
                loaded.ownerClassName = json.getString("ownerClassName");
                loaded.ownerName = json.getString("ownerName");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.fileUri = track.getString("fileUri");
                    item.title = track.getString("title");
                    item.description = track.getString("description");
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.pubDate = track.getString("pubDate");
                    item.type = AudioItem.Type.valueOf(track.getString("type"));
                    item.duration = track.getInt("duration");
                    loaded.items.add(item);
                }
                // A cancel during parsing discards the loaded playlist.
                return setState(State.DONE) ? loaded : null;
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e.getMessage());
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Requires the playlist given to the constructor. The keys written below must stay in
            // step with those readPlaylist reads.
            if (!setState(State.WRITING)) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("fileUri", item.fileUri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("pubDate", item.pubDate)
                            .put("type", item.type.name())
                            .put("duration", item.duration));
                }
                // savedAtMillis records when this write ran. playbackState is not saved.
                JSONObject json = new JSONObject()
                        .put("savedAtMillis", System.currentTimeMillis())
                        .put("playlist", new JSONObject()
                                .put("id", playlist.id)
                                .put("title", playlist.title)
                                .put("description", playlist.description)
                                .put("author", playlist.author)
                                .put("imageUrl", playlist.imageUrl)
                                .put("link", playlist.link)
                                .put("assetFolder", playlist.assetFolder)
                                .put("ownerClassName", playlist.ownerClassName)
                                .put("ownerName", playlist.ownerName)
                                .put("repeatMode", playlist.repeatMode.name())
                                .put("playlistMode", playlist.playlistMode.name())
                                .put("currentIndex", playlist.currentIndex)
                                .put("items", tracks));
                // FileOutputStream replaces any existing contents, and closing in finally releases
                // the file even when the write throws.
                Writer out = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try {
                    out.write(json.toString());
                } finally {
                    out.close();
                }
                // DONE is set only after close succeeded; a cancel during the write leaves
                // CANCELLED even though the file was written.
                setState(State.DONE);
            } catch (IOException | JSONException e) {
                setState(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage());
            }
        }
    }
}
