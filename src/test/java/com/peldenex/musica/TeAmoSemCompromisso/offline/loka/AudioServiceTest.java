/*
 * Drives AudioService through its play, pause, stop, next and previous intents against a playlist
 * built from resource arrays, with Robolectric's player reporting every source as 3000 ms long.
 * States sent on the local STATE_CHANGED broadcast are collected in order. Playback moves forward
 * only when the test advances the main looper's clock, so each check follows a known amount of
 * played time.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven through its intents, with Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";

    private Application app;
    private ServiceHost host;
    private AudioService service;
    private Playlist playlist;
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Each source lasts 3000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = host.service(AudioService.class);
        playlist = new Playlist.PlaylistExpander("Audio578684/playlist_1018935_245788_578684", "name")
                .fromResources(app, R.array.Audio578684_track_files, R.array.Audio578684_track_titles,
                        R.array.Audio578684_track_descriptions, R.array.Audio578684_track_types).build();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        // An intent filter rejects a broadcast carrying a category it lacks, so CATEGORY_DEFAULT
        // is added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
    }

    /**
     * Running the host after each intent means the service has handled it before the test checks
     * anything.
     */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        host.run();
    }

    /**
     * 3100 ms of main-looper time carries playback past the 3000 ms duration, and the host run
     * then handles whatever the end of the track set off.
     */
    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        host.run();
    }

    @Test
    public void playsPausesResumesAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        // Preparing is announced before Playing, with nothing else in between.
        assertEquals("[Preparing, Playing]", states.toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("the position holds while paused", position, service.getPosition());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // After 1000 ms of play the saved position is at least 1000, and resuming must not move
        // back before it.
        assertTrue("resumed where it paused", position >= 1000 && service.getPosition() >= position);

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // The mode is set after play starts, so it governs the end of the track already playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        // Index 1 is the last track, so ALL_TRACKS wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToTheEnd();
        assertEquals("the first track ends into the second", 1, playlist.getCurrentIndex());
        playToTheEnd();
        // With repeat off, the end of the last track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("Track 2", service.getCurrentItem().title);
        send(service.getPreviousAction(), 0);
        assertEquals("Track 1", service.getCurrentItem().title);
    }
}
