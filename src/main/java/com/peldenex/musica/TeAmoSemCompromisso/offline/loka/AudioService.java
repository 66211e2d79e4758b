/*
 * Only one MediaPlayer exists at a time: play builds a fresh one for an index, chooses a cached
 * file, a bundled asset or a network URI as its source, and prepares it asynchronously. onPrepared
 * then applies startPosition and starts it, and onCompletion picks the next index from the repeat
 * mode. The static playlist and instance are shared with the static adopt path, which posts to the
 * main thread so that it runs in turn with onStartCommand and the player callbacks. A play request
 * for a playlist that is not in memory waits in pendingPlaylistId and pendingTrackIndex until a
 * manager hands the list over.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The shared playback service. The screens bind it to read its state and start it with the play,
 * pause, stop, next and previous actions; it plays one track at a time from the playlist it was
 * given and reports by local broadcast. The playlist is static so the playlist managers can hand
 * a reloaded list over while no screen is bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * This prefix starts every action, broadcast and extra name here, so receivers and senders
     * must build the same strings.
     */
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist is static and volatile because the static adopt path replaces it and any
     * instance reads it.
     */
    private static volatile Playlist playlist;
    private static volatile AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Position in ms at which the next track starts; used once, then back to 0. */
    public int startPosition;
    /**
     * This is set back to true after every play request, so a false value from setResumePlayback
     * affects only the next request.
     */
    private boolean resumePlayback = true;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /**
     * This mode is used only while there is no playlist; setRepeatMode writes both this field and
     * the playlist's own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * This id is non-null only while a play request waits for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    /** A playlist manager loaded this playlist; the service adopts it when it plays the same id. */
    public static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    /** A playlist manager expanded its playlist into this one. */
    public static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * Takes the new object in place of a playing list with the same id when it holds the playing
     * track, which stays current. A play request waiting for this playlist is started.
     */
    private static void adopt(final Playlist newPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A waiting request wins: the handed-over list becomes the playlist and the
                // waiting index plays, without the same-list check below.
                if (service != null && newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    playlist = newPlaylist;
                    service.play(service.pendingTrackIndex);
                    return;
                }
                Playlist current = playlist;
                // The handover is ignored when nothing is loaded, when the object is the one
                // already held, or when it is a different list.
                if (current == null || current == newPlaylist || !current.isSameAs(newPlaylist)) {
                    return;
                }
                AudioItem item = service != null ? service.currentItem : null;
                if (item != null) {
                    // The track is looked up by item first and then by URI; if it is in neither,
                    // the old list is kept so the current index still points at the playing track.
                    int index = newPlaylist.indexOf(item);
                    if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                    }
                    if (index == -1) {
                        return;
                    }
                    // For example, if the track playing at index 3 of the old list sits at index 5
                    // of the new one, the current index becomes 5, so next and previous continue
                    // from it.
                    newPlaylist.setCurrentIndex(index);
                }
                // With no track loaded, the new list is taken as it is.
                playlist = newPlaylist;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // adopt reaches the service through this reference.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist current = playlist;
            // A request naming a playlist other than the loaded one needs a reload, while a
            // request without an id plays from the current list.
            if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
                // The playlist is no longer in memory: its manager reloads it and the track is
                // played once the manager hands it over.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent, the request is dropped.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Clearing the id stops a later handover from starting a request whose
                        // load never went out.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && resumePlayback && current != null
                    && current.getCurrentIndex() == index && AudioItem.areSame(current.getItem(index), currentItem)) {
                resume();
            } else {
                play(index);
            }
            resumePlayback = true;
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist current = playlist;
            if (current != null && current.size() > 0) {
                // The playlist moves its own current index, and the track at the resulting index
                // plays.
                current.next(Playlist.AdvanceReason.MANUAL);
                play(current.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist current = playlist;
            if (current != null && current.size() > 0) {
                current.previous();
                play(current.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The reference is cleared only if it still points here, because a newer instance may
        // already have replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Starts the track at index of the playlist from startPosition ms. */
    private void play(int index) {
        Playlist current = playlist;
        AudioItem item = current != null ? current.getItem(index) : null;
        // An index with no item, or no playlist at all, leaves the current playback untouched.
        if (item == null) {
            return;
        }
        current.setCurrentIndex(index);
        // releasePlayer clears currentItem and streaming, so both are set only after it runs.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A track whose download is complete plays from its file in the offline cache.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
            // A cache entry whose file no longer exists falls through to the asset or stream
            // source.
            if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3", while a null or
                // empty folder gives "a.mp3".
                String path = current.folder == null || "".equals(current.folder) ? item.uri : current.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // The streaming flag is set only for the network source.
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // Setup errors end in the same ERROR broadcast as playback errors, with the track's
            // URI when the exception has no message.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        // The state and track-change broadcasts go out before preparing begins, so screens see
        // Preparing until onPrepared runs.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcastNowPlaying();
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // startPosition is consumed once: after this, later tracks start at 0.
        startPosition = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (mp != player || current == null) {
            return;
        }
        int index = current.getCurrentIndex();
        switch (getRepeatMode()) {
            case ONE_TRACK:
                play(index);
                break;
            case ALL_TRACKS:
                current.next(Playlist.AdvanceReason.MANUAL);
                play(current.getCurrentIndex());
                break;
            default:
                // With repeat off, playback stops after the last track: for a list of 4 at index
                // 3, 3 + 1 < 4 is false, so stop runs.
                if (index + 1 < current.size()) {
                    play(index + 1);
                } else {
                    stop();
                }
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        // fail leaves the state at Stopped and sends no now-playing text.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void resume() {
        // This needs a prepared player; it is called from onPrepared and from the paused case in
        // onStartCommand.
        player.start();
        setState(PlaybackState.Playing);
        // Each resume posts a fresh notification, so its title follows the current track.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        // Pausing does nothing unless the state is Playing; stopForeground(false) keeps the
        // notification visible while paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
        // On stop, the notification is removed along with the foreground state.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // These are reset even when there is no player.
        currentItem = null;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        // The player type sent is always 0.
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // The text is empty unless hasTrack holds, meaning a prepared track is Playing or Paused.
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", hasTrack() ? getNowPlayingText() : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** The playing notification; a tap opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the channel again with the same id keeps the
        // existing one.
        if (Build.VERSION.SDK_INT >= 26 && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        Playlist current = playlist;
        if (current != null && current.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, current.ownerClassName);
            open.putExtra("AutoPlayTrack", -1);
            open.putExtra("fromNotification", true);
            // SINGLE_TOP reuses the owner screen when it is already on top, and that screen
            // receives these extras.
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), open, 0));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** The item loaded into the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        // The playlist's own mode wins, and the field is used only while there is no playlist.
        return current != null ? current.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        // Without a playlist, the shuffle mode reads as SEQUENTIAL.
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = mode;
        }
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            // Seeking, and its POSITION_CHANGED broadcast, happen only with a prepared track.
            player.seekTo(ms);
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public int getDuration() {
        // Duration and position read -1 while preparing, when stopped, or with no player.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the URI.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** A prepared track is in the player. */
    public boolean hasTrack() {
        // The Preparing state is excluded because the player's position and duration need a
        // prepared player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing from the network rather than from a file. */
    public boolean isStreaming() {
        // The streaming flag counts only while playing, so a paused stream reports false.
        return streaming && state == PlaybackState.Playing;
    }

    /** Whether a play request for the paused track continues it; the next request turns it back on. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
