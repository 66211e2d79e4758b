package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Playlist.PlaylistExpander;
import com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Playlist.PlaylistFile;
import com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads and expands playlists.
 * 
 */
public class Audio578675_PlaylistManager extends IntentService
{
    /**
     * Action prefix for broadcasts, activity requests and service requests.
     */
    private static final String ACTION_PREFIX = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.";
    
    /**
     * Prefix for the extras of the intents.
     */
    private static final String EXTRA_PREFIX = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.";
    
    /**
     * Action prefix for service requests.
     */
    private static final String SVC_ACTION_PREFIX = ACTION_PREFIX + "action.";
    
    /**
     * Intent that this service listens to to load a playlist.
     */
    private static final String ACTION_LOAD =
            SVC_ACTION_PREFIX + "LOAD";

    /**
     * Intent that this service listens to to expand a loaded playlist.
     */
    private static final String ACTION_EXPAND =
            SVC_ACTION_PREFIX + "EXPAND";
    
    /**
     * Intent that this service listens to to save a loaded and already expanded
     * playlist under a given filename.
     */
    private static final String ACTION_SAVE =
            SVC_ACTION_PREFIX + "SAVE";
    
    /**
     * Intent that this service listens to to cancel an ongoing I/O operation.
     */
    private static final String ACTION_CANCEL =
            SVC_ACTION_PREFIX + "CANCEL";
    
    /**
     * Broadcast prefix.
     */
    private static final String BR_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /**
     * Preferences key under which the status is stored.
     */
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Broadcast that this service sends to notify that a playlist was not
     * loaded.
     */
    private static final String ACTION_BR_PLAYLIST_NOT_LOADED = BR_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast that this service sends to notify that a playlist has been
     * loaded.
     */
    private static final String ACTION_BR_PLAYLIST_LOADED = BR_ACTION_PREFIX + "PLAYLIST_LOADED";
    
    /**
     * Broadcast that this service sends to notify that a playlist has been
     * expanded.
     */
    private static final String ACTION_BR_PLAYLIST_EXPANDED = BR_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * Broadcast that this service sends to notify that a playlist has been
     * saved.
     */
    private static final String ACTION_BR_PLAYLIST_SAVED = BR_ACTION_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Broadcast that this service sends in the case of errors or cancellations.
     */
    private static final String ACTION_BR_ERROR = BR_ACTION_PREFIX + "ERROR";
    
    /**
     * Extra with additional info on the result of the last operation performed
     * by this service.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Extra with the filename of the playlist to load or last loaded.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * Extra with the unique ID of the last loaded playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Extra with the maximum age of the saved playlist file that is accepted
     * when loading it. The default is 24 hours, or one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Extra with the resource ID of the string array with the file paths.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    
    /**
     * Extra with the resource ID of the string array with the track titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    
    /**
     * Extra with the resource ID of the string array with the track
     * descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /**
     * Extra with the resource ID of the string array with the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Extra with whether the expanded playlist should be saved using the
     * filename in {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * The currently loaded playlist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * The status of the service operations.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Object that loads and saves the playlist.
     */
    private volatile PlaylistFile loader;
    
    /**
     * Object that expands the playlist.
     */
    private volatile PlaylistExpander expander;
    
    /**
     * Whether the I/O operations have been cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Broadcast manager to send broadcasts to the main application.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Creates an instance of the service and names the worker thread.
     */
    public Audio578675_PlaylistManager()
    {
        // Names the single worker thread; IntentService handles queued intents one at a time on
        // it, in arrival order.
        super("Audio578675_PlaylistManager");
    }
    
