/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. It records the current PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can query it from other
 * components. A load reads a Playlist.PlaylistFile, rejects it by age, caches the result in the
 * static cachedPlaylist and notifies AudioService. An expand builds a new playlist from that
 * cached template plus string-array resources, replaces the cache and may save it, while a save
 * writes the cached playlist. Cancel requests are caught in onStartCommand on the main thread,
 * setting flags that the worker checks after its long steps.
 */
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

public class Audio578684_PlaylistManager extends IntentService
{
    // constants
    private static final String ACTION_PREFIX = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.";
    /**
     * Action names are built on ACTION_PREFIX and compared with equals in onHandleIntent and
     * onStartCommand, so senders must use exactly these strings.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions share a separate "broadcast." sub-prefix, so receivers can tell outcome
     * notifications from request actions.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX +
        "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX +
        "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX +
        "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX +
        "PLAYLIST_SAVED";
    /**
     * ERROR broadcasts always carry EXTRA_STATUS, and may carry the filename or playlist id, so
     * one action covers failures of every operation.
     */
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX +
        "ERROR";

    /**
     * Drops the trailing dot of ACTION_PREFIX to form the preferences file name that setStatus and
     * readStatus must agree on.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
        ACTION_PREFIX.length()-1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Extra keys use their own prefix, which has no Audio578684 segment, so callers must build
     * extras from these constants rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
        "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
        "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Used only when a LOAD intent has no EXTRA_MAX_AGE: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day
    // variables
    // state and state history
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // the latest status obtained

    // playlist
    private volatile Playlist.PlaylistFile store = null;
    /**
     * Fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set in onStartCommand on a cancel request; the worker checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;

    /**
     * Static so the last loaded or expanded playlist outlives one service instance; EXPAND uses it
     * as its template and SAVE writes it.
     */
    private static Playlist cachedPlaylist = null;

    // for sending broadcasts
    private LocalBroadcastManager broadcaster;

    public Audio578684_PlaylistManager()
    {
        // The name given to IntentService labels its worker thread.
        super("Audio578684_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component makes the intent start this service; passing it to startService
        // queues it for onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio578684_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check applies
        // only when maxAgeMilliseconds > 0.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is cancelled, failed, stale, missing or
     * unreadable; each null case except a cancel also writes a matching status for the caller to
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist returnValue = null;
        store = new Playlist.PlaylistFile();
        if (store != null)
        {
            try
            {
                // The time is taken before the read, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // if the user cancelled while we were waiting for
                // the bytes to be read, don't do any more actions
                if (!store.isCancelled() && !store.hasFailed())
                {
                    // Example: now = 10,000, timestamp = 4,000 and max age = 5,000 give age 6,000
                    // > 5,000, so the file is STALE; a timestamp later than now gives a negative
                    // age and is also rejected.
                    long age = now - store.timestamp;
                    // reject file if it is older than the maximum age allowed
                    if (maxAgeMilliseconds > 0 && (age < 0 ||
                        age > maxAgeMilliseconds))
                    {
                        returnValue = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        returnValue = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get the distinct NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                returnValue = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * Reads the persisted status, so any component can check progress without binding to the
     * service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREFS_KEY_STATUS))
            {
                String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other name.
                returnValue = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return returnValue;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other code seed the template that a later EXPAND request reads.
     */
    static void setCachedPlaylist(Playlist playlist)
    {
        cachedPlaylist = playlist;
    }
    
    /**
     * Null or empty input is reported as ERROR_SAVING; otherwise the status goes SAVING, then
     * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // setStatus runs first because broadcastError copies the current status field into
            // EXTRA_STATUS.
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if(store == null)
            {
                return;
            }
            try
            {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds broadcasts from this instance, and the preference feeds readStatus
        // callers in other components.
        status = newStatus;

        // write the status to shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Callers pass null for any id they lack, and those extras are then left out; the status must
     * already be set.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcaster is assigned in onCreate, which runs before any intent reaches
        // onHandleIntent.
        broadcaster.sendBroadcast(broadcastIntent);
    }
    // getters / setters
    static Playlist getCachedPlaylist()
    {
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // The helpers below all compare against the persisted status, so they reflect the last
        // write even after this service instance has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this process, so receivers must register with
        // the same manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel a file operation that is still running, unless we are saving
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
        {
            // A file that is running or pending is marked CANCELLED unless a save is in progress,
            // so an unfinished save is not cut off.
            store.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            // The expander is cancelled only while running or pending; a finished expander is left
            // as it is.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Declared at method scope so the expand branch can report the template id in its error
        // broadcasts.
        String targetPlaylistId = null;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, while createLoadIntent passes 0 to accept
                // a file of any age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE,
                    DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Each of the three flags can be set by onStartCommand while loadPlaylist is
                // running, so they are checked after it returns.
                if (cancelled || (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    // The cancel status replaces whatever status loadPlaylist wrote.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // A null result covers stale, not found, a read error and a failed read. The
                    // status extra tells receivers which one it was.
                    if (playlist == null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else // playlist has been loaded
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                Audio578684_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The cache is updated before the broadcast, so a receiver that reacts
                            // by sending EXPAND or SAVE finds the new playlist.
                            cachedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio578684_PlaylistManager.EXTRA_FILENAME,
                                filename);
                            broadcastIntent.putExtra(Audio578684_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted before the template is checked; a missing template leads
                // to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // The static is copied to a local so the whole expansion uses one template even if
                // the cache is replaced meanwhile.
                Playlist template = cachedPlaylist;
                if (template != null)
                {
                    targetPlaylistId = template.id;
                    Playlist expandedPlaylist = null;
                    // resource id of the string array with the file names
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // resource id of the string array with the titles
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // resource id of the string array with the descriptions
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // resource id of the string array with the track types
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // get the filename
                    String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A true flag with an empty filename is dropped here, but a null filename
                    // still reaches savePlaylist and ends as ERROR_SAVING.
                    boolean saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    if ("".equals(targetFilename))
                    {
                        saveAfterExpanding = false;
                    }
                    Resources resources = null;

                    // A cancel received before this point stops the request before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }
                    else
                    {
                        if (template != null && (resources = getResources()) != null)
                        {
                            // A new expander per request keeps the template's id and name; the
                            // other metadata fields are copied onto it below.
                            expander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (expander != null)
                            {
                                // get the actual file names, titles, descriptions and track types
                                // that correspond to the resource IDs from the caller
                                String[] urls = resources.getStringArray(filesResId);
                                // The four arrays are read by id; getStringArray throws
                                // Resources.NotFoundException for an id that does not exist, so
                                // callers must supply all four extras.
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = template.description;
                                currentExpander.category = template.category;
                                currentExpander.author = template.author;
                                currentExpander.language = template.language;

                                expandedPlaylist = currentExpander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, because onStartCommand may cancel the expander
                    // while it runs.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, targetPlaylistId);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService gets the expanded playlist before the EXPANDED
                            // broadcast is sent and before any save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if (expandedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                    Audio578684_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the template in the cache, so a
                                // later SAVE without a new load writes the expanded version.
                                cachedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(Audio578684_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            
                            if (saveAfterExpanding)
                            {
                                // savePlaylist moves the status from EXPANDED through SAVING to
                                // SAVED or ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(expandedPlaylist, targetFilename);
                            }
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; a null cache or a missing filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(cachedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (store != null)
            {
                store.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels running work again.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
