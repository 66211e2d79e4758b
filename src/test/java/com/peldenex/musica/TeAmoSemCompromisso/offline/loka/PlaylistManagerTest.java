/*
 * Runs the same checks against each screen's <screen>_PlaylistManager class, loaded by name for
 * ten screen ids, sending EXPAND and LOAD intents through ServiceHost and collecting the manager's
 * local broadcasts. Each manager keeps its playlist in a static slot that the test finds by
 * reflection, clears before every test and reads after each intent. The tests cover expanding then
 * saving, reloading from the saved JSON file, refusing a file older than the maximum age, and the
 * status given for a missing or unparsable file.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Every screen's PlaylistManager, driven through its intents and answering by broadcast. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String nn : new String[]{"74", "75", "76", "77", "79", "80", "81", "82", "83", "84"}) {
            // "Audio5786" + "74" gives "Audio578674", the prefix of both the manager class name
            // and the screen's resource arrays.
            screens.add(new Object[]{"Audio5786" + nn});
        }
        return screens;
    }

    private final String screen;
    private Application app;
    private ServiceHost host;
    private Class<?> manager;
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Setup fails with ClassNotFoundException when a screen has no manager class of that name.
        manager = Class.forName(P + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            // Action names carry the screen, e.g. P +
            // "Audio578674.PlaylistManager.broadcast.PLAYLIST_SAVED", so this filter hears only
            // the manager under test.
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Clears the slot so a playlist left there by an earlier test cannot satisfy this test's
        // checks.
        setHeld(null);
    }

    /** The manager's static slot for the playlist it expands, saves and loads. */
    private Method slot(boolean setter) {
        // Takes the first static method of the right shape: one Playlist parameter for the setter,
        // or no parameters and a Playlist return type for the getter; the method's name plays no
        // part.
        for (Method m : manager.getDeclaredMethods()) {
            boolean matches = setter ? Arrays.equals(m.getParameterTypes(), new Class<?>[]{Playlist.class})
                    : m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
            if (Modifier.isStatic(m.getModifiers()) && matches) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no playlist slot in " + manager);
    }

    private void setHeld(Playlist playlist) throws Exception {
        slot(true).invoke(null, playlist);
    }

    private Playlist held() throws Exception {
        return (Playlist) slot(false).invoke(null);
    }

    /**
     * The ids differ per screen, so R.array.<screen>_track_<name> is looked up by name;
     * getIdentifier gives 0 when no such array exists.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private void send(String action, Intent intent) {
        intent.setAction(P + screen + ".PlaylistManager.action." + action);
        intent.setClassName(app, manager.getName());
        app.startService(intent);
        host.run();
    }

    private Intent last(String broadcast) {
        // Searching from the end makes the newest broadcast of that kind win; the result is null
        // when none arrived since received was last cleared.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith("broadcast." + broadcast)) {
                return received.get(i);
            }
        }
        return null;
    }

    private void load(long maxAge, String filename) {
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandSavesAndALaterLoadReadsTheFileBack() throws Exception {
        // substring(5) drops "Audio", so Audio578674 gives the id
        // Audio578674/playlist_1018935_245788_578674.
        String id = screen + "/playlist_1018935_245788_" + screen.substring(5);
        Playlist template = new Playlist.PlaylistExpander(id, "name").build();
        // The template goes into the manager's slot and into the service before EXPAND; assertSame
        // later checks that the service ends up with the playlist the slot holds.
        setHeld(template);
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(template);
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(id, last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expanded broadcast has to come before the saved one, since saving follows expansion.
        assertTrue(received.indexOf(last("PLAYLIST_EXPANDED")) < received.indexOf(last("PLAYLIST_SAVED")));
        assertEquals(2, held().size());
        assertSame("the service takes the expanded playlist", held(), service.getPlaylist());
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());

        // With the slot cleared, the playlist read afterwards can only have come from the file.
        setHeld(null);
        load(86400000L, screen + "_playlist.json");
        Playlist loaded = held();
        assertEquals(id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(id, loaded.id);
        assertEquals(id, loaded.folder);
        assertEquals("Track 2", loaded.getItem(1).title);
        assertEquals("track2.ogg", loaded.getItem(1).uri);
        // The owner is the screen's class name, P followed by the screen id.
        assertEquals(P + screen, loaded.ownerClassName);

        // A file written two days ago is older than the one-day limit.
        File file = app.getFileStreamPath(screen + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is in milliseconds, so subtracting 2 * 86400000 moves it back two days.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Without clearing, last() would still find the PLAYLIST_LOADED from the earlier load.
        received.clear();
        load(86400000L, screen + "_playlist.json");
        assertNull(last("PLAYLIST_LOADED"));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A maximum age of 0 accepts the file however old it is.
        load(0L, screen + "_playlist.json");
        assertEquals(id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void loadOfAMissingOrBrokenFileReportsWhy() throws Exception {
        load(86400000L, "missing.json");
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A failed load must not create the file it looked for.
        assertFalse(app.getFileStreamPath("missing.json").exists());

        Files.write(app.getFileStreamPath("broken.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        load(86400000L, "broken.json");
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @After
    public void tearDown() {
        // Stops every service the host started so none carries into the next screen's run.
        host.stopAll();
    }
}
