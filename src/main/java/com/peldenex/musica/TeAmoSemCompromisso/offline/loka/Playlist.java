/*
 * PlaylistExpander turns a screen's index-aligned resource arrays into items. PlaylistFile writes
 * a playlist to private storage as JSON with a timestamp and reads it back. The Playlist itself
 * answers index queries, shuffles, and steps through its items with wrap-around. The current index
 * is either -1 or a valid position: setCurrentIndex, shuffle, previous and next each keep it so.
 * Metadata fields are copied one by one in build, toJson and fromJson, so a new field has to be
 * added in all three.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, its play modes and the metadata the
 * playlist managers copy. The screens share one instance with AudioService while it plays the
 * list, and the cache sync task reads it from a worker thread, so the item list is guarded by
 * this object's lock.
 */
public class Playlist {
    /**
     * Both mode enums are saved by name and read back with valueOf, so renaming a constant makes
     * older files load as FAILED.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Path id of the form "Audio5786NN/playlist_…"; it is also the asset folder of the tracks. */
    public String id;
    public String ownerClassName;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public String title, author, description, info, album, artist, year, genre, imageUrl, category,
            language, type, owner, messageBefore, messageAfter, mode, options, extras;
    public long creationTime, modificationTime;
    public int flags;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current item.
     */
    private int currentIndex = -1;

