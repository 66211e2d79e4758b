/*
 * An activity that lists a playlist of audio tracks above a bar of player controls. It hands
 * playback to a bound AudioService and offline downloads to a bound AudioCacheService. The
 * playlist is loaded, expanded and saved by Audio578676_PlaylistManager through start intents, and
 * the results come back as local broadcasts that PlaylistManagerReceiver handles. The activity's
 * shared state is the playlist field plus the two service references; the ServiceConnections set
 * the references after onStart binds, and onStop unbinds and clears them. The control bar follows
 * the service through AudioServiceReceiver broadcasts and a one-second progress poll. Once both
 * services are connected, CacheSyncTask reconciles each row's cache status in the background.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, row click listener and row context menu listener,
 * so the adapter's callbacks and the control buttons all lead back to onClick, onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio578676 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * This checker is static, so every instance shares it; isParentReachable passes it the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only from onToolbarSwatchReady, and used there as the background of the control bar.
	 */
	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle. It is stored even when no title view exists, survives
	 * recreation under "StatusText", and is compared with the no_track string to decide whether
	 * the title should be replaced.
	 */
	private String statusText;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one sync task exists at a time. startCacheSync creates one only while this is null,
	 * and only onStop cancels and clears it, so a sync runs at most once per start.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for dialog 2; fillTrackInfoDialog and onSaveInstanceState look up
	 * rows and the scroll view inside it.
	 */
	private View trackInfoView;
	/**
	 * The vertical scroll of the info dialog's scroll view. It is captured on save, restored in
	 * onCreate and applied by a posted scrollTo when the description row is filled.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown by the track info dialog. These fields are saved and restored individually, so a
	 * recreated activity can fill the dialog again without fetching anything.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind progress dialog 3. It is saved as a parcelable,
	 * so after recreation the dialog's preparation starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The background fetch in flight, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	AsyncWorker metadataTask;
	/**
	 * The reply text that MetadataDownloadCallback keeps as bad. It is declared volatile, so a
	 * write made on any thread is visible to the reads in isNewHtml. It survives recreation under
	 * the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager. It decides whether a
	 * refresh action exists, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both a playlist and the service are present. onCreate sets
	 * it false, and refreshPlaylistView or onServiceConnected clear it after use.
	 */
	private boolean autoStartPending;
	private boolean retainingConfig;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The menu's refresh item, or null when the menu is not yet built or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner is requested before the menu exists. onCreateOptionsMenu applies it, and
	 * it survives recreation.
	 */
	private boolean progressStartPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioCacheApi cacheApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate resolves it once. The share fallbacks use the app label
	 * it names.
	 */
	int appLabelId = -1;

	/**
	 * A sound request that waits on a permission dialog or the settings screen. Codes 1, 2 and 3
	 * select ringtone, notification and alarm. Both fields are -1 when nothing is pending, and
	 * every path that ends the flow resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused, so a new message replaces the one on screen.
	 */
	private Toast toast = null;

	/**
	 * The default is ARGB white with 0xdf alpha. applyToolbarTheme replaces both colors with theme
	 * or swatch colors.
	 */
	private int activeColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested stops onStart and
	 * playTrack from binding a second time while a bind is in progress. onStop unbinds when either
	 * flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These four flags and showShareAction gate the matching context menu entries, their handlers
	 * and the share action.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick. It starts false, so the first tick hides the current time.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it, which is the
	 * UI thread for an activity.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once
	 * and then reset, in refreshPlaylistView or onServiceConnected, whichever finds both the
	 * playlist and the service first.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected (ComponentName className,
										IBinder service) {
			// The binder exposes the service through serviceRef; the value get() returns is
			// checked for null before the playlist steps below use it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			// The blink starts here because the service may already have paused this playlist
			// before the activity bound.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}

			// If the service already holds this playlist, adopt the service's copy;
			// otherwise hand our playlist to the service.
			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// Three cases follow. If the service has no playlist or an empty one, it takes
				// ours. If it holds the same playlist, we adopt the service's object so indices
				// and state match playback. If it holds a different playlist, it is left playing
				// untouched.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the intent wins over autoStartPending. Both are consumed
				// here, so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}

			// The indicators are drawn from the stored preferences; the service's own modes are
			// not read here.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// This starts the cache sync only if the cache service is also connected; otherwise
			// the cache connection starts it later.
			startCacheSync();
		}

		@Override public final void onServiceDisconnected (ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected (ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The shared audio cache file is selected and this activity's playlist cache file is
			// merged into it as soon as the cache service connects, before any other call to it.
			audioCacheService.select("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio578676_cache.dat");
			startCacheSync();
		}

		@Override public final void onServiceDisconnected (ComponentName name) {
			// audioCacheService itself is not cleared here; onStop clears it when it unbinds.
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Each tick sets the current time view's visibility from timeBlinkVisible and then flips the
	 * flag, which blinks the time while playback is paused. BlinkController decides how often
	 * ticks come.
	 */
	private BlinkController timeBlinker = new BlinkController(
			new Runnable() {
				@Override public final void run () {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			}
	);

	/**
	 * Polls the service position into the seek bar and the time text. It reposts itself every 1000
	 * ms only while the service reports playing, so the loop ends by itself after a pause or stop.
	 * A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run () {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item as title, then a parenthesised list of album, artist and
	 * year that skips the empty ones, then the URI when the item allows sharing it. For example,
	 * title "Song", album "", artist "Band" and year "1999" give "Song (Band, 1999)". With no
	 * title the text is the bare URI. Every result is formatted into the listening_to string.
	 */
	private String buildNowPlayingText (AudioItem item) {
		String shareText = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					String meta = title + " (";

					if (hasAlbum) {
						meta += album;

						if (hasArtist) {
							meta += ", " + artist;
						}

						if (hasYear) {
							meta += ", " + year;
						}
					} else if (! hasArtist) {
						if (hasYear) {
							meta += year;
						}
					} else {
						meta += artist;

						if (hasYear) {
							meta += ", " + year;
						}
					}

					title = meta + ")";
				}

				if (item.hasShareableUri()) {
					// The title is known to be non-empty on this path, so the title, a space and
					// the URI are joined.
					shareText = ((title.length() > 0) ? title + " " : title) + item.uri;
				} else {
					shareText = title;
				}
			} else {
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					shareText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * The second step of setting a track as a sound, after write settings. It records the request
	 * and needs WRITE_EXTERNAL_STORAGE. If that is missing, it either shows the rationale dialog
	 * or asks directly, and onRequestPermissionsResult continues with the same code. If that is
	 * granted, it maps codes 1, 2 and 3 to the RingtoneManager types and clears the pending
	 * request.
	 */
	private void setSoundWithPermission (int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale path asks again only on OK, reusing the stored code. Cancel, any
				// other button or dismissal drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public final void onClick (DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission again
										ActivityCompat.requestPermissions(
												Audio578676.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public final void onCancel (DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
							}
						}
				);
				return;
			}

			// Request permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
			);
			return;
		}

		// A code outside 1 to 3 does nothing, but the pending request is still cleared below.
		switch (requestCode) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds. onCreate passes 86,400,000, which is 24 hours, or 0 while a track info dialog
	 * is shown or restored; onRestart passes 24 hours. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one starts an expansion.
	 */
	private void loadPlaylist (long maxAge) {
		Intent intent = new Intent(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.action.LOAD",
				null,
				this,
				Audio578676_PlaylistManager.class
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
				"Audio578676_playlist.json"
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);

		startService(intent);
	}

	/**
	 * Fills the info fields and opens dialog 2, which replaces progress dialog 3. metadataTask and
	 * pendingTrackInfoItem are cleared first, so the progress dialog's cancel listener does
	 * nothing and a save no longer restarts the fetch. The UI work is posted to the handler so
	 * callers on any thread can use this.
	 */
	void showTrackInfo (final AudioItem item, final ShoutcastInfo metadata) {
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override public final void run () {
							removeDialog(3);
							String stationInfo;

							// The reference comparison with ShoutcastInfo.empty() treats that
							// value like null: only the item title is shown and there is no
							// station info.
							if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {
								trackInfoTitle = item.title;
								stationInfo = "";
							} else {
								String newLine = System.getProperty("line.separator");

								// With a song title, the dialog title becomes the item title, a
								// blank line, then the song title.
								if (metadata.getSongTitle().length() > 0) {
									trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}

								// The station info row lists five lines: online or offline status,
								// current and unique listeners, peak listeners, maximum listeners
								// and bitrate.
								stationInfo = getString(
										metadata.streamStatus != 0 ? R.string.metadata_status_online
												: R.string.metadata_status_offline
								) + newLine + getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners
								) + newLine + getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners
								) + newLine + getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners
								) + newLine + getString(
										R.string.metadata_bitrate,
										metadata.bitrate
								);
							}

							trackInfoShoutcast = stationInfo;
							// Artist, album and year are blanked, so fillTrackInfoDialog hides
							// those rows for this kind of info.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(2);

							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	/**
	 * Clears the in-flight fetch the same way showTrackInfo does, so the progress dialog's cancel
	 * listener and onSaveInstanceState no longer refer to it.
	 */
	void setPendingInfoNull () {
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	void updateTrackInfoViews () {
		trackInfoScrollY = 0;
	}

	// Dialog 2 fills every row from the fields in onPrepareDialog, so nothing is left to prepare.
	void prepareTrackInfoDialog () {
	}

	/**
	 * SHUFFLE only recolors the button to the active color and keeps the current image. Every
	 * other mode resets the shuffle image and dims the button to indicatorColor.
	 */
	private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (ib != null) {
			switch (mode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to our playlist and to the service's playlist, updates the button,
	 * and stores the mode under "PLAYLIST_MODE". Our playlist is shuffled first. The service copy
	 * is shuffled only when its order differs from ours, so a service holding our object is not
	 * shuffled twice. The preference is written with commit, which is synchronous, so
	 * getShuffleMode reads the new value right away.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String toastPrompt) {
		SharedPreferences prefs = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (! servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastPrompt != null) && (toastPrompt.length() > 0)) {
			showToast(toastPrompt);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the active color and differ only in their icon. OFF and any
	 * other value show the plain repeat icon in the dimmer indicator color.
	 */
	private void updateRepeatIndicator (Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

		if (iv != null) {
			switch (mode) {
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary)
					);
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The new mode goes to the service, our playlist, the indicator and the "REPEAT_MODE"
	 * preference; getRepeatMode later reads it back from that preference.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String toastPrompt) {
		SharedPreferences prefs;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastPrompt != null) && (toastPrompt.length() > 0)) {
			showToast(toastPrompt);
		}
	}

	/**
	 * One listener serves both OK and Cancel, and it tells them apart by the button argument. The
	 * cancel listener covers back and outside taps, so every way out of the dialog reaches the
	 * caller.
	 */
	private void showConfirmDialog (
			String prompt,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener
	) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons (boolean isPlaying) {
		// Pause is shown only while the service is playing this playlist. Playback of another
		// playlist leaves the play button visible here.
		boolean showPause = isPlaying && (isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static and given the activity, so CacheSyncTask can call it from its background thread. It
	 * is true only when the cache service is bound, the path is non-empty and the file the service
	 * maps the path to exists.
	 */
	private static boolean isCachedFile (Audio578676 activity, String filePath) {
		return (activity.audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
				&& new File(activity.audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * This returns false for null and for text equal to the last bad stream reply, which
	 * MetadataDownloadCallback keeps in lastBadHtml.
	 */
	private boolean isNewHtml (String html) {
		return (html != null) && (! html.equals(lastBadHtml));
	}

	/**
	 * The first step of setting a track as a sound on API 23 and later. It records the request
	 * and, on OK, opens the system screen that grants this package write settings, with request
	 * code 50. onActivityResult resumes from there.
	 */
	private void requestWriteSettings (int pendingRequestCode, int pendingTrackPosition) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackPosition = pendingTrackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public final void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio578676.this.pendingRequestCode = -1;
								Audio578676.this.pendingTrackPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public final void onCancel (DialogInterface dialog) {
						Audio578676.this.pendingRequestCode = -1;
						Audio578676.this.pendingTrackPosition = -1;
					}
				}
		);
	}

	/**
	 * Hands the freshly loaded playlist to the audio service, carrying over the
	 * current track and playback state when the service holds the same playlist.
	 */
	private void attachPlaylistToService (Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// The merge is prepared before the service's playlist is compared.
				Playlist.prepareMerge();

				// When the service already holds a different object, the new playlist is attached
				// only if it is the same playlist. In that case it inherits the service's current
				// track.
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();

					// If the service's own index is missing, or no longer points at the item it is
					// playing, the item is searched in the new playlist, first as an item and then
					// by URI, and -1 marks it not found. For example, with the service on index 4
					// whose item now sits at index 2 of the new list, currentTrack becomes 2.
					if ((currentTrack == -1) || ! AudioItem.areSame(servicePlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);

							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The playback state is copied from the service whenever the service had a
				// playlist, including the case where both hold the same object.
				newPlaylist.playerState = audioService.getState();
			}

			// A service without a playlist also reaches this line, so it always ends up holding
			// the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored. The toast is created once and its text replaced on each
	 * call.
	 */
	private void showToast (String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the player control colors; -1 derives them from the toolbar theme.
	 */
	private void applyToolbarTheme (int color) {
		// -1 means the color is the toolbar theme's text color. If the theme attribute is
		// missing, the previous activeColor stays.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}

		// The indicator color falls back to the active color, and then to the theme's secondary
		// text color derived from it. The controls below use the active color, and the shuffle and
		// repeat indicators use the indicator color.
		indicatorColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		}

		ImageView ib = (ImageView) findViewById(R.id.play);

		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.pause);

		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);

		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		ib = (ImageView) findViewById(R.id.prev);

		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.next);

		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.indicator_shuffle);

		if (ib != null) {
			ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.indicator_repeat);

		if (ib != null) {
			ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);

		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for ringtones, that the device has phone service. Each
	 * failed check ends with its own long toast. On success, SetRingtoneService receives the item,
	 * the playlist folder and the RingtoneManager type, and it reports back with RINGTONE_SET or
	 * ERROR broadcasts.
	 */
	private void setAsSound (int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean validIndex = false;
		AudioItem item = null;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				validIndex = playlist.isValidIndex(index);
				item = validIndex ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.source.isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeLabel(ringtoneType)
						);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if ((! hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM",
								item
						);

						intent.putExtra(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder
						);

						intent.putExtra(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType
						);

						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)
					),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * The view is looked up on the first call after onCreate or after being cleared, then cached.
	 */
	private void setTotalTime (String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves our playlist to index and, when the service is present, hands it the playlist and
	 * sends a play intent with TRACK_INDEX. The item is taken from the adapter, so an index the
	 * adapter does not know plays nothing. Without a service only the local index changes.
	 */
	private void playTrack (int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass()
			);

			intent.putExtra(
					"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
					index
			);

			startService(intent);
			// The title view is cleared so the next updateNowPlayingUi sees it as missing and
			// takes the title from the service.
			trackTitleView = null;

			// If the service is not bound yet, the play intent is also bound, and
			// onServiceConnected refreshes the UI when the connection arrives.
			if (! serviceBound) {
				serviceBindRequested = true;

				bindService(
						intent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE
				);
				return;
			}

			updateNowPlayingUi();
		}
	}

	private void setCurrentTime (String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private static String getEventName () {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by this activity have labels; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel (int soundType) {
		int labelResId;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(labelResId);
	}

	private void setTrackTitle (String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Stores a playlist shell with the fixed id, the stored modes and this class as owner as the
	 * manager's current playlist. It then asks the manager to expand it from the four track
	 * resource arrays and to save the result. The spinner runs until a PLAYLIST_EXPANDED
	 * broadcast, or an ERROR broadcast with ERROR_EXPANDING status, stops it.
	 */
	private void startPlaylistExpand () {
		Intent intent = new Intent(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio578676_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio578676/playlist_1018935_245788_578676";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio578676_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio578676_track_files
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio578676_track_titles
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio578676_track_descriptions
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio578676_track_types
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
				"Audio578676_playlist.json"
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist. It then
	 * scrolls to the "listIndex" row that savePlaybackState stored, and finally handles any
	 * pending automatic start.
	 */
	private void refreshPlaylistView () {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio578676
			));
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) playlistView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

				// Auto play starts only when the service is stopped, or when it is paused on
				// another playlist, so playback already running on this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && (! playlistIsCurrent))) {
					playTrack(autoPlayTrack);
				}

				// The requested track is consumed even when playback was not started, so it never
				// fires later.
				autoPlayTrack = -1;
			} else {
				if (! autoStartPending) {
					// Returning here keeps autoStartPending untouched, and it is already false.
					return;
				}

				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && (! playlistIsCurrent))) {
					playTrack(0);
				}
			}

			autoStartPending = false;
		}
	}

	/**
	 * Modes live in this named preference file, while list position and player state use the
	 * activity's own getPreferences file; the two stores are separate.
	 */
	private SharedPreferences getPrefs () {
		return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name is converted with valueOf, which throws for a name that is not a RepeatMode.
	 * The fallbacks to the playlist, the service and OFF apply only when no preference file is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * This follows the same rules as getRepeatMode: the stored "PLAYLIST_MODE" name wins,
	 * SEQUENTIAL is the default, and the fallbacks apply only without a preference file.
	 */
	private Playlist.ShuffleMode getShuffleMode () {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the list position and playlist state in the activity's preferences
	 */
	private void savePlaybackState () {
		if (layoutManager != null) {
			// The first completely visible row is stored, with -1, meaning no such row, stored as
			// 0; refreshPlaylistView scrolls back to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and our playlist exist and the playlist counts as the same
	 * as the service's, per isSameAs.
	 */
	private boolean isPlayingThisPlaylist () {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService
				.getPlaylist()));
	}

	/**
	 * Write settings is a special permission from API 23 (M) on; before that it is granted at
	 * install, so the check returns true.
	 */
	private boolean canWriteSettings () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A device that reports no phone type cannot take a ringtone. A missing telephony manager
	 * counts as having phone service.
	 */
	private boolean hasPhoneService () {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The refresh item's action view is swapped for the progress layout. Before the menu exists,
	 * the request is only recorded.
	 */
	private void startRefreshSpinner () {
		boolean startPending;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startPending = false;
		} else {
			// Wait until menu is created
			startPending = true;
		}

		progressStartPending = startPending;
	}

	private void stopRefreshSpinner () {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressStartPending = false;
	}

	private void updateNowPlayingUi () {
		// The seek bar is looked up again on every call because onStop clears it.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when there is no title view, no
					// text yet, or the "no track" text, so a newer broadcast text is not
					// overwritten.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(
							getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String positionText;

					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is attached only while this playlist is playing. Drags seek the
				// service only if that is still true when they happen, and they always update the
				// time text.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged (
							SeekBar seekBar,
							int progress,
							boolean fromUser
					) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch (SeekBar seekBar) {
					}

					@Override public final void onStopTrackingTouch (SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// When the service holds another playlist or is missing, the bar is reset to idle:
			// disabled, zero times, the "no track" title and no blinking. The rows are then
			// redrawn.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so that slot is set before the
	 * SAVE intent is sent. The PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist () {
		Intent intent = new Intent(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.action.SAVE",
				null,
				this,
				Audio578676_PlaylistManager.class
		);

		intent.putExtra(
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
				"Audio578676_playlist.json"
		);

		Audio578676_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink () {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * The time view is made visible again when the blink stops, so it does not stay hidden after
	 * the last tick.
	 */
	private void stopTimeBlink () {
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override public final void onItemClick (int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row position, and
	 * onContextItemSelected decodes both. Group 6 is info, 1 to 3 are sounds, 4 is share, and 11
	 * to 19 are download and playback actions. Pause and stop are offered only for the row the
	 * service is playing from this playlist.
	 */
	@Override public final void onCreateItemContextMenu (ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// The offline cache entries appear under the conditions their handlers in
			// onContextItemSelected test.
			if ((item != null) && item.isCacheable() && (! item.source.isLiveStream())) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}

			if ((item != null) && (audioCacheService != null)) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}

			menu.add(14, position, 0, R.string.audio_context_menu_stream);
			menu.add(15, position, 0, R.string.audio_context_menu_play);

			if (audioService != null) {
				// Reset position is offered for the playing row, or for any row when the cache
				// service is bound, matching the branches of its handler.
				boolean currentOfService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (currentOfService) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}

				if (currentOfService || (audioCacheService != null)) {
					menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
				}
			}

			if (item != null) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	// The cache sync needs both services, so it starts when the second of them connects.
	private void startCacheSync () {
		// The sync needs the playlist too, but that is checked inside the task, which then skips
		// all work if the playlist is null.
		if ((audioService != null) && (audioCacheService != null) && (cacheSyncTask == null)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	@Override protected String getActivityTitleForAnalytics () {
		return getString(R.string.Audio578676_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics () {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity () {
		return false;
	}

	/**
	 * The reachability check uses the shared static checker with the "material" key.
	 */
	@Override protected boolean isParentReachable () {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled () {
		return true;
	}

	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
					setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed () {
		super.onBackPressed();
	}

	@Override public void onClick (View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands our playlist to the service and starts at its current index, or 0 without
			// a playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intentToStart = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass()
					);

					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intentToStart.putExtra(
							"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
							index
					);

					intentToStart.putExtra(
							"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE",
							0
					);

					startService(intentToStart);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intentToStart = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass()
					);

					startService(intentToStart);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intentToStart = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass()
					);

					startService(intentToStart);
				}
			} else if (id == R.id.prev) {
				// Previous and next drive the service only while it plays this playlist. Otherwise
				// they move our playlist's cursor and redraw the rows, so the next play starts
				// from the new row.
				if (isPlayingThisPlaylist()) {
					Intent intentToStart = new Intent(
							audioService.getPreviousAction(),
							null, this,
							audioService.getClass()
					);

					startService(intentToStart);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intentToStart = new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass()
					);

					startService(intentToStart);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(
									R.string.audio_shuffle_is_on
							)
					);
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(
									R.string.audio_shuffle_is_off
							)
					);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
				// with a toast for each.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(
										R.string.repeating_current_song
								)
						);
						break;

					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(
										R.string.repeating_all_songs
								)
						);
						break;

					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(
										R.string.repeat_is_off
								)
						);
						break;

					default:
						break;
				}
			}
		}
	}

	@Override public boolean onContextItemSelected (MenuItem item) {
		// The item id is the row position set when the menu was built; -1 marks an entry that was
		// not added by this activity.
		int trackPosition = item.getItemId();

		if (trackPosition == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackPosition);

				if (audioItem != null) {
					audioItem.source.isLiveStream();
					// pendingTrackInfoItem must be set before showDialog(3), because
					// onPrepareDialog reads it to choose and start the fetch.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		// Sound entries chain up to four steps: write settings via requestWriteSettings and
		// onActivityResult, then storage via setSoundWithPermission and
		// onRequestPermissionsResult, and finally setAsSound.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackPosition);
					} else {
						requestWriteSettings(1, trackPosition);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackPosition);
					} else {
						requestWriteSettings(2, trackPosition);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackPosition);
					} else {
						requestWriteSettings(3, trackPosition);
					}
				}
				break;

			// The share text comes from buildNowPlayingText, with a fallback built from the app
			// label when that text is empty. A missing item or playlist shows a toast instead.
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackPosition);

						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Download and play: a play intent for this row is wrapped in a PendingIntent that
			// fires after the download finishes. It carries the playlist id, the manager's action
			// prefix, the title and a second PendingIntent that reloads the playlist file. Fresh
			// request codes from IdGenerator keep these PendingIntents from matching earlier ones.
			// Without a bound cache service, the same request goes through a DOWNLOAD start intent
			// with AUTOPLAY extras.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);

					if ((audioItem != null) && audioItem.isCacheable() && (! audioItem.source.isLiveStream())) {
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;

						String title = audioItem.title;

						Intent intentToStart = new Intent(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY", null,
								this, AudioService.class
						);

						intentToStart.putExtra(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
								trackPosition
						);

						intentToStart.putExtra(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE",
								0
						);

						if (currentPlaylist != null) {
							intentToStart.putExtra(
									"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID",
									currentPlaylist.id
							);
						}

						intentToStart.putExtra(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX",
								Audio578676_PlaylistManager.getActionPrefix()
						);

						if ((title != null) && (! title.isEmpty())) {
							intentToStart.putExtra(
									"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE",
									title
							);
						}

						Intent loadIntent = Audio578676_PlaylistManager.createLoadIntent(
								this,
								"Audio578676_playlist.json"
						);

						intentToStart.putExtra(
								"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										loadIntent,
										0
								)
						);

						PendingIntent autoPlayIntent = PendingIntent.getService(
								this,
								requestCode,
								intentToStart,
								0
						);

						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.uri,
										false,
										true,
										autoPlayIntent
								);
							} else {
								Intent intent = new Intent(
										"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);

								intent.putExtra(
										"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI",
										audioItem.uri
								);

								intent.putExtra(
										"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY",
										true
								);

								intent.putExtra(
										"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT",
										autoPlayIntent
								);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;

			// Download only: the bound cache service downloads the item directly; otherwise a
			// DOWNLOAD intent with AUTOPLAY false starts the service.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);

					if ((audioItem != null) && audioItem.isCacheable() && (! audioItem.source.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);

							intent.putExtra(
									"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI",
									audioItem.uri
							);

							intent.putExtra(
									"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY",
									false
							);

							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancel needs the bound service, since there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackPosition);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop check again that the row is still the service's current track of this
			// playlist, because playback may have moved on since the menu was built.
			case 16:
				if ((audioService != null) && (playlist != null) && playlist
						.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass()
					);

					startService(intent);
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null) && playlist
						.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass()
					);

					startService(intent);
				}
				break;

			// On the playing row the service seeks to 0 and the stored progress is reset. On any
			// other row only the stored progress is reset, and only with the cache service bound.
			// The rows are redrawn only when something was reset.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean progressReset = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
						}

						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
						progressReset = true;
					}

					if (progressReset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete uses the bound cache service, or a DELETE start intent when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);

							intent.putExtra(
									"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI",
									audioItem.uri
							);

							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio578676_activity_title);

		// The control bar is inflated from a stub. NO_ID leaves the inflated root with the id from
		// its own layout rather than one assigned by the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = ColorUtils.getAppLabelId(this);
		}

		boolean restoringTrackInfo;

		// Restores the info dialog fields, the spinner and refresh flags, and the title. A pending
		// info item counts as a restored dialog, which makes the load below use a max age of 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file, with
		// expansion following on PLAYLIST_NOT_LOADED; otherwise the playlist is built directly
		// from the resource arrays and shown. If the manager is already busy, its result arrives
		// by broadcast once onStart has registered the receiver.
		if (! Audio578676_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio578676_track_types,
					R.array.Audio578676_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				loadPlaylist((! showingTrackInfo && ! restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio578676/playlist_1018935_245788_578676";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio578676_track_files,
						R.array.Audio578676_track_titles,
						R.array.Audio578676_track_descriptions,
						R.array.Audio578676_track_types
				);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the flag was restored from the bundle, so it is only computed on a
			// fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio578676_track_types,
						R.array.Audio578676_track_files
				);
			}

			if (Audio578676_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// The colors start from the toolbar theme and are replaced when onToolbarSwatchReady
		// supplies a contrast color.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info; both OK and cancel clear showingTrackInfo, so a saved state does
	 * not reopen it. Dialog 3 is the fetch progress, and cancelling it cancels the task and
	 * removes the dialog so the next request builds a fresh one.
	 */
	@Override protected Dialog onCreateDialog (int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick (DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public final void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel (DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned as an action when enabled. The refresh item is kept only for expandable
	 * playlists, and a spinner requested before the menu existed is applied now.
	 */
	@Override public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu
		);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Any running info fetch is cancelled and the item and service references are dropped before
	 * the base class tears down.
	 */
	@Override protected void onDestroy () {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected (MenuItem item) {
		boolean actionTaken = false;

		switch (item.getItemId()) {
			// This entry always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG
				).show();

				actionTaken = true;
				break;

			case R.id.refresh:
				// The list position is saved first so the refreshed list can scroll back to it;
				// the expansion then rebuilds the playlist from resources.
				savePlaybackState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				actionTaken = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null
					);
					actionTaken = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null
					);
					actionTaken = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null
					);
					actionTaken = true;
				}
				break;

			// Share prefers the service's now playing text and shareable URI when the service has
			// a track. Otherwise it uses our playlist's current item, and failing both, the app
			// label.
			case R.id.share: {
				String text = "";

				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();

					if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
							&& (! nowPlayingText.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				actionTaken = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null
				);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null
				);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intentToStart = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass()
					);

					startService(intentToStart);
				}

				actionTaken = true;
				break;

			default:
				break;
		}

		return actionTaken ? true : super.onOptionsItemSelected(item);
	}

	@Override protected void onPause () {
		super.onPause();
		// The list position and player state are stored every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For each of artist, album, year, station info and description, the heading, divider and text
	 * are shown only when the text is non-empty. The title falls back to track_has_no_title.
	 */
	private void fillTrackInfoDialog () {
		if ((showingTrackInfo) && (trackInfoView != null)) {
			TextView tv;

			View heading;
			View line;

			tv = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (tv != null) {
				tv.setText(
						(trackInfoTitle != null && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string
								.track_has_no_title)
				);
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
							.id.scrollview);

					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has laid out its
						// content; before layout the scroll view has nothing to scroll.
						scrollView.post(
								new Runnable() {
									@Override public final void run () {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
						);
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * For dialog 3 this chooses how info is fetched: network metadata for live streams, asset file
	 * details for items stored as assets, and file details otherwise. Each task is kept in
	 * metadataTask so cancelling can stop it. A null item, such as one lost in a restore, posts
	 * the error runnable instead.
	 */
	@Override protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			fillTrackInfoDialog();
		} else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				if (item.source.isLiveStream()) {
					// Live streams fetch station info only when the uri differs from the last bad
					// reply MetadataDownloadCallback kept. Otherwise the dialog shows without
					// station info.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;

						Downloader downloader = new Downloader(new MetadataDownloadCallback(this, item));

						metadataTask = downloader;
						downloader.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackInfoItem = item;

				TrackDetailsLoadedCallback callbacks = new TrackDetailsLoadedCallback(this, item);

				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
					metadataTask = assetInfoTask;

					try {
						String itemUri = item.uri;
						// A restored dialog can run before the playlist is back; its folder is
						// always its id.
						String folder = playlist != null ? playlist.folder : "Audio578676/playlist_1018935_245788_578676";
						// For example, folder "F" and URI "a.mp3" give "F/a.mp3"; a null or empty
						// folder leaves the URI as the asset path.
						String path = ((folder != null) && ! "".equals(folder)) ? folder + "/" + itemUri : itemUri;

						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}

				FileInfoTask fileInfoTask = new FileInfoTask(callbacks);
				metadataTask = fileInfoTask;
				fileInfoTask.execute(new String[]{item.uri});
				return;
			}

			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes every time the
	 * menu is prepared.
	 */
	@Override public boolean onPrepareOptionsMenu (Menu menu) {
		// Audio play list order

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				menuItem =
						subMenu.findItem(((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Repeat Modes

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						break;
				}

				menuItem = subMenu.findItem(itemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes 1, 2 and 3 sent by setSoundWithPermission select the sound type here. A
	 * grant applies the remembered row, and the pending request is cleared whatever the answer.
	 */
	@Override public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override protected void onRestart () {
		super.onRestart();

		// Returning to an expandable playlist reloads it: a playlist left expanded is expanded
		// again, and a saved one is reloaded with a one-day max age. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio578676_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume () {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance () {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * These keys must match the ones onCreate reads. The scroll offset is taken from the live
	 * dialog only while it is showing.
	 */
	@Override public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override protected void onStart () {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with the START action and player type 0 unless it is already
		// bound or a bind is pending. The cache service is bound whenever it is not bound.
		if ((! serviceBound) && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
			bindService(intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		if (! cacheServiceBound) {
			Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(cacheIntent,
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		// Request broadcasts about Audio

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED");

			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED");
			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED");
			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Request broadcasts about setting ringtones

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the connection callbacks arrive this shows the idle state, because there is no
		// service yet.
		updateNowPlayingUi();
	}

	@Override protected void onStop () {
		super.onStop();

		// The playlist is saved only when the manager is not saving or expanding, so a save does
		// not start during another save or an expansion.
		if (playlistExpandable && (! Audio578676_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		// Cancelling the sync makes its loop stop at the next row, and onPostExecute then skips
		// the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The audio connection is also unbound when only a bind was requested, since bindService
		// was already called for it.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A window color of -1 leaves the control bar background unchanged. A contrast color of -1
	 * makes applyToolbarTheme derive the colors from the theme.
	 */
	@Override protected void onToolbarSwatchReady (int windowBackgroundColor, int contrastColor) {
		if (windowBackgroundColor != -1) {
			this.toolbarColor = windowBackgroundColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(contrastColor);
	}

	@Override protected void onUserLeaveHint () {
	}

	@Override protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if (! "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace our playlist with the
	 * manager's copy, reapply the stored modes, attach it to the service and redraw. NOT_LOADED
	 * starts an expansion. An ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This has to be computed before the playlist field is replaced: it tells whether
				// the service was idle or playing the old copy, in which case it is switched to
				// the new one below.
				boolean loadedPlaying = audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist updatedPlaylist = Audio578676_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back right away; the EXPANDED branch does not
					// need this because the expand request already asks the manager to save.
					savePlaylist();

					if (loadedPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateNowPlayingUi();

					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				startPlaylistExpand();
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean loadedPlaying = audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist updatedPlaylist = Audio578676_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (loadedPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578676.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusValue = intent.getStringExtra(
						"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");

				if (statusValue != null) {
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive (Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			// We receive all Audio messages. Only process those for the current playlist.

			if (! isPlayingThisPlaylist()) {
				return;
			}

			if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
				intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and resets the time. Stopped resets the bar and
				// blanks the title unless it already reads "no track". Playing runs a full
				// refresh, which also restarts the progress poll. Paused starts the blink. Every
				// state redraws the rows.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A broadcast without a position moves the bar to 0.
					int position = intent.getIntExtra(
							"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");

				// An empty text becomes "no track". While the service is stopped, a new text is
				// blanked unless the title already reads "no track", matching the Stopped handling
				// above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (((audioService != null) && (audioService.getState() == AudioService.PlaybackState
						.Stopped)) && (statusText != null && ! statusText.equals(getString
						(R.string.no_track)))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reflected through the state broadcasts
			} else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache states of the playlist items with the files on disk
	 * and the playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * services from the background thread.
		 */
		Audio578676 activity;

		@Override protected final Boolean doInBackground (Void... v) {
			boolean someItemUpdated = false;

			// Without an audio service only the downloaded flags are reconciled. With one, play
			// states are also updated.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean allowOfflinePlayback = CacheSettings.isEnabled();
				boolean allowDownloadQueue = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another playlist, the empty item stands in for the
					// current one; the status update below also requires playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					// The loop checks isCancelled on every row, so onStop can end it partway
					// through.
					for (int i = 0; (i < trackCount) && ! isCancelled(); ++ i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem found = activity.audioCacheService.getItem(uri);

								// A downloaded flag stays only while offline playback is on and
								// the file exists. A DOWNLOADED status without the flag is
								// promoted when the file exists and reset to NONE otherwise.
								if (found.downloaded) {
									if (! (allowOfflinePlayback && isCachedFile(activity, found.filePath))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										someItemUpdated = true;
									}
								} else if (found.status == CacheItem.Status.DOWNLOADED) {
									if (allowOfflinePlayback && isCachedFile(activity, found.filePath)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}

									someItemUpdated = true;
								}

								// Taken from the item fetched before the updates above, which
								// decides whether a queued download is restarted or a stale play
								// state is stopped.
								CacheItem.Status previousStatus = found.status;

								// With the download queue enabled, queued cacheable non-live items
								// are requested again. Rows marked PLAYING or STREAMING that are
								// not the service's current track are set to STOPPED.
								if (allowDownloadQueue && (previousStatus == CacheItem.Status.QUEUED)) {
									if (item.isCacheable() && (! item.source.isLiveStream())) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if (((previousStatus == CacheItem.Status.PLAYING)
										|| (previousStatus == CacheItem.Status.STREAMING))
										&& ((! playingThisPlaylist) || (! isCurrentTrack))) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									someItemUpdated = true;
								}
							}

							// The current row of this playlist gets STREAMING, PLAYING or PAUSED
							// from the service. Any other service state leaves the row's status as
							// it was.
							if (playingThisPlaylist && isCurrentTrack) {
								CacheItem.Status status;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									} else {
										status = CacheItem.Status.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.Status.PAUSED;
								} else {
									continue;
								}

								activity.audioCacheService.setItemStatus(uri, status);
								someItemUpdated = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();

					for (int i = 0; (i < trackCount) && ! isCancelled(); ++ i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem found = activity.audioCacheService.getItem(uri);

								if (found.downloaded) {
									if (allowOfflinePlayback && isCachedFile(activity, found.filePath)) {
										continue;
									}

									activity.audioCacheService.setItemDownloaded(uri, false);
								} else {
									if (found.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}

									if (allowOfflinePlayback && isCachedFile(activity, found.filePath)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}

								someItemUpdated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The result tells onPostExecute whether any row's status changed.
			return new Boolean(someItemUpdated);
		}

		@Override protected final void onCancelled () {
		}

		@Override protected final void onPostExecute (Boolean result) {
			// The rows are redrawn only when something changed, the task was not cancelled and the
			// list view still exists.
			if ((! isCancelled()) && result && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
