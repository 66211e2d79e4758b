/*
 * Loads, expands and saves a playlist on the IntentService worker thread. The result goes into a
 * static current playlist. Progress goes into a status kept in private SharedPreferences and into
 * broadcasts sent through LocalBroadcastManager. LOAD reads a named file, checks its age, notifies
 * AudioService and broadcasts loaded or not loaded. EXPAND builds a larger playlist from the
 * current one plus four string-array resources and can then save it, while SAVE writes the current
 * playlist. CANCEL is handled in onStartCommand on the main thread, so it can flag and stop work
 * already running, and the static status queries only read preferences.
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

public class Audio578677_PlaylistManager extends IntentService
{
  /**
   * These four fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the last loaded or expanded playlist is shared by every instance in the process and
   * outlives the service being stopped.
   */
  private static Playlist currentPlaylist;

  public Audio578677_PlaylistManager()
  {
    super("Audio578677_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.";
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without this
   * extra gets the 86400000 ms default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.LOAD", null, context, Audio578677_PlaylistManager.class);
    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the read fails, is cancelled, is stale or throws, and the caller then tells
   * these cases apart by the status and cancel state.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;

    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile == null)
      return null;
    PlaylistStatus errorStatus;
    try
    {
      long now = System.currentTimeMillis();
      this.playlistFile.load(this, fileName);
      // A failed read stores ERROR_LOADING, but a read that is only cancelled returns with no
      // status change.
      if (this.playlistFile.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if ((this.playlistFile.isCancelled()) || (this.playlistFile.hasFailed()))
        return playlist;
      // Example: now 10000 and a timestamp of 4000 give an age of 6000, which is STALE with a max
      // age of 5000 and FRESH with 0 or 7000.
      long age = now - this.playlistFile.timestamp;
      // a positive maximum age rejects files that are too old or dated in the future
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = this.playlistFile.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the playlist here, before onHandleIntent checks for cancellation and
      // broadcasts.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      errorStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    // Reached only on an exception; a cancelled read returns earlier and leaves the status at
    // LOADING.
    setStatus(errorStatus);
    return playlist;
  }

  /**
   * Reads the same preference file and key that setStatus commits, so it reports the last status
   * any instance stored, or UNKNOWN if none was stored. A stored string that is not an enum name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, skips the write and goes straight to
   * ERROR_SAVING and an error broadcast, as does an IOException. Only a completed save broadcasts
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }

  /**
   * Reads the status field, so every caller sets the status first. The file name and playlist id
   * extras are added only when non-null.
   */
  private void sendError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
   * report true.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * commit writes synchronously, so getStatus called just after sees the new value. The field copy
   * feeds sendError and the not-loaded broadcast.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path uses this manager, so it must be set before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running file is marked cancelled unless a save is in progress, which leaves a
    // save running during destroy. The expander is cancelled in either state.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning())))
      this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME");
      // 86400000 ms is 24 hours, used when the intent has no max-age extra.
      long maxAgeMillis = intent.getLongExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation wins over a successful read. A playlist read before the cancel is then not
      // stored as current and not broadcast as loaded.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist == null)
          return;
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The current playlist is set before the broadcast, so receivers that call getPlaylist see
        // the new one.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
      // ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = getPlaylist();
      if (playlist != null)
      {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // A missing resource extra leaves the id at 0, for which getStringArray throws
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME");
        // A null file name also passes this test, and savePlaylist then rejects it with
        // ERROR_SAVING.
        if (!"".equals(fileName))
          saveAfterExpanding = intent.getBooleanExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist;
        // This flag is set only by a CANCEL request that arrives before the expansion starts.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Kept in a field so that onStartCommand and onDestroy can cancel it while expand
            // runs.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              // Metadata is copied from the source playlist so the built playlist keeps its title,
              // image, description and type.
              expander.title = playlist.title;
              expander.imageUrl = playlist.imageUrl;
              expander.description = playlist.description;
              expander.type = playlist.type;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
              expandedPlaylist = null;
          }
          else
            expandedPlaylist = null;
        }
        else
          expandedPlaylist = null;
        // A cancel during expansion is reported as CANCELLED_EXPANDING even when a playlist was
        // built, and that playlist is dropped.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          // AudioService is notified before the current playlist is replaced and the broadcast is
          // sent.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving moves the stored status on from EXPANDED to SAVING and then to SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, fileName);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      // Reached when no playlist has been loaded or set, so the error carries neither id nor file
      // name.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendError(null, null);
      return;
    }
    if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves the static current playlist, so with none loaded savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs before the intent is queued, so this takes effect while the worker is
    // still busy. The CANCEL intent is still queued afterwards and does nothing in onHandleIntent.
    // stopSelf leads to onDestroy, and the cancelled flag belongs to this instance only.
    if ((intent != null) && ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
