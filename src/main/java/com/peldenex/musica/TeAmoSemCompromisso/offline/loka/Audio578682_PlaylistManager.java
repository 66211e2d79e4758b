package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread and records each operation's status in shared
 * preferences, so other components can query it through readStatus without binding. Results go out
 * as local broadcasts only.
 */
public class Audio578682_PlaylistManager extends IntentService {

    /**
     * action to load playlist
     */
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    /**
     * action to expand current playlist
     */
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    /**
     * action to save current playlist
     */
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    /**
     * action to cancel loading or expanding
     */
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /**
     * extra for playlist filename
     */
    private static final String EXTRA_FILENAME =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME";

    /**
     * extra for file ids from xml (for expanding playlist)
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID";

    /**
     * extra for title ids from xml (for expanding playlist)
     */
    private static final String EXTRA_TITLES_RES_ID =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * extra for description ids from xml (for expanding playlist)
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * extra for track type ids from xml (for expanding playlist)
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * extra to say to save playlist right after expanding it
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * extra for the maximum age of a playlist in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * extra for the status value
     */
    private static final String EXTRA_STATUS =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS";

    /**
     * extra for playlist id
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * shared preferences for playlist operation statuses
     */
    private static final String SHARED_PREFERENCES =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578682.PlaylistManager";
    
    /**
     * name of the status preference
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * action for broadcast when a playlist is loaded
     */
    static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * action for broadcast when a playlist is not loaded
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * action for broadcast when an error occurs or an operation is cancelled
     * while loading, expanding or saving playlist
     */
    static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * action for broadcast when a playlist is expanded
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * action for broadcast when a playlist is saved
     */
    static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * the currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * broadcast manager for sending completion notifications
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * the playlist loader loads and saves the playlist file
     */
    private volatile Playlist.PlaylistFile fileLoader;

    /**
     * the playlist expander expands a playlist from resource arrays
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * true once a cancel action has been received
     */
    private volatile boolean cancelled;

    /**
     * the current status for the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * constructor
     */
    public Audio578682_PlaylistManager() {
        super("Audio578682_PlaylistManager");
    }

    /**
     * creates and returns an intent to load a playlist file
     * @param context the context used to address this service
     * @param filename the path to load the playlist from
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio578682_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. Without this extra, onHandleIntent would
        // fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * loads the playlist from a file
     * @param filename the path to load the playlist from
     * @param maxAgeMilliseconds the maximum age of the playlist; 0 or less
     * means no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark the load
        // cancelled while it runs.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // if loading was cancelled or failed, then stop now
                if (fileLoader.isCancelled()) {
                    return null;
                }
                else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // check to see how old the playlist is
                long age = now - fileLoader.timestamp;
                // A negative age means the file's timestamp lies in the future; it counts as too
                // old whenever a limit is set. For example, with a limit of 86400000 a file saved
                // 90000000 ms ago is stale.
                boolean isTooOld = (maxAgeMilliseconds > 0
                    && (age < 0 || age > maxAgeMilliseconds));

                // if the playlist is too old, then report it as stale
                if (isTooOld) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // otherwise build the playlist from the loaded file
                result = fileLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // The service is told of the new playlist before the load broadcast is sent from
                // onHandleIntent.
                AudioService.onPlaylistLoaded(result);

                return result;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * gets the playlist operation status from shared preferences
     * @param context the context for getting the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no operation has ever stored a status.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // look for a saved status
        SharedPreferences preferences = context.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null &&
            preferences.contains(PREF_STATUS)) {
            // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
            // constant breaks reading values saved under the old name.
            result = PlaylistStatus.valueOf(preferences.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * gets the common prefix for actions
     */
    public static String getActionPrefix() {
        // A method rather than a constant, so the static action strings above can use it during
        // class initialisation.
        return "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578682.PlaylistManager.";
    }

    /**
     * saves the playlist to a static variable so other classes can read it as
     * an in-memory copy of the playlist file
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * saves the playlist to the specified filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // if playlist or filename is missing, then can't save anything
        if (playlist == null
            || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new file object replaces any earlier loader, so later cancel calls reach only this
        // save.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            // write the playlist to the file
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * sets the playlist operation status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that broadcastError, which reads it, reports this status.
        status = newStatus;

        // save status to preferences
        SharedPreferences preferences = getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so a status read from another process or component
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * broadcasts an error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // status is never null because it starts as UNKNOWN.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * gets the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * determines whether the playlist is expanding
     * @return true if the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) ==
            PlaylistStatus.EXPANDING);
    }

    /**
     * determines whether the playlist is loading or expanding
     * @return true if the playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * determines whether the playlist is saving or expanding
     * @return true if the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if the service is destroyed while the playlist is being saved, then
        // let it continue
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending()
                    || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
                boolean completed = false;

                // A missing or empty filename is reported as a load error without touching the
                // file system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // if the user has cancelled, then do nothing
                if (cancelled
                    || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    completed = true;
                }

                // Only a non-null playlist reaches this branch. A stale, missing or failed load
                // falls through to NOT_LOADED, carrying the status that loadPlaylist set.
                if (completed == true) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // save the loaded playlist
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy is taken so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                boolean completed = false;

                // resource ids of the string arrays to expand from
                final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false) == true);

                Playlist expandedPlaylist = null;
                // A cancel received before this intent ran skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                // expand the playlist from the resource arrays
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                        if (expander != null) {
                            String[] files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // copy the playlist settings into the
                            // playlist expander
                            expander.artist = playlist.artist;
                            expander.year = playlist.year;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;

                            // The four arrays are passed in the same order and are expected to
                            // line up by index.
                            expandedPlaylist = expander.expand(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                }

                // if the user has cancelled, then do nothing
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    completed = true;
                }

                if (completed) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // save the expanded playlist
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);

                // save the current playlist to a file
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel is handled here on the calling thread because onHandleIntent runs queued
                // intents one at a time and would only see it after the current work finished.
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels the expander and any loader that is
                // not saving.
                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }
}
