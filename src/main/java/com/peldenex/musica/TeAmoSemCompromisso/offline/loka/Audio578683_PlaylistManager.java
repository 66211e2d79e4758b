/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each result through local broadcasts. Each job records its progress in the volatile
 * status field and in a private SharedPreferences entry, so the static helpers such as readStatus
 * can answer for other components. A loaded or expanded playlist is kept in the static
 * lastPlaylist, which expand and save read, so those two jobs depend on an earlier successful
 * load. A cancel intent is handled in onStartCommand on the main thread before it is queued, so it
 * can flag the loader or expander that is running.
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

public class Audio578683_PlaylistManager extends IntentService {
	private static final String LOG_TAG = "Audio578683_PlaylistManager";

	private static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager."
			+ "extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * The preferences file name is the action prefix without its trailing dot, so
	 * "...Audio578683.PlaylistManager." becomes "...Audio578683.PlaylistManager".
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(
			0, getActionPrefix().length() - 1);

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a stopped service instance while the process lives; load and expand
	 * write it, and expand and save read it.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public static String getActionPrefix() {
		return "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.";
	}

	public Audio578683_PlaylistManager() {
		super(LOG_TAG);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * falls back to one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio578683_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must act here, because in onHandleIntent it would wait behind the running job; it
		// still goes to super, is queued, and does nothing when it reaches onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename is reported as ERROR_LOADING without reading any
				// file.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancelled job is reported as CANCELLED_LOADING even if a playlist came
					// back, because the service flag or either worker's cancelled state wins over
					// the result.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers can
								// fetch it with getLastPlaylist.
								setLastPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// playlist wasn't loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the reason loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS,
									status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand builds a new playlist from four string-array resources whose ids arrive
				// as extras, and copies the last playlist's id, name, author, image, description
				// and genre onto it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLastPlaylist();
				if (playlist != null) {
					String id = playlist.id;
					Playlist expanded = null;
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag set and a non-empty filename; a null
					// filename passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanded = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (this.expander != null) {
								String[] fileArray = resources
										.getStringArray(filesResId), titleArray = resources
										.getStringArray(titlesResId), descriptionArray = resources
										.getStringArray(descriptionsResId), trackTypeArray = resources
										.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expanded = expander.expand(fileArray, titleArray,
										descriptionArray, trackTypeArray)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a playlist that was built is discarded if
					// the expander was cancelled during expand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the expanded playlist before the broadcast goes
						// out.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(expanded);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanded) {
							// This moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				Playlist playlist = getLastPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded yet, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Returns a playlist only when loading was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The start time is taken before reading, so the time the load takes is not
				// counted in the age.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a file written two hours before the start,
					// the age is 7200000, so the status is FRESH; at two days old it is STALE and
					// null is returned. A negative age, from a timestamp after the start, is also
					// stale unless maxAge is non-positive.
					long playlistAge = loadStartTime - loader.timestamp;
					// a non-positive maxAge accepts a playlist of any age
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Replaces the loader with one that wraps the given playlist. Only a successful write
	 * broadcasts SAVED; invalid input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent
						.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is not marked cancelled, so the write can finish;
		// otherwise a pending or running loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		// A pending or running expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so readStatus callers in this process see the new value once
	 * setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so each caller sets the status first; the filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
