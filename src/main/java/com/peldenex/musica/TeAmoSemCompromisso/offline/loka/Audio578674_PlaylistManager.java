/*
 * A background IntentService that loads, expands and saves a playlist, handling one request at a
 * time on a worker thread in onHandleIntent and reporting results through local broadcasts. A load
 * reads a file through Playlist.PlaylistFile and, if the file is not older than the requested age,
 * stores the result as the shared static current playlist. An expand builds a new playlist from
 * four resource string arrays plus the current playlist's metadata, and can then save it. A save
 * writes the current playlist to a file. Every step records a PlaylistStatus both in a field and
 * in private shared preferences, so the static getStatus and is* helpers can read progress from
 * any context. A cancel request is acted on in onStartCommand on the main thread, which sets a
 * flag and marks any running loader or expander cancelled.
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

public class Audio578674_PlaylistManager extends IntentService {
	
	/**
	 * Intent extra keys shared by requests and broadcasts: EXTRA_FILENAME names the file to load
	 * or save, and EXTRA_STATUS carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	public static final String	EXTRA_FILENAME					= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS			= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILES_RES_ID				= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID				= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_PLAYLIST_ID				= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS					= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Actions accepted by onHandleIntent and onStartCommand; these, like the broadcasts below,
	 * begin with the prefix returned by getActionPrefix, which the EXTRA_ keys above do not.
	 */
	public static final String	ACTION_LOAD						= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE						= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.action.SAVE";
	public static final String	ACTION_CANCEL					= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.action.CANCEL";
	public static final String	ACTION_EXPAND					= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.action.EXPAND";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
	 * get them.
	 */
	public static final String	BROADCAST_PLAYLIST_LOADED		= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_ERROR					= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.ERROR";
	/**
	 * Preferences file that holds the last status under STATUS_KEY; it outlives service instances,
	 * so the stored value stays until the next setStatus.
	 */
	private static final String	PREFERENCES_NAME				= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager";
	private static final String	STATUS_KEY						= "STATUS";

	/**
	 * Static, so the playlist persists between requests and service instances in the same process;
	 * a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist		currentPlaylist					= null;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * it is never reset, so one cancel affects every later request handled by this instance.
	 */
	private volatile boolean	cancelled;
	private LocalBroadcastManager				broadcaster;
	/**
	 * In-memory copy of the last status, used to fill EXTRA_STATUS and checked by onDestroy.
	 */
	private volatile PlaylistStatus	status							= PlaylistStatus.UNKNOWN;

	/**
	 * The file job and expansion job in progress, kept in fields so onStartCommand and onDestroy
	 * can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistFile		loader;
	private volatile Playlist.PlaylistExpander	expander;

	public Audio578674_PlaylistManager() {
		super("Audio578674_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent;
		loadIntent = new Intent(Audio578674_PlaylistManager.ACTION_LOAD, null, context, Audio578674_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Returns the parsed playlist, or null when loading failed, was cancelled or the file is too
	 * old, with the reason left in status; on success it also hands the list to
	 * AudioService.onPlaylistLoaded but does not set currentPlaylist itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist list;
		list = null;
		if ( (loader = new Playlist.PlaylistFile() ) != null) {
			try {
				long currentDate;
				// The clock is read before loading, so the age is measured from when the request
				// started rather than after a slow read.
				currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long fileAge;
				fileAge = currentDate - loader.timestamp;
				// Example: with maxAge 86400000 and a file stamped 90000000 ms before now, fileAge
				// exceeds maxAge and the result is STALE; a negative age from a future timestamp
				// is stale too, and a maxAge of 0 or less skips the check.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null; // Too old
				}
				else {
					list = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(list);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
	
	/**
	 * Reads the status stored by setStatus, so callers outside the service see the latest state;
	 * returns UNKNOWN when nothing has been saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences preferences;
		PlaylistStatus playlistStatus;
		playlistStatus = PlaylistStatus.UNKNOWN;
		if ( (preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) ) != null && preferences.contains(STATUS_KEY)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()) );
		}
		return playlistStatus;
	}

	/**
	 * Common prefix of the action and broadcast strings above.
	 */
	public static String getActionPrefix() {
		return "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the file is written and BROADCAST_PLAYLIST_SAVED is sent with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save job in loader makes it visible to onDestroy, which leaves it
			// running while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio578674_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio578674_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field, then writes the name with commit, which blocks until stored, so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		this.status = status;
		if ( (preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) ) != null) {
			if ( (editor = preferences.edit() ) != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR carrying the current status name, so setStatus must run first for the
	 * right reason to go out; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name() );
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy here and also in isSaving, so either check reports a running
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone; otherwise a running or pending
		// load is marked cancelled, and any running or pending expansion is cancelled regardless
		// of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
	 * requests to this instance never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action;
			String playlistId;
			String filename;
			Playlist playlist;
			Playlist sourcePlaylist;
			long maxAge;
			Intent broadcastIntent;
			Resources resources;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			String path;
			boolean saveAfterExpanding;
			playlistId = null;
			filesResId = 0;
			titlesResId = 0;
			descriptionsResId = 0;
			trackTypesResId = 0;
			files = null;
			titles = null;
			descriptions = null;
			trackTypes = null;
			path = null;
			saveAfterExpanding = false;
			action = intent.getAction();
			if (Audio578674_PlaylistManager.ACTION_LOAD.equals(action) ) {
				// LOADING is stored first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio578674_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, a file older than one day (86400000 ms) is rejected as stale.
				maxAge = intent.getLongExtra(Audio578674_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel takes precedence over the result: even a loaded playlist is not
					// broadcast, and CANCELLED_LOADING is reported instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// When the playlist is null, EXTRA_STATUS tells listeners why: STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else {
							// playlist != null
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces the shared current playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (Audio578674_PlaylistManager.ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist left by an earlier LOAD or EXPAND, or set
				// through setCurrentPlaylist; with none, it ends with ERROR_EXPANDING.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					filesResId = intent.getIntExtra(Audio578674_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audio578674_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Audio578674_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Audio578674_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					path = intent.getStringExtra(Audio578674_PlaylistManager.EXTRA_FILENAME);
					// Saving is requested only when EXTRA_SAVE_AFTER_EXPANDING is true and the
					// path is not empty; a missing path still passes this test and is then
					// rejected by savePlaylist with ERROR_SAVING.
					saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra(Audio578674_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					}
					else if ( (resources = getResources() ) != null
							&& (expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name) ) != null) {
						// The four arrays are looked up from the ids in the request and handed to
						// expand together, while the source playlist's id, name and metadata are
						// copied onto the expander.
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.album = sourcePlaylist.album;
						expander.genre = sourcePlaylist.genre;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					else {
						playlist = null;
					}
					// A cancel that arrived during expansion overrides the result, so a built
					// playlist is dropped and CANCELLED_EXPANDING is reported.
					if (expander != null && expander.isCancelled()) { // Playlist expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) { // Playlist expanded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after EXPANDED is broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, path);
					}
					else { // Playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else { // No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio578674_PlaylistManager.ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio578674_PlaylistManager.EXTRA_FILENAME) );
			}
			else if (Audio578674_PlaylistManager.ACTION_CANCEL.equals(action) ) {
				// Nothing to do. Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		if (intent != null) {
			action = intent.getAction();
			if (Audio578674_PlaylistManager.ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
