/*
 * Runs the three track info lookups, Downloader, AssetInfoTask and FileInfoTask, and records every
 * callback in order in `heard`. Downloader reads a status page from a local HTTP server, and the
 * two tag tasks read metadata registered with the retriever shadow. The listeners check that they
 * run on the main looper and count final callbacks in `ends`. await drives a ServiceHost until
 * that count reaches the number of lookups started.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track info lookups: stream figures from a status page on 127.0.0.1, tags through the retriever. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    /**
     * Callbacks in arrival order; an error adds its code and then the reply. Only info and tag
     * callbacks raise `ends`.
     */
    private final List<Object> heard = new ArrayList<>();
    private int ends;
    private int lookups;
    private HttpServer server;
    /**
     * The handler reads these fields on each request, so one server can give successive downloads
     * different replies.
     */
    private int status;
    private String page;

    private final Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            heard.add(info);
            ends++;
        }

        // onError does not end a lookup. The failure test shows that an empty info callback
        // follows, and that callback is what await waits for.
        @Override
        public void onError(String html, int code) {
            heard.add(code);
            heard.add(html);
        }
    };

    private final TrackInfoListener tagListener = info -> {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        heard.add(info);
        ends++;
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the Downloader on a stream whose server answers 7.html with this status and page. */
    private void download(int status, String page) throws IOException {
        this.status = status;
        this.page = page;
        // The server is created once per test and reused by later downloads in that test.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/7.html", exchange -> {
                byte[] body = this.page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(this.status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        // Only /7.html has a handler, so the figures must come from that page and not from the
        // /stream path passed in.
        new Downloader(downloadListener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        await();
    }

    /** Waits until one more lookup has ended with its last callback. */
    private void await() {
        // `ended` is the count this lookup must reach. A ServiceHost with no services only idles
        // the loopers and polls.
        int ended = ++lookups;
        new ServiceHost(RuntimeEnvironment.getApplication()).runUntil(() -> ends == ended);
    }

    @Test
    public void downloaderReadsTheFiguresOfTheStatusLine() throws IOException {
        // Six figures come before the title, and the title keeps its own comma, so only the first
        // six commas split the line.
        download(200, "<html><body>3,1,9,32,2,128,Artist - Song, Part 2</body></html>");

        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(Arrays.asList(3, 1, 9, 32, 2, 128, "Artist - Song, Part 2"), Arrays.asList(info.currentListeners,
                info.streamStatus, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate,
                info.getSongTitle()));
    }

    @Test
    public void downloaderReportsAFailureWithTheReplyThenTheEmptyInfo() throws IOException {
        // A page without the figures reports -1 with the page, and status 500 reports -3 with the
        // body; each failure is followed by the empty info.
        download(200, "<html><body>Not a status</body></html>");
        download(500, "Server error");

        // ShoutcastInfo has no equals(): the lists match only with that very instance.
        assertEquals(Arrays.asList(-1, "<html><body>Not a status</body></html>", ShoutcastInfo.empty(),
                -3, "Server error", ShoutcastInfo.empty()), heard);
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfTheAsset() throws IOException {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio578674/playlist_1018935_245788_578674/track1.ogg");
        // The shadow keys metadata by data source, so the task must read from an equal source
        // built from the same descriptor.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        new AssetInfoTask(tagListener).execute(afd);
        await();

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Artist", "Album", "2001"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void fileInfoTaskReadsTheTagsOfAFileAndNullWithoutTags() {
        // Metadata is keyed by path. The tagged file gives only an artist, and the untagged path
        // yields a null result, which still ends its lookup.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

        new FileInfoTask(tagListener).execute("/music/tagged.ogg");
        await();
        new FileInfoTask(tagListener).execute("/music/plain.ogg");
        await();

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Artist", null, null), Arrays.asList(info.artist, info.album, info.year));
        assertEquals(2, heard.size());
        assertNull(heard.get(1));
    }
}
