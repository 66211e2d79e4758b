/*
 * Keeps an in-memory map of audio items keyed by source URI, stores it in named cache files and
 * drives downloads into it, while the loading, saving, downloading and cross-file updating run in
 * the separate services AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater.
 * The service starts those by intent. Four receivers take their local-broadcast results, update
 * the current map, the bookkeeping fields and the download counter, and then re-announce the
 * results as AudioCache broadcasts. A static filename-to-map table is shared through putCache and
 * getCache: a map is registered there before a save and looked up there when a load finishes. A
 * second load or save of the same name is refused while one is in flight, and the foreground
 * notification stays up until the active-download counter falls back to zero.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared table from cache filename to its in-memory map. It is static, so it outlives any one
     * service instance. It stays null until the first putCache creates it, which is why getCache
     * checks for null. Being a ConcurrentHashMap, it never holds null keys or values; putCache
     * turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the file that cacheMap belongs to. It is empty until a file is selected. Downloader
     * results compare their AUDIO_CACHE_FILENAME against it to decide whether they belong here,
     * and the LOAD_CACHE and SAVE_CACHE actions fall back to it when no name is given.
     */
    private String currentFilename = "";
    /**
     * Filename of the save now in flight. saveCache refuses a second save of the same name until
     * a saver result clears it.
     */
    private String savingFilename;
    /**
     * Name of the load now in flight. loadCache refuses to start a second load of this name, and
     * only loader results carrying this name clear it or produce CANCELLED and ERROR broadcasts.
     */
    private String loadingFilename;
    /**
     * File to load once the save in flight has ended. The saver receiver loads it after any of its
     * three outcomes, and loadCache clears it when it starts that same file directly.
     */
    private String pendingFilename = "";
    /**
     * hasChanged compares lastChangeTime with lastSaveTime. For example, with a change at 1000 and
     * a save that started at 1200 and then finished, lastSaveTime is 1200 and nothing is pending.
     * A change at 1300 leaves the map marked changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** Start of the save in flight: once it completes, it covers the changes made before then. */
    private long savingTime;

    /**
     * The receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download results this service counts against activeDownloads. The set is created
     * lazily by trackDownload and reset to null whenever it empties, so isDownloading checks for
     * null first.
     */
    private Set<String> downloadingUris;
    /**
     * Raised once for each download that download() starts, and lowered by each DOWNLOADED,
     * CANCELLED or ERROR result for a tracked URI. When it reaches zero or below, it is clamped to
     * 0, the map is saved if it changed, and the foreground notification is removed. The clamp
     * keeps extra results from pushing it negative.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate, so every broadcast method and every receiver registration depends on
     * onCreate having run. These are local broadcasts, so they stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles the three outcomes of AudioCacheSaver. Each outcome counts only when its FILENAME
     * equals savingFilename. Each one clears savingFilename and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");

                // A result for any other name, such as a save that a later save of another file
                // replaced, is ignored here and leaves the current save's state untouched.
                if (filename != null && filename.equals(savingFilename)) {
                    // savingTime is used rather than the current time. If a save starts at 500, an
                    // item changes at 700 and the save ends at 900, lastSaveTime becomes 500,
                    // which is below 700, so hasChanged stays true and the next saveIfChanged
                    // writes the newer change.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    // Clearing the name lets a later save of the same file through the check in
                    // saveCache.
                    savingFilename = "";

                    // The pending load runs only after the save result has arrived, and this
                    // happens for SAVED, CANCELLED and ERROR alike.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");

                // Unlike SAVED, this leaves lastSaveTime unchanged, so the map stays marked
                // changed and the next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");

                // A failed save also keeps the map marked changed. broadcastError sends no
                // filename, so listeners cannot tell which save failed.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of AudioCacheLoader. A MERGE_AND_DELETE extra set to true marks results
     * of mergeAndDelete requests, and those follow separate rules from normal loads of the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean success = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.MERGE_AND_DELETE", false);

                    // In merge mode the map just loaded for the other file takes in the current
                    // entries, becomes cacheMap and is stored under currentFilename. The other
                    // file is then deleted in the background, marked not found and dropped from
                    // the shared table. The LOADED broadcast is sent only when that map was found
                    // in the table.
                    if (mergeAndDelete) {
                        // Merge the current entries into the loaded cache, then drop the loaded cache's file
                        if (filename != null && filename.length() > 0) {
                            // Merging the current file into itself is skipped, so success stays
                            // false and nothing is broadcast.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap map = getCache(filename);

                                if (map != null) {

                                    if (map != null) {
                                        map.entryListener = mapListener;
                                        map.statusListener = itemStatusListener;

                                        // The identity check keeps a map from merging into itself.
                                        // A null cacheMap, which is the case after onDestroy,
                                        // leaves the loaded map as it is.
                                        if (map != cacheMap && cacheMap != null) {
                                            map.merge(cacheMap);
                                        }

                                        cacheMap = map;
                                        putCache(currentFilename, cacheMap);
                                    }

                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();

                                    // The file is only deleted when it is present, and the
                                    // deletion runs asynchronously. Its callback ignores the
                                    // result, so a failed delete is not reported.
                                    if (file.exists()) {
                                        new FileDeleter(
                                                new FileDeleter.DeleteCallback() {
                                                    @Override
                                                    public void onDeleteResult(boolean success) {
                                                    }
                                                }
                                        ).execute(path);
                                    }

                                    // The flag is persisted in SharedPreferences, so
                                    // mergeAndDelete skips this name from then on, even after the
                                    // service is restarted.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                    }
                                    success = true;
                                }
                            }
                        }

                        // Bumping lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Only a load of the current file is applied. selectCache with merge on
                        // takes whatever map is now stored under that name; if it is not the
                        // current map, the entries gathered meanwhile are merged into it before it
                        // becomes current.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");

                // As with the saver, only the load in flight is reported, and clearing the marker
                // allows a new load of that name.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.MERGE_AND_DELETE", false);

                // A missing file in merge mode is only recorded, so later mergeAndDelete calls for
                // it do nothing. No broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.MERGE_AND_DELETE", false);

                // Errors of merge-mode loads are silent. Only a failure of the tracked normal load
                // produces an ERROR broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. AUDIO_CACHE_FILENAME names the cache file that was current
     * when the download was requested. A result is applied to cacheMap when that name is the
     * current file or when the current map already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null) && filename.equals(currentFilename);
            String fromUri;

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI");

                // The condition dereferences cacheMap whenever the result is not for the current
                // file, so it needs a map to be present.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Tracking here as well lets the later DOWNLOADED, CANCELLED or ERROR result
                    // for this URI count as one of this service's downloads.
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay runs only after the item is marked downloaded and DOWNLOADED. A
                        // PendingIntent that was already cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be computed before the URI is removed from downloadingUris,
                        // because isDownloading reads that set. Computed afterwards, it would be
                        // false for every result that is not for the current file.
                        boolean wasTracking = (isCurrent || isDownloading(fromUri));

                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);

                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (wasTracking) {
                            activeDownloads--;

                            // When the last counted download ends, the map is saved if it changed
                            // and stopForeground(true) removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The result belongs to another cache file. If the current map also tracks the
                    // URI, the block above has already applied it. The request is forwarded to
                    // AudioCacheUpdater only when the cache name, the URI and the target path are
                    // all non-empty.
                    if (!isCurrent) {
                        // The download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {

                            Intent intentMsg = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All original extras are copied, including any autoplay ones, and
                                // then the filename, KEY and PATH are set explicitly for the
                                // updater.
                                intentMsg.putExtras(intent.getExtras());
                            }

                            intentMsg.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUDIO_CACHE_FILENAME", filename);
                            intentMsg.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.KEY", fromUri);
                            intentMsg.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PATH", path);

                            // On API 26 and above, the platform requires a service started this
                            // way to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentMsg);
                        }
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    long bytes = intent.getLongExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH");
                    // Only the file's base name is shown. For "/data/audio/song.mp3", the last '/'
                    // is at index 11 and the text becomes "song.mp3". A Windows-style path falls
                    // back to the last '\\'. With neither separator, separator stays -1 and the
                    // whole path is shown.
                    int separator = 0;
                    String fileName = "";

                    if (toPath != null) {
                        separator = toPath.lastIndexOf('/');

                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }

                        fileName = toPath;

                        if (separator >= 0) {
                            fileName = fileName.substring(separator + 1);
                        }
                    }

                    // The builder takes int values, so the long byte counts are narrowed and are
                    // exact only up to Integer.MAX_VALUE. The shared builder is changed in place,
                    // so later notifications start from these values.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();

                    // This uses the same id as the foreground notification posted by download(),
                    // so each update replaces that notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // A cancelled download is untracked and counted down the same way as a
                    // completed one, but the item keeps CANCELLED status and is not marked
                    // downloaded.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);

                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0  && (isCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");

                    // A supplied message goes out in the FILE extra of the ERROR action. Without
                    // one, broadcastError sends the same action with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);

                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into another cache file.
     * SAVED always re-announces the download. CANCELLED and ERROR only release this service's
     * tracking and counter, and they broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);

                    // Autoplay is carried through the extras that the downloader receiver copied
                    // into the updater request, and it fires here once the other file has recorded
                    // the download.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The counter is lowered only for a URI that this service tracked, which keeps
                    // results for downloads started elsewhere from lowering it.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);

                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.KEY");

                // Keys that are not tracked here are ignored, so only this service's own downloads
                // lower the counter.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);

                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.KEY");

                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);

                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The method is static so that it works with any Context. It writes "notfound_" plus the
     * filename to the "AudioCacheService" preferences, the same key that mergeAndDelete reads.
     * apply() writes asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty or null filename is ignored. A null map removes the entry, which keeps
     * ConcurrentHashMap's ban on null values. The table is created the first time it is needed.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a table not yet created, or for a name that was never
     * stored.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }

        return null;
    }

    /**
     * Receives the map's reports of entry deletions. On success it sends DELETED; on failure it
     * sends an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
        @Override
        public void onEntryDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field is created when the service object is constructed, before onCreate. onCreate still
     * replaces it if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id in getNotificationBuilder. Low importance together with no badge, lights or
        // vibration keeps the progress notification quiet, and VISIBILITY_SECRET hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // The listener makes every status change bump lastChangeTime, which is what saveIfChanged
        // relies on.
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from an empty name gives saveCache's in-flight check a defined value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no further results arrive while the service
        // shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must come before cacheMap is nulled, because saveCache skips a null map. The
        // receiver is already gone, though, so this instance never sees the save's result.
        saveIfChanged();

        // The map may remain in the shared table, so its listeners are cleared to stop it from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.entryListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work is dispatched by action. START and SET_ITEM do nothing beyond keeping the service
        // started.
        String action = intent.getAction();

        if (action.equals("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START")) {
        }
        else if (action.equals("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI");
            deleteItem(key);
        }
        else if (action.equals("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");

            // With no FILENAME, the current file is used. If both are empty, loadCache does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // completed save.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }

        // START_NOT_STICKY tells the platform not to recreate the service after it is killed,
        // unless new intents arrive.
        return START_NOT_STICKY;
    }

    /**
     * Makes filename the current cache file. It must not be null, and an empty name is ignored.
     * With a different file already current, the old map is stored and saved under its own name,
     * and the new file is selected without merging, so the old entries stay with the old file.
     * With no current file yet, the entries gathered so far are merged into the new one.
     */
    public final void select(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                else if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    selectCache(filename, false);
                }
                else {
                    selectCache(filename, true);
                }
            }
            else {
                selectCache(filename, false);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another file in merge mode. The LOADED branch of the loader
     * receiver then merges the current entries into it and deletes that file. A name already
     * marked not found, or the current file itself, is skipped.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {
                    if (prefs.getBoolean("notfound_" + filename, false)) {
                        notFound = true;
                    }
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME", filename);
                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    /**
     * A null key or a null set both count as not downloading.
     */
    final boolean isDownloading(String key) {
        return downloadingUris != null && key != null && downloadingUris.contains(key);
    }

    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * A cancel request is sent only for QUEUED or DOWNLOADING items. It passes currentFilename, so
     * the CANCELLED result is taken as belonging to the current file.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(key);

                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", key);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when caching is enabled and the item is cached, even when its path is empty and
     * nothing is deleted, or when the delete is still running. Otherwise it returns false. A file
     * that is already gone is reset right away and no broadcast is sent.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0 && CacheSettings.isEnabled() && cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    // On success the item goes back to READY and is no longer
                                    // marked downloaded, which matches what happens when the file
                                    // is already missing.
                                    if (success) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                        ).execute(path);
                    }
                    else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }

                    return true;
                }
                else {
                    return true;
                }
            }
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        // Without a map, callers receive CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }

        // Without a map, the path is an empty string rather than null.
        return "";
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * If the file is not in memory yet, a fresh map is selected and a load is started. The LOADED
     * result then calls this again with merge on. An in-memory map takes over the listeners and,
     * when merge is set, absorbs the current entries.
     */
    private void selectCache(final String filename, boolean merge) {
        AudioCacheMap map =  getCache(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemStatusListener;
            putCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            map.entryListener = mapListener;
            map.statusListener = itemStatusListener;

            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // LOADED results are applied only when their name equals currentFilename, so this
        // assignment decides which load will be kept.
        currentFilename = filename;
    }

    private boolean hasChanged() {
        // True only when a change is strictly newer than the start time of the last completed
        // save.
        return (lastChangeTime > lastSaveTime);
    }

    private StatusListener statusListener;

    /**
     * Every status change marks the map as changed and is broadcast. It is also passed on to
     * statusListener whenever that field is set.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A second load of the same name is refused while it is in flight. A different name replaces
     * loadingFilename, so later CANCELLED or ERROR results for the earlier load no longer match
     * and are ignored.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under currentFilename. When no file is current, saveCache skips the
     * save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Registers the map under the filename before the saver starts, because the saver reads
     * it from the shared caches. Skips empty names, a null map and a file whose save is already in
     * flight.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            putCache(filename, map);
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns true when the key is already downloading, when it is cached and its file exists, or
     * when a download was started. It returns false when there is no map, the key is empty or
     * caching is disabled. A cached item whose file has gone missing falls through to a fresh
     * download, and overwrite skips the cache check entirely.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (!isDownloading(key)) {
            if (cacheMap != null && key != null && key.length() > 0) {

                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    File file = new File(path);

                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }

                if (CacheSettings.isEnabled()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                    // The result of mkdirs is not checked. When the folder already exists, mkdirs
                    // simply returns false.
                    File folder = new File(cacheMap.getFolder());
                    folder.mkdirs();

                    // The target path is stored in the map before the download starts, and TO_PATH
                    // is read back from the map, so both agree on where the file will be.
                    String path = cacheMap.createPath(key);
                    cacheMap.setPath(key, path);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", key);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH", cacheMap.getPath(key));
                    // The accepted and refused MIME types are passed to FileDownloader along with
                    // the request.
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TIMESTAMP", System.currentTimeMillis());

                    if (pendingIntent != null) {
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT", pendingIntent);
                    }

                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // Only a download that is started raises the counter and shows the
                    // notification: its DOWNLOADED, CANCELLED or ERROR result lowers the counter
                    // again, which a request already in the cache or refused would never get.
                    activeDownloads++;
                    // Every started download re-posts the foreground notification under the same
                    // id, which resets its text to empty until progress arrives.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // The key is tracked so that a second download() call for it returns early,
                    // and so that its result lowers the counter.
                    trackDownload(key);
                    return true;
                }
            }
        }
        else {
            return true;
        }

        return false;
    }

    /**
     * ArraySet is used for this small, short-lived set, which is created on the first tracked
     * download.
     */
    private void trackDownload(String key) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }

        downloadingUris.add(key);
    }

    /**
     * The builder is built once and reused. Later calls change only the text and progress on this
     * shared builder, so the title, icon and ongoing flag stay the same.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The status goes out as the enum's name string, and the key goes in the FILE extra.
     */
    final void broadcastStatus(final String key, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATUS", status.name());
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", key);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", key);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", key);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a cache filename, not an item key. Both the saver and the loader receivers use it.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the item cached with its file present, so no download is started
     * and the counter is left unchanged.
     */
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", key);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