    /**
     * True when the list is built by the playlist manager from the track arrays: both arrays hold
     * entries and line up by index. Otherwise the screen builds it at once.
     */
    public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        String[] types = c.getResources().getStringArray(trackTypesRes);
        String[] files = c.getResources().getStringArray(trackFilesRes);
        // For example, 3 types and 3 files give true, 0 files give false, and 3 files with 2 types
        // give false.
        return files.length > 0 && types.length == files.length;
    }

    /** Nothing needs preparing before the screens compare their list with the service's. */
    public static void prepareMerge() {
    }

    /**
     * Returns null for any index out of range, including -1.
     */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Null when there is no current item.
     */
    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized void setCurrentIndex(int index) {
        // An out-of-range index clears the current item instead of keeping the old one;
        // setCurrentIndex(5) on a 3-item list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // isCurrentIndex(-1) is true while there is no current item.
        return index == currentIndex;
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int indexOf(AudioItem item) {
        // Matches by AudioItem's equals and returns the first match.
        return items.indexOf(item);
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1. With duplicate uris, the first position
            // wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the other list has this id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // The other list is copied under its own lock, then compared under this one. Neither lock
        // is held while taking the other, so two threads comparing a pair in opposite directions
        // cannot deadlock.
        List<AudioItem> theirs;
        synchronized (other) {
            theirs = new ArrayList<>(other.items);
        }
        synchronized (this) {
            return items.equals(theirs);
        }
    }

    /** Puts the items in a random order; the current track stays current at its new place. */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // Example: from [A, B, C] with B current at index 1, a shuffle to [C, A, B] gives index 2.
        // If an equal item appears twice, indexOf picks the first one.
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    /** Moves to the previous item, from the first to the last. */
    public synchronized void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From index 0, or from -1 with no current item, it goes to the last item; in a 3-item
        // list, 0 becomes 2.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }

    /** Moves to the next item, from the last to the first. */
    public synchronized void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // From -1 it goes to 0; in a 3-item list, 2 becomes 0.
        currentIndex = currentIndex + 1 >= items.size() ? 0 : currentIndex + 1;
    }

    /**
     * putOpt leaves out null values, and fromJson reads missing keys back as null through
     * optString. The metadata fields are read without the lock; only the item loop holds it.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("id", id);
        json.putOpt("ownerClassName", ownerClassName);
        json.putOpt("name", name);
        json.putOpt("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.putOpt("title", title);
        json.putOpt("author", author);
        json.putOpt("description", description);
        json.putOpt("info", info);
        json.putOpt("album", album);
        json.putOpt("artist", artist);
        json.putOpt("year", year);
        json.putOpt("genre", genre);
        json.putOpt("imageUrl", imageUrl);
        json.putOpt("category", category);
        json.putOpt("language", language);
        json.putOpt("type", type);
        json.putOpt("owner", owner);
        json.putOpt("messageBefore", messageBefore);
        json.putOpt("messageAfter", messageAfter);
        json.putOpt("mode", mode);
        json.putOpt("options", options);
        json.putOpt("extras", extras);
        json.put("creationTime", creationTime);
        json.put("modificationTime", modificationTime);
        json.put("flags", flags);
        JSONArray tracks = new JSONArray();
        synchronized (this) {
            for (AudioItem item : items) {
                JSONObject track = new JSONObject();
                track.putOpt("uri", item.uri);
                track.putOpt("title", item.title);
                track.putOpt("description", item.description);
                track.putOpt("album", item.album);
                track.putOpt("artist", item.artist);
                track.putOpt("year", item.year);
                track.putOpt("genre", item.genre);
                // Every item needs a source here, because its name is written unconditionally and
                // fromJson requires it.
                track.put("source", item.source.name());
                tracks.put(track);
            }
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * shuffleMode, repeatMode, creationTime, modificationTime, flags, items and each track's
     * source are required. A missing key throws JSONException, and an unknown enum name throws
     * IllegalArgumentException. The loaded list has no current item.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.info = json.optString("info", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.year = json.optString("year", null);
        playlist.genre = json.optString("genre", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.category = json.optString("category", null);
        playlist.language = json.optString("language", null);
        playlist.type = json.optString("type", null);
        playlist.owner = json.optString("owner", null);
        playlist.messageBefore = json.optString("messageBefore", null);
        playlist.messageAfter = json.optString("messageAfter", null);
        playlist.mode = json.optString("mode", null);
        playlist.options = json.optString("options", null);
        playlist.extras = json.optString("extras", null);
        playlist.creationTime = json.getLong("creationTime");
        playlist.modificationTime = json.getLong("modificationTime");
        playlist.flags = json.getInt("flags");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = track.optString("uri", null);
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            item.genre = track.optString("genre", null);
            item.source = AudioItem.TrackType.valueOf(track.getString("source"));
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist from the four index-aligned track arrays. cancel() may come from another
     * thread while expand() runs; a cancelled expander stays cancelled.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        /**
         * state and cancelled are volatile so that a thread other than the expanding one sees
         * their changes.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * Not synchronized: it is filled by the thread running expand and read by build
         * afterwards.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public String id;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String name;
        public String title, author, description, info, album, artist, year, genre, imageUrl,
                category, language, type, owner, messageBefore, messageAfter, mode, options, extras;
        public long creationTime, modificationTime;
        public int flags;

        public PlaylistExpander(Context context) {
            // The owner is the calling component's class; id stays null unless set later.
            ownerClassName = context.getClass().getName();
        }

        /**
         * With no owner given, build derives the owner from the id.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            // The arrays are passed on as files, titles, descriptions, types, which is not the
            // order of this method's parameters.
            return expand(c.getResources().getStringArray(filesRes),
                    c.getResources().getStringArray(titlesRes),
                    c.getResources().getStringArray(descriptionsRes),
                    c.getResources().getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            state = State.RUNNING;
            // Cancellation is checked before each item. A cancelled run keeps the items already
            // added and still ends DONE; cancelling after 2 of 5 files leaves 2 items.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = entry(titles, i);
                item.description = entry(descriptions, i);
                item.source = AudioItem.TrackType.fromString(entry(trackTypes, i));
                items.add(item);
            }
            state = State.DONE;
            return this;
        }

        private static String entry(String[] values, int index) {
            // A null or short array yields an empty string. For example, titles of length 2 at
            // index 3 gives "".
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * The playlist with the expanded items and no current track. Its folder is the path id;
         * without an owner the screen class is taken from the id's first part.
         */
        public Playlist build() {
            // Items are added by reference, so two builds from one expander share the same
            // AudioItem objects.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.ownerClassName = ownerClassName;
            // For the id "Audio578680/playlist_x", this gives this package's name plus
            // ".Audio578680". An id with no slash, or one that starts with a slash, leaves the
            // owner null.
            if (ownerClassName == null && id != null && id.indexOf('/') > 0) {
                playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
            }
            playlist.name = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.info = info;
            playlist.album = album;
            playlist.artist = artist;
            playlist.year = year;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.language = language;
            playlist.type = type;
            playlist.owner = owner;
            playlist.messageBefore = messageBefore;
            playlist.messageAfter = messageAfter;
            playlist.mode = mode;
            playlist.options = options;
            playlist.extras = extras;
            playlist.creationTime = creationTime;
            playlist.modificationTime = modificationTime;
            playlist.flags = flags;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; state is left as it is, and expand stops at its next item.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files, with the time it was written. The
     * state may be set to CANCELLED from another thread; a cancelled or failed load returns
     * normally and leaves no playlist.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED while load runs.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        /**
         * Null until a load reaches DONE, unless one was given to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context c, String filename) throws IOException {
            state = FileState.RUNNING;
            // Cleared first so a cancelled or failed load leaves no playlist behind. If opening or
            // reading throws IOException, the exception propagates and state stays RUNNING.
            playlist = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per chunk of up to 8192 bytes. On cancel, load returns with
                    // state CANCELLED and no playlist.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // Decodes as UTF-8, matching save.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                // Checked again after parsing, so a cancel during parsing still wins and the
                // earlier timestamp is kept.
                if (state != FileState.CANCELLED) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = FileState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (state != FileState.CANCELLED) {
                    state = FileState.FAILED;
                }
            }
        }

        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        /**
         * Needs a playlist, given through the constructor or an earlier load. A JSONException sets
         * FAILED and is rethrown as IOException.
         */
        public void save(Context c, String filename) throws IOException {
            state = FileState.RUNNING;
            byte[] data;
            try {
                JSONObject json = new JSONObject();
                // The timestamp records when the playlist was saved, not when it was built.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                data = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            state = FileState.DONE;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }
    }
}