    /**
     * Creates an intent to load a playlist.
     * 
     * @param c Context to use to create the intent.
     * @param filename The filename of the playlist file.
     * @return The intent to be used to load the playlist.
     */
    static Intent createLoadIntent(final Context c, final String filename)
    {
        // Sets a max age of 0, so loadPlaylist accepts the file however old it is. The 24-hour
        // default applies only when the extra is missing.
        Intent i = new Intent(ACTION_LOAD, null, c, Audio578675_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Does the actual loading of the playlist from a local file.
     * 
     * @param filename The filename of the playlist file.
     * @param maxAgeMillis Maximum number of milliseconds between current date
     *        and last modification of the file to load as is.
     * @return The recently loaded track list, or <code>null</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stays null unless the file loaded and passed the age check. For a stale file the status
        // is STALE and null is returned.
        Playlist loadedPl = null;
        
        // Stored in the field rather than a local so onDestroy and onStartCommand can mark this
        // loader cancelled from another thread.
        loader = new PlaylistFile();
        
        if (loader != null)
        {
            try
            {
                // The time is read before loading, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long dateModified = loader.timestamp;
                    // Example: with a 24-hour limit (86400000 ms), a file modified 2 hours earlier
                    // gives timePassed = 7200000 and is accepted.
                    long timePassed = now - dateModified;
                    
                    // A max age of 0 or less disables the check. Otherwise a negative age, meaning
                    // a modification time in the future, is rejected as stale.
                    if (maxAgeMillis <= 0L
                            || (timePassed >= 0L && timePassed <= maxAgeMillis))
                    {
                        loadedPl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // update global variable used by AudioService
                        AudioService.onPlaylistLoaded(loadedPl);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // Only the status records the failure. The caller sees null and broadcasts
                // PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPl;
    }
    
    /**
     * Reads the status of the service from the given context.
     * 
     * @param c Context to use to read the status.
     * 
     * @return The status of the service.
     */
    static PlaylistStatus readStatus(final ContextWrapper c)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // The preferences file name is ACTION_PREFIX without its trailing dot. It must stay
        // identical to the name used in setStatus, or the status is read from a different file.
        SharedPreferences preferences = c.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        
        if (preferences != null &&
                preferences.contains(PREFS_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after a rename.
            result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * @return the ACTION_PREFIX
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the currently loaded playlist to the given one.
     * 
     * @param playlist The playlist to set as the currently loaded one.
     */
    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    
    /**
     * @return The currently loaded playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    /**
     * @param c Context to use to read the status.
     * @return Whether the service is expanding a playlist.
     */
    static boolean isExpanding(final ContextWrapper c)
    {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param c Context to use to read the status.
     * @return Whether the service is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c)
    {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param c Context to use to read the status.
     * @return Whether the service is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper c)
    {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Does the actual saving of the playlist to a local file.
     * 
     * @param playlist The loaded or expanded playlist to save.
     * @param filename The filename of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or null filename fails before the status changes to SAVING.
        if (playlist == null
                || filename == null
                || "".equals(filename))
        {
            // failure
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces the field so onDestroy can see the current status is SAVING and leave this
        // loader running.
        loader = new PlaylistFile(playlist);
        
        if (loader == null)
        {
            return;
        }
        
        try
        {
            loader.save(this, filename);
            
            // success
            setStatus(PlaylistStatus.SAVED);
            
            // send broadcast to notify the activity
            Intent i = new Intent();
            i.setAction(ACTION_BR_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            
            i.putExtra(EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(i);
            
            return;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            // failure
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Saves the given status of the service to the current context.
     * 
     * @param s The status of the service.
     */
    private void setStatus(PlaylistStatus s)
    {
        // The volatile field is what broadcastError reports, so setStatus must run before each
        // broadcastError call.
        status = s;
        
        SharedPreferences preferences = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, s.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts a message for error situations, notification and logging
     * purposes.
     * 
     * @param filename The filename of the playlist file, can be
     *        <code>null</code>.
     * @param playlistId A unique ID for the playlist, can be <code>null</code>.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ACTION_BR_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the status last set by setStatus, which is how receivers tell errors and
        // cancellations apart.
        i.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(i);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Loading is cancelled on destroy, but a save in progress is left to finish so the file is
        // not cut short.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                        || loader.isRunning()))
        {
            // cancel the loading if it is running
            // do not interrupt the saving
            loader.state = FileState.CANCELLED;
        }
        
        if (expander != null
                && (expander.isPending()
                        || expander.isRunning()))
        {
            // cancel the expansion
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            // The 24-hour default is 24 * 60 * 60 * 1000 = 86400000 ms. It is used only when the
            // intent has no max-age extra.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to 24 hours
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if (filename == null
                    || ("").equals(filename))
            {
                // failure
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist newLoadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            
            // Checked after loading returns. A cancel that arrived during the load discards any
            // playlist that was read, and reports CANCELLED_LOADING.
            if (cancelled
                    || (loader != null
                            && loader.isCancelled())
                    || (expander != null
                            && expander.isCancelled()))
            {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                
                return;
            }
            
            if (newLoadedPlaylist != null)
            {
                // success
                
                if (newLoadedPlaylist != null)
                {
                    // send broadcast to notify the activity
                    Intent i = new Intent();
                    i.setAction(ACTION_BR_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Static field shared by every instance. A later EXPAND or SAVE request works
                    // on this playlist.
                    loadedPlaylist = newLoadedPlaylist;
                    
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, newLoadedPlaylist.id);
                    
                    broadcastManager.sendBroadcast(i);
                }
                return;
            }
            else
            {
                // could not load
                
                // send broadcast to notify the activity
                Intent i = new Intent();
                i.setAction(ACTION_BR_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(i);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static field into a local once, so the rest of this request uses one
            // consistent playlist.
            Playlist baseLoadedPlaylist = loadedPlaylist;
            
            // action for expanding the loaded playlist
            if (baseLoadedPlaylist == null)
            {
                // failure
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String id = baseLoadedPlaylist.id;
            Playlist expandedPlaylist = null;
            
            // populate and expand the list
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. If saving is requested, savePlaylist then reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // The cancelled flag is never reset, so once set, every later EXPAND on this instance
            // is reported as cancelled.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseLoadedPlaylist.id);
                return;
            }
            else if (baseLoadedPlaylist != null)
            {
                Resources r = getResources();
                
                if (r != null)
                {
                    expander = new PlaylistExpander(baseLoadedPlaylist.id, baseLoadedPlaylist.name);
                    
                    if (expander != null)
                    {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        
                        expander.title = baseLoadedPlaylist.title;
                        expander.author = baseLoadedPlaylist.author;
                        expander.description = baseLoadedPlaylist.description;
                        expander.imageUrl = baseLoadedPlaylist.imageUrl;
                        
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // Also catches a cancel that arrived while expand() was running, even if it returned a
            // playlist.
            if (expander != null
                    && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            
            if (expandedPlaylist != null)
            {
                // success
                setStatus(PlaylistStatus.EXPANDED);
                
                // update global variable used by AudioService
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if (expandedPlaylist != null)
                {
                    // send broadcast to notify the activity
                    Intent i = new Intent();
                    i.setAction(ACTION_BR_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    loadedPlaylist = expandedPlaylist;
                    
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    
                    broadcastManager.sendBroadcast(i);
                }
                
                // Runs after the EXPANDED broadcast, so receivers may see EXPANDED and then SAVED
                // or ERROR.
                if (saveAfterExpanding)
                {
                    // save the expanded playlist under the given filename
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                // failed to populate and/or expand the loaded list
                
                // send broadcast to notify the activity
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // action for saving the loaded and already expanded playlist
            savePlaylist(playlist, filename);
            
            return;
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling the ongoing requests is done in the onStartCommand method
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread. Cancelling here takes effect at once instead of
        // waiting behind the request being handled on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // cancel the running request
            cancelled = true;
            
            if (loader != null)
            {
                loader.state = FileState.CANCELLED;
            }
            
            if (expander != null)
            {
                expander.cancel();
            }
            
            // The CANCEL intent is still queued below, and onHandleIntent does nothing for it.
            stopSelf();
        }
        
        // queues the intent for onHandleIntent on the worker thread
        return super.onStartCommand(intent, flags, startId);
    }
}
