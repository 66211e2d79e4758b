package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The offline cache: key (the track's URI) to its entry, with the local file, whether its download
 * completed, its status and the saved playback position. The service changes a map on the main
 * thread while the loader, saver and updater reach the same instance through
 * AudioCacheService.getCache on their threads, so every access takes this object's lock. The
 * listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Stands for "no map". The service compares with it and swaps it out, so it is never written.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface EntryListener {
        void onEntryDeleted(String key, String path, boolean success);
    }

    public volatile EntryListener entryListener;
    public volatile StatusListener statusListener;

    private final Map<String, CacheItem> entries = new HashMap<>();

    public AudioCacheMap(EntryListener listener) {
        entryListener = listener;
    }

    /**
     * Adds the other map's entries to this one. On a key both maps hold, the other map's entry
     * wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added = new HashMap<>();

        // Copied under the other map's lock and added under this one, so the two locks are never
        // held together.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                added.put(entry.getKey(), copy(entry.getValue()));
            }
        }

        synchronized (this) {
            entries.putAll(added);
        }
    }

    public synchronized boolean isTracked(String key) {
        return entries.containsKey(key);
    }

    /**
     * Only the downloaded flag: whether the file still exists is for the caller to check.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The only change that is signalled: the status listener hears it on this thread. The setters
     * create an entry that is missing.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }

        StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int position) {
        entry(key).progress = position;
    }

    /**
     * A new path means a new download: the entry counts as not downloaded until that download
     * completes, and the file at the old path is deleted, which the entry listener hears of.
     */
    public void setPath(String key, String path) {
        String oldPath;

        synchronized (this) {
            CacheItem item = entry(key);
            oldPath = item.filePath;

            if (oldPath.equals(path)) {
                return;
            }

            item.filePath = path;
            item.downloaded = false;
        }

        File oldFile = new File(oldPath);

        if (oldPath.length() > 0 && oldFile.exists()) {
            boolean success = oldFile.delete();
            EntryListener listener = entryListener;

            if (listener != null) {
                listener.onEntryDeleted(key, oldPath, success);
            }
        }
    }

    /**
     * The stored path of a tracked key. Anything else is taken as a file path: an absolute one as
     * it is, and a relative one inside the folder. The screens pass an item's filePath here.
     */
    public synchronized String getPath(String keyOrPath) {
        CacheItem item = entries.get(keyOrPath);

        if (item != null) {
            return item.filePath;
        }

        if (new File(keyOrPath).isAbsolute()) {
            return keyOrPath;
        }

        return getFolder() + "/" + keyOrPath;
    }

    /**
     * A path in the folder, named after the key's last segment, that neither a file nor another
     * entry uses yet. Two downloads of the same name thus never share a file.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getFolder(), name);

        for (int n = 1; file.exists() || isUsed(file.getPath()); n++) {
            file = new File(getFolder(), n + "_" + name);
        }

        return file.getPath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : entries.values()) {
            if (item.filePath.equals(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The app's folder inside the shared music folder. It needs no Context, so every map, and the
     * service that creates it, agree on it without being told.
     */
    public String getFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MusicOffline").getPath();
    }

    /**
     * A copy of the entry, so a caller on another thread reads one consistent state. Never null: an
     * untracked key gives an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);

        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }

        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Reads a map from the app's file of that name, as save writes it: a JSON object of key to
     * entry. A missing file throws FileNotFoundException, an unreadable one IOException. The new
     * map has no listeners.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];

        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(data);
        }

        AudioCacheMap map = new AudioCacheMap(null);

        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));

            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.downloaded = entry.getBoolean("downloaded");
                item.filePath = entry.getString("filePath");
                item.progress = entry.getInt("progress");
                map.entries.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }

        return map;
    }

    /**
     * Writes the map to the app's file of that name, replacing it.
     */
    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();

        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("status", item.status.name())
                            .put("downloaded", item.downloaded)
                            .put("filePath", item.filePath)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
