/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and checks its age, EXPAND builds a full playlist from four string-array resources, and
 * SAVE writes a playlist to a file. The static currentPlaylist carries results between requests:
 * LOAD and EXPAND set it, and EXPAND and SAVE read it, so those two only have work once an earlier
 * job or setCurrentPlaylist has filled it. Each step records a PlaylistStatus in shared
 * preferences for the static getStatus helpers and reports its outcome as a local broadcast.
 * CANCEL is handled in onStartCommand, which flags the running job through volatile fields.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio578676_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Shared by every instance and kept after the service stops, so a later EXPAND or SAVE request
	 * sees what an earlier LOAD or EXPAND left.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	public Audio578676_PlaylistManager() {
		super(Audio578676_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A job that is saving is left alone; otherwise a pending or running file read is marked
		// cancelled so the worker's isCancelled checks see it.
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// A pending or running expansion is cancelled so the EXPAND branch reports
		// CANCELLED_EXPANDING.
		if (playlistExpander != null && (playlistExpander.isPending()
										|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
	    	String action = workIntent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	    		// With no extra the default is one day (1000 * 60 * 60 * 24 = 86,400,000 ms);
	    		// createLoadIntent passes 0, which turns the age check off.
	    		long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	    													(1000 * 60 * 60 * 24));
	    		Playlist loadedPlaylist = null;
	    		// A null or empty filename skips loading and reports ERROR_LOADING.
	    		if (filename != null && !"".equals(filename)) {
		    		// --- get file
		    		loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
		    		// --- broadcast success / error
		    		if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
		    			|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
		    			// Cancellation wins over any result. The flag set by onStartCommand, a
		    			// cancelled file read, or an expander cancelled earlier in this service
		    			// instance makes the load CANCELLED_LOADING, and the loaded playlist is
		    			// dropped.
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else {
		    			if (loadedPlaylist != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Stored only on success, so a failed or cancelled load keeps the
			    			// previous current playlist.
			    			currentPlaylist = loadedPlaylist;
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				    		localBroadcastManager.sendBroadcast(broadcastIntent);
			    		} else {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The status left by loadPlaylistFile, such as STALE or NOT_FOUND,
			    			// tells receivers why no playlist came back.
			    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		localBroadcastManager.sendBroadcast(broadcastIntent);
			    		}
					}
		    	} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
		    	}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlistToExpand = Audio578676_PlaylistManager.currentPlaylist;
	    		if (playlistToExpand != null) {
		    		String playlistId = playlistToExpand.id;
		    		// --- extract arguments
		    		Playlist expandedPlaylist = null;
		    		// A missing extra gives 0, so callers must supply all four array IDs for
		    		// getStringArray to find them.
		    		int filesResourceId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResourceId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResourceId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResourceId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = workIntent.getStringExtra(EXTRA_FILENAME);
		    		// Saving needs the extra and is refused for an empty filename; a null filename
		    		// still passes here and then ends in ERROR_SAVING inside savePlaylist.
		    		boolean saveAfterExpanding = (!"".equals(filename) && workIntent.getBooleanExtra(
		    								EXTRA_SAVE_AFTER_EXPANDING, false));
		    		// A cancel that arrived before expansion started ends the job here without
		    		// reading the resources.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistToExpand.id);
		    			return;
		    		} else {
			    		if (playlistToExpand != null) {
			    			Resources resources = getResources();
			    			if (resources != null) {
			    				playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
			        			if (playlistExpander != null) {
			            			// --- expand playlist
			        				this.playlistExpander.title = playlistToExpand.title;
			        				this.playlistExpander.author = playlistToExpand.author;
			        				this.playlistExpander.description = playlistToExpand.description;
			        				this.playlistExpander.info = playlistToExpand.info;
			        				// The arrays go to expand in the order files, titles,
			        				// descriptions, track types.
			        				expandedPlaylist = this.playlistExpander.expand(resources.getStringArray(filesResourceId),
					            							resources.getStringArray(titlesResourceId),
					            							resources.getStringArray(descriptionsResourceId),
					            							resources.getStringArray(trackTypesResourceId)).build();
			        			}
			        		}
			    		}
		    		}
		    		// --- broadcast success / error
		    		if (playlistExpander != null && playlistExpander.isCancelled()) {
		    			// Checked before the result, so a cancel during expand is reported as
		    			// CANCELLED_EXPANDING whatever expand returned.
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService is told before the broadcast goes out and before the
		    			// optional save.
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
		    			if (expandedPlaylist != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = expandedPlaylist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		localBroadcastManager.sendBroadcast(broadcastIntent);
		    			}
		    			if (saveAfterExpanding) {
			    			// savePlaylist sets its own SAVING, then SAVED or ERROR_SAVING, which
			    			// replaces EXPANDED.
			    			savePlaylist(expandedPlaylist, filename);
		    			}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	    		} else {
	    			// There is no current playlist to expand, so the error broadcast carries
	    			// neither filename nor ID.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    	} else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// Whatever the static current playlist holds gets saved; with none set,
	    		// savePlaylist reports ERROR_SAVING.
	    		Playlist playlistToSave = Audio578676_PlaylistManager.currentPlaylist;
	    		String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(playlistToSave, filename);
	    	} else if (ACTION_CANCEL.equals(action)) {
	    	}
		}
    }
    
	/**
	 * Runs on the main thread as each request arrives, before IntentService queues it. That lets a
	 * CANCEL reach a job already running on the worker instead of waiting behind it. The cancel
	 * intent is still passed to super and queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // --- cancel task if requested
	    if (intent != null
	    	&& ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
    		// The cancelled flag is never reset, so for the rest of this instance any LOAD or
    		// EXPAND that checks it ends as cancelled.
    		stopSelf();
	    }
	    return super.onStartCommand(intent, flags,startId);
	}
	
    /**
     * Reads back the status last written by setStatus and returns UNKNOWN when none is stored.
     * Because it is static and takes a ContextWrapper, other components can query status without
     * binding to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String statusString;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
    }
    
    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as saving too.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
    	return Audio578676_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio578676_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * The max age is set to 0, so loadPlaylistFile accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent prepareIntent = new Intent(ACTION_LOAD, null, context,
    										Audio578676_PlaylistManager.class);
    	prepareIntent.putExtra(Audio578676_PlaylistManager.EXTRA_FILENAME, filename);
    	prepareIntent.putExtra(Audio578676_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return prepareIntent;
    }
    
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel the read
		// from the main thread.
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				// --- read local file
				this.playlistFile.load(this, filename);
				// A failed read sets ERROR_LOADING, the age check below is skipped, and playlist
				// stays null.
				if (this.playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!this.playlistFile.isCancelled()
					&& !this.playlistFile.hasFailed()) {
					// Example: a file stamped at 1,000, read at 5,000 with a max age of 3,000,
					// gives an age of 4,000 > 3,000, so the status is STALE and no playlist is
					// returned. A timestamp later than the read time (negative age) is also stale.
					// The time is taken before load, so time spent reading does not age the file.
					long fileAgeMillis = (currentTimeMillis - this.playlistFile.timestamp);
					if ((maxAgeMillis > 0L)
						&& (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
						// --- file too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// Caught before its parent IOException, so a missing file gets NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }

	/**
	 * Any path that does not reach the saved broadcast ends in ERROR_SAVING and an error
	 * broadcast: a null playlist, a null or empty filename, or an IOException from save.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		boolean saved = false;
		if (expandedPlaylist != null && filename != null
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see the SAVING status and leave this write alone.
			this.playlistFile = new Playlist.PlaylistFile(expandedPlaylist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e1) {
				e1.printStackTrace();
			} 
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
    /**
     * Updates the in-memory status and persists it synchronously with commit, so a getStatus call
     * right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor preferencesEditor = preferences.edit();
    		if (preferencesEditor != null) {
    			preferencesEditor.putString("STATUS", status.name());
    			preferencesEditor.commit();
    		}
    	}
    }
    
    /**
     * Always carries the current status name so receivers can tell a cancel from an error;
     * filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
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
		localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
}
