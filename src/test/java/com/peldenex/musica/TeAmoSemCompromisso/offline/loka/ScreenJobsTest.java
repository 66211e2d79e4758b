/*
 * Runs each user-facing job of an audio screen once for every screen name, starting that screen
 * from the home list as a tap would. A fresh ScreenHost per test provides the bound AudioService
 * and AudioCacheService and clears the static state they keep between tests. After each action,
 * ServiceHost.run or runUntil delivers started intents and drains the loopers before the
 * assertions run. Helpers locate rows, menu entries, dialogs and started intents. A local HTTP
 * server stands in for remote tracks and stream status pages.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs every audio screen does, each through the real screen opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each of the ten names makes one run of every test, and the name also serves as that
        // run's display name.
        for (String screen : new String[]{"Audio578674", "Audio578675", "Audio578676", "Audio578677", "Audio578679", "Audio578680",
                "Audio578681", "Audio578682", "Audio578683", "Audio578684"}) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    /**
     * The screen name picks the title string resource and the asset folder, so everything below
     * depends on it.
     */
    private final String screen;
    private Application app;
    private ScreenHost screens;
    /**
     * This is the ScreenHost's own ServiceHost, so run() drives the same service instances that
     * the screens bind to.
     */
    private ServiceHost host;
    private AudioService service;
    private AppCompatActivity activity;
    /**
     * Set only by serve(); when it is set, tearDown stops it after the screens and services close.
     */
    private HttpServer server;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    /**
     * Every test begins with a new ScreenHost, which clears the service's playlist and the cache
     * entry, and then opens this screen from the home screen.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        screens = new ScreenHost();
        host = screens.services;
        service = host.service(AudioService.class);
        activity = startFromHome();
    }

    @After
    public void tearDown() {
        screens.close();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Resource names are built from the screen name at runtime, so the id is looked up by name; it
     * is 0 when no resource has that name.
     */
    private int id(String type, String name) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** Opens this screen from the home screen, by its title, as a tap would. */
    private AppCompatActivity startFromHome() throws Exception {
        Activity home = screens.start(HomeActivity.class, null);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The position is the index of this screen's title in the home list's title array, for
        // example 0 for the first title, or -1 if the title is absent.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_titles))
                .indexOf(app.getString(id("string", screen + "_activity_title")));
        // The click is made without a view. Home records the intent it starts, and open() turns
        // that intent into a real activity.
        list.performItemClick(null, position, position);
        return (AppCompatActivity) screens.open(shadowOf(home).getNextStartedActivity());
    }

    private View row(int position) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView binds view holders only once it has been measured and laid out. A 720x1280
        // layout gives the first rows a place; for a row that was not laid out the holder is null
        // and this call throws.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 1280);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        // Returns the adapter's own item object, so tests that change its uri or source here
        // change what the screen acts on.
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        host.run();
    }

    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        host.run();
    }

    /** Long-presses a row and chooses the entry of this group from the menu the screen builds. */
    private void contextMenu(int position, int group) {
        // Delivers the chosen entry straight to the activity's handler instead of a long press,
        // then lets the services and loopers finish.
        activity.onContextItemSelected(contextItem(position, group));
        host.run();
    }

    private MenuItem contextItem(int position, int group) {
        // The row's own view fills the menu, so the entries are exactly those the screen builds
        // for that row. The first entry in the requested group wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private Intent nextStarted() {
        // Takes the next recorded intent off the queue, so a second call sees the one after it;
        // null when no activity was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A server on 127.0.0.1 that answers every path with this status and body. */
    private String serve(int status, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port. One handler at "/" answers every path, so any
        // path appended to the returned base URL gets the same reply.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // HttpServer reads a length of 0 as chunked, so an empty body would be sent chunked
            // rather than with a fixed length.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes of this screen's bundled track. */
    private byte[] asset(int position) throws IOException {
        // The folder name takes the screen name minus its first five characters, e.g.
        // "Audio578675" gives "578675". The file is the item's current uri, so call this before a
        // test replaces that uri.
        try (InputStream in = app.getAssets().open(screen + "/playlist_1018935_245788_" + screen.substring(5) + "/" + item(position).uri)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, and only the count bytes actually read are
        // copied each time.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private String prefs(String key) {
        // All ten screens use the same preference file name. The lookup gives null when the key
        // was never written.
        return app.getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", 0)
                .getString(key, null);
    }

    @Test
    public void startShowsTheTitlePlaylistAndControlsAndUpGoesHome() {
        assertEquals(app.getString(id("string", screen + "_activity_title")), activity.getSupportActionBar().getTitle());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // The regex strips a trailing space and digits, so "Second track of playlist 2" compares
        // as "Second track of playlist".
        assertEquals("Second track of playlist", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString()
                .replaceAll(" \\d+$", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Nothing has played yet, so the title view holds the no-track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // android.R.id.home is the action bar's Up entry; the assertion checks that it starts
        // HomeActivity.
        menu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theFirstStartExpandsAndSavesALaterStartLoadsAndRefreshExpandsAgain() throws Exception {
        // The start in setUp has already expanded the playlist and saved it. Changing the saved
        // title and starting again proves the later start reads the file, and refresh then
        // rebuilds the list, bringing back "Track 1".
        File file = app.getFileStreamPath(screen + "_playlist.json");
        assertTrue(file.exists());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", "Saved title");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        activity = startFromHome();
        assertEquals("Saved title", item(0).title);

        menu(R.id.refresh);
        assertEquals("Track 1", item(0).title);
    }

    @Test
    public void playbackFollowsTheServiceThroughPauseResumeSeekNextPreviousAndStop() {
        row(1).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // ScreenHost gives every media source a 3000 ms duration, which the screen shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The playback notification must lead back to this screen's activity class.
        Notification playing = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(activity.getClass().getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Advances only the main looper by 500 ms, then checks that the time view's visibility has
        // changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse("the time blinks while paused", before == time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, to 1500 ms, half of the 3000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, service.getPosition());

        click(R.id.next);
        assertEquals("Track 1", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);

        // With repeat off the end of the last track stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Starts row 0 again, so that stop from the menu acts on a playing track.
        row(0).performClick();
        host.run();
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        // The indicators save the mode names as strings and show a toast; the repeat mode reaches
        // the running service at once.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The menu entries set explicit modes rather than toggling them.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));

        // After a fresh start, playing row 0 gives the service ALL_TRACKS, so the saved repeat
        // mode is applied on play.
        activity = startFromHome();
        row(0).performClick();
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackAsText() {
        // With no track chosen, the menu's share text names the app. The context entry on row 1
        // names that row's track instead.
        menu(R.id.share);
        Intent shared = nextStarted();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, 4);
        assertEquals(app.getString(R.string.listening_to, "Track 2"), nextStarted().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for a row's track info and waits for a new info dialog; the screen then forgets it. */
    private Dialog trackInfo(int position) {
        // Remembering the earlier dialog keeps an old one from ending the wait. The lookup runs on
        // threads no looper shows, so the wait polls, and the type check skips dialogs of other
        // types.
        Dialog before = ShadowDialog.getLatestDialog();
        contextMenu(position, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        activity.removeDialog(2);
        return dialog;
    }

    @Test
    public void trackInfoShowsTagsStreamFiguresOrTheTrackAlone() throws Exception {
        // The transform makes a descriptor's key depend only on its offset. The data source the
        // screen builds for the same asset then finds the artist registered here.
        AssetFileDescriptor afd = app.getAssets().openFd(screen + "/playlist_1018935_245788_" + screen.substring(5) + "/track1.ogg");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio Band");
        Dialog info = trackInfo(0);
        // Audio578674 shows no tags, as coded: its dialog holds the track's title and description.
        assertEquals(screen.equals("Audio578674") ? "" : "Studio Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        // Item 1 becomes a live stream on the local server. The reply's first and fifth figures, 3
        // and 2, must appear in the listeners text, and the title must end with "Live song".
        item(1).uri = serve(200, "<html><body>3,1,9,32,2,128,Live song</body></html>".getBytes(StandardCharsets.UTF_8)) + "/stream";
        item(1).source = AudioItem.TrackType.LIVE_STREAM;
        Dialog stream = trackInfo(1);
        assertTrue(((TextView) stream.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(((TextView) stream.findViewById(R.id.title_text)).getText().toString().endsWith("Live song"));

        // An asset that cannot be opened still shows the track's own title and description.
        item(0).uri = "missing.ogg";
        // Audio578674, as coded, names the file it could not open in a toast instead, and it has no
        // lookup without a chosen track.
        if (screen.equals("Audio578674")) {
            contextMenu(0, 6);
            assertEquals(app.getString(R.string.could_not_open_file, "missing.ogg"), ShadowToast.getTextOfLatestToast());
            return;
        }
        Dialog basic = trackInfo(0);
        // Without tags the artist line is hidden, and the item's own description is shown.
        assertEquals(View.GONE, basic.findViewById(R.id.artist_text).getVisibility());
        assertEquals(item(0).description, ((TextView) basic.findViewById(R.id.description_text)).getText().toString());

        // The progress dialog without a chosen track closes with a toast.
        activity.showDialog(3);
        // The host runs so the dialog's work and its toast complete before the toast is read.
        host.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningTheScreenWhileTrackInfoLoadsLooksTheTrackUpAgain() {
        // The lookup is started but the host is not run, so it is still pending when the activity
        // is made again.
        activity.onContextItemSelected(contextItem(0, 6));
        activity = screens.recreate(activity);
        // Android brings the progress dialog back before the playlist is loaded again.
        activity.showDialog(3);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The restored screen finds the track again and shows its title in the info dialog.
        assertEquals("Track 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setAsNotificationSoundAsksForTheSettingsThenSetsIt() throws IOException {
        // Storage is mounted and the write permission is granted, but the WRITE_SETTINGS op is
        // errored, so the screen first asks the user and then opens the system settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, 2);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op and returning the settings result lets the screen go on and set the
        // sound.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // The content the new notification sound points at has the same length as the bundled
        // asset.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertEquals(asset(0).length, readAll(in).length);
        }
    }

    @Test
    public void theOfflineCacheDownloadsPlaysFromTheFileResetsAndDeletes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Read the asset bytes before the uri is replaced, because asset() builds its path from
        // the item's uri.
        byte[] audio = asset(0);
        String url = serve(200, audio) + "/track1.ogg";
        item(0).uri = url;
        item(0).source = AudioItem.TrackType.REMOTE_FILE;
        // This is the same instance the screen is bound to, so its state reflects the screen's
        // requests.
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The download finishes on threads no looper shows, so the test polls until the url counts
        // as cached, then checks the file's length against the bytes served.
        contextMenu(0, 12);
        host.runUntil(() -> cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        assertEquals(audio.length, file.length());

        // This entry drops the cache record and deletes the file.
        contextMenu(0, 19);
        host.runUntil(() -> !cache.isCached(url));
        assertFalse(file.exists());

        // Download and play: the service plays the track from the downloaded file.
        row(1).performClick();
        host.run();
        contextMenu(0, 11);
        host.runUntil(() -> service.isPlaying() && url.equals(service.getCurrentItem().uri));
        // The service plays from the downloaded file rather than streaming the url.
        assertFalse(service.isStreaming());
        assertTrue(new File(cache.getFilePath(url)).exists());

        // The progress is set to 2000 first, so the reset can be seen returning it to 0 and moving
        // the player back near the start.
        cache.setItemProgress(url, 2000);
        contextMenu(0, 18);
        assertEquals(0, cache.getItem(url).progress);
        assertTrue("the player is back at the start", service.getPosition() < 1000);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // With no current track, the entry shows a toast and starts no activity.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
