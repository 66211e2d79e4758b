/*
 * Background IntentService that loads, expands, saves and cancels playlists on request and reports
 * each outcome through local broadcasts. onHandleIntent runs queued intents one at a time on a
 * worker thread and dispatches by action: load reads a PlaylistFile and checks its age, expand
 * builds a new playlist from four string-array resources, and save writes the current playlist.
 * Every status change goes through setStatus, which keeps it in a volatile field and also persists
 * it in shared preferences so the static helpers can read it from other components. The loaded or
 * expanded playlist lives in a static field shared with getLoadedPlaylist and setLoadedPlaylist.
 * Cancel requests are caught in onStartCommand, which marks the running file or expander cancelled
 * before handing the intent on.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;


public class Audio578681_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

	public static final String EXTRA_FILENAME		    = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID	 	    = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID		= "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS		        = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID      = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";

	/**
	 * Written out in full, but it yields the same string as ACTION_PREFIX plus
	 * "broadcast.PLAYLIST_EXPANDED".
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED="com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681" +".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	/**
	 * The action prefix without its trailing dot names the preferences file that holds the
	 * persisted status.
	 */
	public static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	public static final String PREF_STATUS = "STATUS";

	/**
	 * Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getLoadedPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance and marks every later load or expand as cancelled.
	 */
	private volatile boolean cancelRequested;

	public Audio578681_PlaylistManager() {
		super("Audio578681_PlaylistManager");

	}

	/**
	 * Builds an explicit intent aimed at this service, so the action is delivered here regardless
	 * of other receivers.
	 */
	static Intent createLoadIntent(Context context,
								   String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio578681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME , filename);
		// A max age of 0 means the stored playlist never goes stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed, cancelled or unreadable; the status
	 * records which.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can flag this file as cancelled while
		// the load is still running.
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// A cancelled load leaves the status at LOADING here; the caller decides what to
				// broadcast.
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long fileMillis = playlistFile.timestamp;
					final long diff = now - fileMillis;
					
					// With a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms ago gives
					// a diff above the limit and is marked STALE. A timestamp in the future gives
					// a negative diff and is also STALE. A limit of 0 skips the check entirely.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller broadcasts or
						// stores it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(
						PREF_FILENAME, MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			final String defValue = PlaylistStatus.UNKNOWN.name();
			String statusName = sharedPreferences.getString(PREF_STATUS, defValue);
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist that the save and expand actions read.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save( this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// This early return keeps a successful save from reaching the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so by the time this returns, readStatus in another component
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			
			if (prefEditor != null) {
				prefEditor.putString(PREF_STATUS, newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The current status name travels with the error, so receivers can tell which failure
	 * occurred. Filename and playlist id are attached only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so callers need only a context, not a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onStartCommand or onHandleIntent, so the
		// broadcaster is ready for every action.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is deliberately not flagged, so destroying the service does not mark
		// the file being written as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which turns the age check off. An intent without
				// the extra falls back to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
															DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result. An expander left cancelled by an
					// earlier expand in this same instance also marks this load as cancelled.
					if (cancelRequested ||
						(playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds, so a stale or
							// missing file keeps the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						// A load that failed quietly sends the LOADING status here.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand source is whatever playlist is currently shared, from a load, an
				// earlier expand or setLoadedPlaylist.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId =	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still passes this check,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources = null;
					Playlist expandedPlaylist = null;
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// The early return leaves any expander from an earlier intent in place.
						return;
					}
					else if (playlist != null &&
							 (resources = getResources()) != null) {
						expander =
							new Playlist.PlaylistExpander(playlist.id,
														  playlist.name);
						if (expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descs = resources.getStringArray(descsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Only id and name go through the constructor, so the remaining
							// metadata is copied onto the expander before expand runs.
							expander.owner = playlist.owner;
							expander.messageAfter = playlist.messageAfter;
							expander.messageBefore = playlist.messageBefore;
							expander.info = playlist.info;
							expandedPlaylist = expander.expand(filenames,
														  titles,
														  descs,
														  trackTypes)
														     .build();
						}
					}
					// A cancel arriving during expand wins even if build produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											 expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers hear EXPANDED
						// before SAVED or the save error.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE .equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here as well marks the intent
				// as saving even before the null checks run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL .equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so a running load or expand can be stopped
		if (intent != null && ACTION_CANCEL .equals(intent.getAction())) {
			// The flag is read by load and expand after their work finishes. Setting the file
			// state and calling cancel interrupts work that is already running.
			cancelRequested = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
