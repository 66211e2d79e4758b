package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio578679_PlaylistManager extends IntentService {
	// Loads/saves a playlist and expands the items of a playlist on the
	// IntentService's worker thread, reporting the results via local
	// broadcast intents. The current status is kept in shared preferences,
	// so callers can check it before asking for another operation

	private static Playlist currentPlaylist;

	/**
	 * Reassigned on every load and save, so onDestroy and a cancel request only ever reach the
	 * most recent PlaylistFile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last written to shared preferences by setStatus; broadcasts read this
	 * field, not the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * hence volatile; it is never reset once set.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	private static final String SHAREDPREFS_ID =
		"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578679.PlaylistManager";
	private static final String ACTION_PREFIX =
		"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578679.PlaylistManager.";
	// Note: the extras use a different prefix from the actions and broadcasts
	private static final String EXTRA_PREFIX =
		"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.";
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	public static final String BCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String BCAST_EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	public static final String BCAST_EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String BCAST_EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Audio578679_PlaylistManager() {
		super("Audio578679_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Use this to instruct this PlaylistManager to load the given
	 * playlist.
	 * 
	 * @param  context
	 *         The context the intent is created for
	 * @param  filename
	 *         The name of the playlist file
	 * @return Intent that will load the given playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Audio578679_PlaylistManager.class);

		// Add Extras to the intent
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so an explicit load accepts a file
		// of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Loads the playlist represented by the given filename, if it is no
		// older than maxAgeMillisecs; a maxAgeMillisecs of 0 bypasses this check
		loader = new Playlist.PlaylistFile();

		Playlist loadedPlaylist = null;

		if (null != loader) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				// Load it
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Calculate the age of the playlist file we just loaded
					// Note: loader.timestamp will have been set during the load operation
					long age = (now - loader.timestamp);

					// Check its age (if we're supposed to)
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						// All OK, so do what we're really here to do
						loadedPlaylist = loader.getPlaylist(this);

						// Record the fact that we were successful
						setStatus(PlaylistStatus.FRESH);
						// Notify the AudioService that a Playlist has been loaded
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException fnfe) {
				// A missing file leaves loadedPlaylist null, so the caller broadcasts NOT_LOADED
				// with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads from any context, so callers outside the service can check its state; returns UNKNOWN
	 * until setStatus has run once.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads the PlaylistManager status currently stored in shared preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
			SHAREDPREFS_ID, Context.MODE_PRIVATE);
		// Note: the status may not have been stored yet
		if ((null != sharedPrefs) && sharedPrefs.contains("STATUS")) {
			// The stored string is the name of the PlaylistStatus enum value
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper applicationContext) {
		return (readStatus(applicationContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper applicationContext) {
		// Check if we're loading - expansion of a playlist is regarded as
		// an extension of the associated load action
		PlaylistStatus status = readStatus(applicationContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper applicationContext) {
		// Check if we're saving - expansion of a playlist is regarded as
		// an extension of the associated save action
		PlaylistStatus status = readStatus(applicationContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to our LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure we stop our long-running task
		if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day (86400000 ms) counts as stale.
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if ((null != filename) && !"".equals(filename)) {
					// Load the playlist, then broadcast the result of that action
					// to whoever's listening
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded.
					if (cancelRequested
						|| ((null != loader) && loader.isCancelled())
						|| ((null != this.expander) && this.expander.isCancelled())) {
						// Cancelled during loading or expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							// Let the listeners know that our playlist is ready
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							bcastIntent.putExtra(BCAST_EXTRA_FILENAME, filename);
							// The playlist itself is available via getCurrentPlaylist;
							// only its id goes into the extras
							bcastIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID,
								playlist.id);

							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Pass the status so the recipient can act accordingly
						bcastIntent.putExtra(BCAST_EXTRA_STATUS, status.name());
						bcastIntent.putExtra(BCAST_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Captured once, so a concurrent setCurrentPlaylist does not change which list
				// gets expanded.
				Playlist listBeforeExpanding = currentPlaylist;
				if (null == listBeforeExpanding) {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = listBeforeExpanding.id;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean save = false;

				filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// If we'll be saving the expanded Playlist to storage,
				// get the name of the saved playlist file
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					save =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Check for a cancel request before setting up the expander
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listBeforeExpanding.id);
					return;
				} else if ((null != listBeforeExpanding)
					&& (null != getResources())) {
					// Create the PlaylistExpander, then initialize its state
					expander =
						new Playlist.PlaylistExpander(listBeforeExpanding.id,
							listBeforeExpanding.name);
					if (null != expander) {
						// Get all of the resource arrays
						String[] filenames =
							getResources().getStringArray(filesResId);
						String[] titles =
							getResources().getStringArray(titlesResId);
						String[] descriptions =
							getResources().getStringArray(descriptionsResId);
						String[] trackTypeStrings =
							getResources().getStringArray(trackTypesResId);

						// Put in the rest of its state members
						expander.author = listBeforeExpanding.author;
						expander.creationTime = listBeforeExpanding.creationTime;
						expander.description = listBeforeExpanding.description;
						expander.modificationTime = listBeforeExpanding.modificationTime;
						// Expand the items and return the finished playlist
						expandedPlaylist =
							expander.expand(filenames, titles, descriptions, trackTypeStrings).build();
					}
				}

				if ((null != expander) && expander.isCancelled()) {
					// We're being cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the AudioService that a Playlist has been expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (null != expandedPlaylist) {
						// Let whoever's listening know that the playlist
						// has been expanded
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Update currentPlaylist before broadcasting that a new one
						// has been expanded
						currentPlaylist = expandedPlaylist;
						bcastIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}

					if (save) {
						// Now save it
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again once its own checks pass, or ERROR_SAVING when
				// they fail.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean doCancel = false;

		if (null != intent) {
			// Check whether this is a request to cancel
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would only see it after the current work item finishes.
			if (ACTION_CANCEL.equals(action)) {
				doCancel = true;
			}
		}

		if (doCancel) {
			// Make sure we stop our long-running task
			cancelRequested = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}

			// Queued intents still pending are dropped when the service stops.
			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent, so a cancel intent also arrives
		// there and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;

		if ((null != playlistToSave) && (null != filename)
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create a new Saving object from the given Playlist
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(BCAST_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);

					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Covers both bad input (null playlist, null or empty filename) and an IOException while
		// writing.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Stores the status of our PlaylistManager locally, and
		// in permanent storage
		status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREFS_ID,
				Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

			if (null != preferencesEditor) {
				preferencesEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value at once.
				preferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status set just before, which tells receivers which operation failed.
		bcastIntent.putExtra(BCAST_EXTRA_STATUS, status.name());
		if (null != filename) {
			bcastIntent.putExtra(BCAST_EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			bcastIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);

	}
}
