/*
 * Exercises the offline audio cache end to end: a JDK HttpServer on a free local port serves a
 * fixed 20000-byte body, intents start AudioCacheService through ServiceHost, and the tests check
 * entry status, the stored file, the saved map file and playback from that file. Each test begins
 * with a new service selected on the shared cache file. tearDown stops the hosted services, then
 * releases any stalled reply, then stops the server.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache through AudioCacheService's intents, downloading from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix that the service's action and extra names are built on, as in P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";
    private static final String CACHE = "audio_cache.dat";
    private static final byte[] BODY = new byte[20000];

    static {
        // Each byte holds its index cut to the low eight bits, so index 300 stores 44; a missing
        // or misplaced chunk then shows up when the stored file is compared with BODY.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    private Application app;
    private ServiceHost host;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    /** Lets a "stall" reply send the rest of its body. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; uri reads the real one back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        cache = start();
    }

    @After
    public void tearDown() {
        // Its receivers would otherwise hear the next test's broadcasts.
        host.stopAll();
        // Counting down here lets a handler still waiting in a stall reply finish its body instead
        // of holding its thread for up to ten seconds while the server stops.
        release.countDown();
        server.stop(0);
    }

    /** A new service on the shared file, with no map in memory, selecting it as the screens do. */
    private AudioCacheService start() {
        AudioCacheService.putCache(CACHE, null);
        host = new ServiceHost(app);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.select(CACHE);
        host.run();
        return service;
    }

    /**
     * Every path gets status 200 and the full 20000-byte length; only the Content-Type depends on
     * the path, text/html for names ending ".html" and audio/mpeg otherwise. The first 1000 bytes
     * are flushed before the rest so a reader can see a partial file, and for paths starting with
     * "/stall" the rest waits on release for at most ten seconds.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BODY, 0, 1000);
            out.flush();
            if (path.startsWith("/stall")) {
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(BODY, 1000, BODY.length - 1000);
        } catch (InterruptedException e) {
            // Wrapping keeps the handler's IOException signature; the exchange then ends without
            // the rest of the body.
            throw new IOException(e);
        }
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * An explicit intent to the service, its action built from the given name and the track key
     * carried in the FROM_URI extra.
     */
    private void send(String action, String key) {
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", key));
    }

    /**
     * Sends DOWNLOAD for the key and runs the host until the entry reaches the expected status.
     */
    private void download(String key, CacheItem.Status result) {
        send("DOWNLOAD", key);
        host.runUntil(() -> cache.getItem(key).status == result);
    }

    @Test
    public void downloadStoresTheFileAndMarksTheEntryDownloaded() throws IOException {
        String key = uri("song.mp3");
        download(key, CacheItem.Status.DOWNLOADED);

        assertTrue(cache.isCached(key));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(key)).toPath()));
        // serve records the request's Accept header, so this shows the download asked for any
        // audio type.
        assertEquals("audio/*", accept);

        // A request for a track already in the cache leaves the service out of the foreground.
        send("DOWNLOAD", key);
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theSavedMapIsLoadedByANewService() {
        String key = uri("song.mp3");
        download(key, CacheItem.Status.DOWNLOADED);
        String path = cache.getFilePath(key);
        // The test waits for the map file to appear before destroying the service, since the
        // restart below reads the map back from that file.
        host.runUntil(() -> app.getFileStreamPath(CACHE).exists());

        cache.onDestroy();
        cache = start();
        assertTrue(cache.isCached(key));
        assertEquals(path, cache.getFilePath(key));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(key).status);

        // A change made after a save has written the file, before its result arrives, is saved
        // by the next save of changes.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        // Only the workers run, so the save writes the file while its result has not yet reached
        // the service.
        host.runWorkers();
        // The clock moves on one second so the change below is not made in the same instant as the
        // save already in progress.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setItemStatus(key, CacheItem.Status.READY);
        host.run();
        // With ONLY_IF_CHANGED set, this save writes only when the map counts as changed; finding
        // READY after the restart shows the change was kept.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.run();
        cache.onDestroy();
        cache = start();
        assertEquals(CacheItem.Status.READY, cache.getItem(key).status);
    }

    @Test
    public void anotherCacheFileIsReadAgainAtEachLoad() throws IOException {
        String key = uri("old.mp3");
        // An empty map saved under another name; the first LOAD reads it, so a second LOAD that
        // kept this first result would report the key as not cached.
        new AudioCacheMap(null).save(app, "other.dat");
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "other.dat");
        app.startService(load);
        host.run();

        AudioCacheMap changed = new AudioCacheMap(null);
        changed.setPath(key, "/music/old.mp3");
        changed.setDownloaded(key, true);
        changed.save(app, "other.dat");
        app.startService(load);
        host.run();
        assertTrue(AudioCacheService.getCache("other.dat").isCached(key));
    }

    @Test
    public void deleteRemovesTheFile() {
        String key = uri("song.mp3");
        download(key, CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getFilePath(key));

        send("DELETE", key);
        // A delete returns the entry to READY rather than removing it, so the wait is on that
        // status.
        host.runUntil(() -> cache.getItem(key).status == CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
    }

    @Test
    public void anHtmlReplyIsRefused() {
        String key = uri("page.html");
        // The ".html" name makes serve answer text/html, which the service refuses with ERROR and
        // no file at the entry's path.
        download(key, CacheItem.Status.ERROR);

        assertFalse(cache.isCached(key));
        assertFalse(new File(cache.getFilePath(key)).exists());
    }

    @Test
    public void aConnectionThatThrowsARuntimeExceptionEndsInError() {
        // HttpURLConnection throws a RuntimeException, not an IOException, for a port out of
        // range, as it can when a cancel disconnects it while it waits for the reply.
        String key = "http://127.0.0.1:99999/song.mp3";
        download(key, CacheItem.Status.ERROR);

        // A failed download also has to leave the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String key = uri("stall.mp3");
        send("DOWNLOAD", key);
        host.run();
        File file = new File(cache.getFilePath(key));
        // Once the file holds exactly the first 1000 bytes, the reply is stalled mid-body and the
        // download is known to be running.
        host.runUntil(() -> file.length() == 1000);

        cache.cancelDownload(key);
        host.run();
        // The reply is released only after the cancel, so the rest of the body still arrives, and
        // the download must nonetheless end CANCELLED and remove its partial file.
        release.countDown();
        host.runUntil(() -> cache.getItem(key).status == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
    }

    @Test
    public void aScreenCacheFileIsMergedIntoTheSharedOne() throws IOException {
        String key = uri("old.mp3");
        // A screen's own map file holding one downloaded entry whose path lies outside the cache
        // folder.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(key, "/music/old.mp3");
        old.setDownloaded(key, true);
        old.save(app, "Audio578684_cache.dat");

        cache.mergeAndDelete("Audio578684_cache.dat");
        // The merge counts as finished once the screen's file is gone.
        host.runUntil(() -> !app.getFileStreamPath("Audio578684_cache.dat").exists());
        assertTrue(cache.isCached(key));

        // A full save and then a new service show the merged entry reached the shared file with
        // its own path.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        host.run();
        cache.onDestroy();
        cache = start();
        assertTrue(cache.isCached(key));
        assertEquals("/music/old.mp3", cache.getFilePath(key));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() {
        String key = uri("song.mp3");
        download(key, CacheItem.Status.DOWNLOADED);
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the player is given and reports each as 3000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });

        AudioService audio = host.service(AudioService.class);
        // A one-track playlist whose only item is the downloaded key, typed REMOTE_FILE.
        audio.setPlaylist(new Playlist.PlaylistExpander("Audio578684/remote", "Remote")
                .expand(new String[]{key}, new String[]{"Song"}, new String[]{""}, new String[]{"REMOTE_FILE"})
                .build());
        app.startService(new Intent(audio.getPlayAction()).setClass(app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0));
        host.run();

        assertEquals(key, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // The player got exactly one source, the cached file's path, not the remote URI.
        assertEquals(Collections.singletonList(DataSource.toDataSource(cache.getFilePath(key))), sources);
    }
}
