/*
 * Drives an audio playlist screen: a track list plus play, pause, skip, shuffle and repeat
 * controls, with playback in a bound AudioService and offline copies in a bound AudioCacheService.
 * The playlist is either built from resource arrays or obtained from the playlist manager service,
 * whose local broadcasts deliver loaded or expanded playlists to PlaylistManagerReceiver. Controls
 * send action intents to the playback service. AudioServiceReceiver updates title, seek bar and
 * buttons only while that service plays this screen's playlist. Shuffle and repeat modes persist
 * in shared preferences and are copied to both playlists, and CacheSyncTask reconciles cache
 * entries once both services are bound.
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
 * Implements the three listener interfaces itself. Control buttons route into onClick, row taps
 * into onItemClick and row long-presses into onCreateItemContextMenu, and each of these has only
 * the row position as its handle on a track.
 */
public class Audio578683 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through ColorUtils.getAppLabelId. The share actions use
     * it to build the fallback "listening to" text when a track yields no description.
     */
    int appLabelId = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * Whichever of onServiceConnected or refreshList sees it while both the playlist and the
     * service are present handles it and puts it back to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceBroadcastReceiver;
    /**
     * Asks for track 0 to start once the playlist and the service are ready, when no autoPlayTrack
     * is set. onCreate sets it false, and the consuming code clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the blink. The runnable applies it and then flips it, so successive ticks alternate
     * between visible and hidden.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * True between the cache service's connection and onStop; onStart binds the cache service only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * At most one sync runs at a time. startCacheSync creates a task only when this is null, and
     * onStop cancels and clears it so that the next start can run a fresh one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and is
     * carried through saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Together with pendingTrackIndex, remembers which sound request and which row are waiting on
     * the write-settings screen or the storage permission answer. Both at -1 means nothing is
     * waiting, and every path that ends the request, granted or refused, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Color for the play, pause, previous and next buttons, the title and both times.
     * applyToolbarColors replaces it, and the shuffle and repeat indicators use it for their
     * active state.
     */
    private int primaryColor = -536870913;
    private boolean ringtoneEnabled = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver setRingtoneBroadcastReceiver;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    private boolean alarmEnabled = true;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Started when the service reports Paused on this playlist and stopped through stopBlink; each
     * tick toggles the elapsed time view.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick that comes
            // before that lookup changes nothing.
            if (currentTimeView != null) {
                // Alternates the elapsed time between shown and hidden.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean notificationEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * decides whether onCreate loads through the manager or builds the list from resources,
     * whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen rather than queuing another.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int swatchColor;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it from the scroll
     * view, onCreate restores it, and onPrepareDialog posts a scrollTo with it; showTrackInfo and
     * updateTrackInfoViews set it back to 0.
     */
    int trackInfoScrollY;
    private int tintColor = -536870913;
    private View trackInfoView;
    private TextView titleView;
    /**
     * True when a refresh spinner is wanted but the refresh menu item does not exist yet, in which
     * case onCreateOptionsMenu shows the spinner later. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Set before bindService and cleared in onStop, so onStart does not bind a second time while
     * the first bind is still connecting. serviceBound takes over once the connection arrives.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean shareEnabled = true;
    private SeekBar seekBar;
    /**
     * Playlist this screen shows. On connection it can be replaced by the service's own object
     * when both describe the same list, so index and state changes made by either side are seen by
     * the other.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected LinearLayoutManager layoutManager;
    /**
     * Track whose info dialog 3 is fetching. onSaveInstanceState parcels it under
     * GettingTrackInfo, and onCreate uses its presence to know that a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Lookup task currently fetching track info. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    AsyncWorker currentTask;
    /**
     * Uri for which stream metadata is not fetched again: isNewHtml returns false for it, so
     * dialog 3 shows empty stream info at once. It is saved under LastBad7Html. Because the field
     * is volatile, a write from any thread is seen by the next read on another thread.
     */
    volatile String lastBadHtml;
    private boolean retainedInstance;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK button and its cancel
     * both clear it, and while it is restored as true, onCreate picks a zero max age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    private AudioCacheApi cacheApi;
    /**
     * Refresh item from the options menu, or null before the menu exists or after the item was
     * removed. The spinner helpers act on it only when it is present.
     */
    private MenuItem refreshItem;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Later steps test audioService for null, which covers a binder whose reference yields
            // nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist adoption below, so the seek bar, times and buttons match
            // the service at once.
            refreshPlaybackUi();
            // Resumes the blinking time when reconnecting to a service that is paused on this
            // playlist.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                blinker.start();
            }
            if ((playlist != null) && (audioService != null)) {
                // If the service already holds a non-empty playlist that isSameAs ours, this
                // screen adopts the service's object so both share one current index and state. A
                // different non-empty service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // These two writes precede the play requests in this class: the service's
                        // start position goes to 0 and resume playback is turned off.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // The adapter is pointed at the adopted object so that the rows reflect
                        // the service's current index.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, simply takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Example: launched with AutoPlayTrack 3, the first connection plays index 3, then
                // resets the field to -1 and the pending flag to false. A reconnect after onStop
                // and onStart therefore does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators come from the saved preferences, not from the service, so after every
            // reconnection they show the stored choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Either connection can be the second to arrive, so both call startCacheSync. It does
            // nothing unless both services are present and no sync exists yet.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio578683_cache.dat");
            // As with the playback connection, the sync starts from whichever service connects
            // last.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache API reference is dropped along with the cache connection, so nothing is
            // left waiting on a service that has gone away.
            cacheApi = null;
        }
    };
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms while the service is playing and stops rescheduling as soon as
     * it is not. Each start through refreshPlaybackUi therefore gives a chain of ticks that lasts
     * until pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the time then reads
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", album "Live", no artist, genre
     * "Rock" and a shareable uri give "Song (Live, Rock) " followed by the uri. With no title only
     * the uri is used, and a null item leaves the description empty. The result is always wrapped
     * in the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String description = "";

        if (item != null) {
            String name = item.title;

            if ((name != null) && (name.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);

                // The parenthesis is added only when at least one of album, artist and genre is
                // non-empty, and the parts are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasGenre) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasGenre) {
                            name += ", " + genre;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasGenre) {
                            name += ", " + genre;
                        }
                    } else if (hasGenre) {
                        name += genre;
                    }

                    name += ")";
                }

                // hasShareableUri decides whether the uri is included; it is separated from the
                // name by one space.
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }

                description = name;
            } else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then makes sure the storage permission is held before starting the
     * sound change. Request codes 1, 2 and 3 select ringtone, notification and alarm, and map to
     * sound types 1, 2 and 4, the values getSoundTypeName accepts.
     */
    private void requestStorageAndSetSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Per the Android permission API this is true after an earlier refusal, so the user
            // first sees an explanation and confirms it before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // BUTTON1 is the positive button. showConfirmDialog hands this
                            // listener to both of its buttons, so any other button value clears
                            // the pending pair.
                            case DialogInterface.BUTTON1:
                                // Uses the recorded request code, so that
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio578683.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON3:
                            case DialogInterface.BUTTON2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The pending fields stay set here, so that onRequestPermissionsResult can read
                // the track index when the answer arrives.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

        } else {
            // Example: request code 3 (alarm) calls startSetRingtone with sound type 4. Passing 3
            // there would make getSoundTypeName throw in the error paths.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;
            }

            // The permission was already held, so the request is finished and the pair is reset
            // here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager with the LOAD action on Audio578683_playlist.json; the answer
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge goes along in
     * milliseconds: onCreate and onRestart pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(final long maxAge) {
        startService(new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.action.LOAD", null, this, Audio578683_PlaylistManager.class).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578683_playlist.json").putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Finishes a track info lookup. It clears the running task and the pending item at once, then
     * builds the dialog fields and shows dialog 2 inside a handler post. The handler was created
     * with the activity, so that body runs on the main thread whichever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Dismisses the progress dialog and drops it from the managed dialogs before
                    // the info dialog opens.
                    removeDialog(3);
                    String shoutcastText;

                    // Stream statistics are built only for a non-empty ShoutcastInfo. Otherwise the
                    // stream section is empty, and onPrepareDialog then hides it.
                    if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Track" give "Radio", two
                        // line separators, then "Track". An empty song title leaves just "Radio".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 picks the offline text and any other value the
                        // online one. Listener counts, peak, maximum and bitrate each follow on
                        // their own line.
                        shoutcastText = getString((trackInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(trackInfo.currentListeners),
                                Integer.valueOf(trackInfo.uniqueListeners)
                        }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(trackInfo.peakListeners)
                        }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(trackInfo.maxListeners)
                        }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(trackInfo.bitrate)
                        });
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked on every lookup, so onPrepareDialog hides
                    // those rows; only the title, stream statistics and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup opens the dialog at the top rather than where a previous one
                    // was scrolled.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the lookup pair the way showTrackInfo does, without showing any dialog.
     */
    void setPendingInfoNull() {
        this.currentTask = null;
        this.pendingItem = null;
    }

    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Dialog 2 fills every row from the fields in onPrepareDialog, so nothing is left to prepare.
    void prepareTrackInfoDialog() {
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary tint, and SHUFFLE keeps the current
     * icon and uses the primary color. Any other value gets the plain icon in the tint and returns
     * before the shared filter call. Nothing happens if the layout has no shuffle button.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both this screen's playlist and the service's playlist. When switching to
     * SHUFFLE, the service's playlist is reshuffled only if its tracks or their order differ from
     * ours, so that one shared set is not shuffled twice.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // This screen's list is reshuffled each time SHUFFLE is chosen, even if it was
                // already shuffled.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;

                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    needsShuffle = true;
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name and read back with valueOf in getShuffleMode.
                // Renaming a ShuffleMode constant therefore makes a stored value throw
                // IllegalArgumentException on the next read.
                editor.putString("PLAYLIST_MODE", mode.name()).commit();
            }
        }

        // Menu selections pass null here and get no toast; the indicator button passes a message.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the repeat icon in the tint, ONE_TRACK the repeat-one icon in the primary color,
     * and ALL_TRACKS the repeat icon in the primary color. For these three, the setColorFilter
     * call after the switch sets the final color. Nothing happens without a repeat view.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int resource;
            int color;

            switch (mode) {
                case OFF:
                    resource = R.drawable.ic_repeat_black_24dp;

                    view.setImageDrawable(getResources().getDrawable(resource));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    resource = R.drawable.ic_repeat_one_black_24dp;

                    view.setImageDrawable(getResources().getDrawable(resource));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    resource = R.drawable.ic_repeat_black_24dp;

                    view.setImageDrawable(getResources().getDrawable(resource));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    resource = R.drawable.ic_repeat_black_24dp;

                    view.setImageDrawable(getResources().getDrawable(resource));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this screen's playlist, then refreshes the
     * indicator and stores the choice under REPEAT_MODE, the key getRepeatMode reads. Each step
     * skips a missing target, so the preference is written even with no service or playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name()).commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must branch on the button value. Back or a tap
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)).create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service is playing this
     * screen's playlist; otherwise play shows. Once both views are found, exactly one of the two
     * is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause;

        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        // Views are looked up on first need and cached; onCreate fills the same fields.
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
     * Returns false for a null uri or for the remembered bad uri. Example: with lastBadHtml null,
     * any non-null uri counts as new, since equals(null) is false.
     */
    private boolean isNewHtml(final String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    // Hands the loaded playlist to the service, keeping the track that is playing now.
    private void loadPlaylistInto(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service's playlist already matches ours, it is simply replaced.
                // Otherwise the service must be playing an isSameAs list, or nothing changes.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Finds where the service's current track sits in the new list. The service
                    // playlist's current index is used when it still points at the service's
                    // current item; otherwise the item is searched for in the new list, first by
                    // identity and then by uri. Example: current index 4 holds a different item
                    // and the playing track is found at position 2 of the new list, which gives
                    // index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, which savePlaybackState
                // later stores under playerState.
                newPlaylist.playerState = audioService.getState();
            }

            // The service receives the new list even when it had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the one shared toast shows the new text.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }

        }
    }

    /**
     * Records the request and asks the user to open the system screen that grants permission to
     * change settings. OK starts that screen with request code 50, and onActivityResult continues
     * the chain. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON1:
                        // This action is Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package
                        // uri opens the entry for this app directly.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON3:
                    case DialogInterface.BUTTON2:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the total time view on first use and caches it; nothing happens if the layout lacks
     * it.
     */
    private void setTotalTimeText(final String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * A color of -1 means none was supplied, and the toolbar theme's text color is used when that
     * theme attribute resolves; any other value is used as given. The primary color goes to the
     * play, pause, previous and next buttons, the title and both times, and the secondary tint
     * goes to the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color != -1) {
            primaryColor = color;
        } else {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
            }
        }

        // Without a toolbar theme the tint equals the primary color. With one, it is the theme's
        // secondary text color, with the primary color passed as the fallback.
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the position is
     * valid, the track is not a live stream and, for a ringtone, that the device is a phone. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the sound type.
     * Each failed check shows its own long toast.
     */
    private void startSetRingtone(final int position, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if ((!isPhone()) && (soundType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        startService(new Intent(this, SetRingtoneService.class).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM", audioItem).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER", playlist.folder).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE", soundType));
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }


        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as for the total time; the blinker reads the cached view.
     */
    private void setCurrentTimeText(final String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Makes the given row current and asks the service to play it. The item comes from the
     * adapter. Nothing is sent unless both that item and the service exist; otherwise only the
     * playlist's index changes.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if ((audioItem != null) && (audioService != null)) {
            // The service gets this screen's playlist before the play intent, so TRACK_INDEX
            // refers to rows of this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When no connection exists yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI when it arrives. Otherwise the refresh happens
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }

        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects its handler in
     * onContextItemSelected, and its item id carries the row position, so both methods must keep
     * the same group numbers. Nothing is added unless the position is valid in the current
     * playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check that startSetRingtone
            // makes.
            if (ringtoneEnabled && isPhone()) {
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
            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }

            if ((audioItem != null) && (audioCacheService != null)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }

            // Stream and Play are always offered, and both handlers call playTrack.
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            if (audioService != null) {
                // Pause and stop appear only for the row that is current in the service's
                // playlist, and only when that playlist isSameAs this one.
                boolean currentOfService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (currentOfService) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }

                // Reset position also appears for any row while both services are bound, because
                // its handler can then clear the cached progress.
                if (currentOfService || (audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }

            if (audioItem != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // The cache sync needs both services, so it starts when the second of them connects.
    private void startCacheSync() {
        if ((this.audioService != null) && (this.audioCacheService != null) && (this.cacheSyncTask == null)) {
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly from its background thread, so it
            // needs this back-reference before execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578683_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always returns "audio_event": "Audio" lowercased, plus the suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification sound and alarm sound names. Any
     * other value throws IllegalArgumentException, so callers must pass sound types, not the
     * request codes 1 to 3 used elsewhere.
     */
    private String getSoundTypeName(final int soundType) {
        int nameResource;
        switch (soundType) {
            case 1:
                nameResource = R.string.ringtone;
                break;
            case 2:
                nameResource = R.string.notification_sound;
                break;
            case 4:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameResource);
    }

    /**
     * Stores the text in statusText before touching the view, so the status survives even when the
     * view is missing and is saved with the instance state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * playlist carrying the id, source, modes and owner class is first handed over through
     * setLastPlaylist. The EXPAND intent then names the four arrays and the file and asks for a
     * save afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh
     * spinner shows in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = (new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio578683_PlaylistManager.class));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio578683/playlist_1018935_245788_578683";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio578683_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578683_track_files).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578683_track_titles).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578683_track_descriptions).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578683_track_types).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578683_playlist.json").putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or marks it pending until the refresh item exists.
        toggleRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards hands it the current playlist, then
     * scrolls to the row saved by savePlaybackState. A pending autoplay starts only when the
     * service is stopped, or is paused on a different playlist, so it does not interrupt playback
     * already under way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578683));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, the top of the list, on the first run.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean isCurrent;

            if (autoPlayTrack >= 0) {
                isCurrent = playlist.isSameAs(audioService.getPlaylist());

                // Example: the service is paused, not stopped, on this same playlist. isCurrent is
                // true, so the track is not restarted, but autoPlayTrack is still cleared to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to consume, so the method ends here.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. savePlaybackState and
     * refreshList use getPreferences, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf throws rather than
     * returning null, so the playlist, service and OFF fallbacks below are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists it also stores the playlist's player state and current index. Nothing happens before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True only when both exist and the service's playlist isSameAs this screen's; most control
     * and receiver paths are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions have no such check here, so
     * the result there is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE; a missing telephony manager
     * also counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the refresh item exists, shows the spinner in it and clears the pending flag. Without
     * the item it sets refreshInProgress so that onCreateOptionsMenu shows the spinner later.
     * Example: called from onCreate before the menu is built, it only records true.
     */
    private void toggleRefreshProgress() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }

        refreshInProgress = pending;
    }

    /**
     * Looks up the seek bar again if onStop dropped it, puts it at 0 and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Removes the spinner from the refresh item and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshInProgress = false;
    }

    /**
     * Syncs the control bar with the service. When the service plays this playlist, the seek bar
     * is enabled, its maximum set to the duration and its progress to the position, a listener is
     * attached, and the progress loop starts if playing. Otherwise every control shows the idle
     * state: disabled bar, 0:00 times, the no_track title, no blink and a redrawn list.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop sets the field to null.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already on screen is kept unless it is the no_track placeholder, so
                    // text from a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress;
                    String currentText;
                    String totalText;

                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    setCurrentTimeText(currentText);
                    // A duration of -1 shows 0:00 as the total.
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        totalText = TimeFormatter.format(progress);
                    } else {
                        totalText = "0:00";
                    }

                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The progress loop's own setProgress calls
                        // come with fromUser false and cause no seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // Outside this playlist the time label follows the drag, but the
                                // service is left alone.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Publishes this screen's playlist through the manager's static slot, then starts SAVE for the
     * same file that the load uses.
     */
    private void savePlaylist() {
        Intent intent = (new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.action.SAVE", null, this, Audio578683_PlaylistManager.class)).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578683_playlist.json");
        Audio578683_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the elapsed time visible whichever blink phase was current.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used and the
     * permission is checked again. When it is granted and a request is pending, the chain moves on
     * to the storage permission; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends this playlist and its current index to the service, while pause and stop only
     * send their actions. Previous and next go through the service when it plays this playlist;
     * otherwise they move this list's index locally and redraw it. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // With no playlist the index sent is 0, and player type 0 is attached.
                    intent = (new Intent(audioService.getPlayAction(), null, this, audioService.getClass())).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Uses audioService without its own null check, relying on
                    // isPlayingCurrentPlaylist returning false when the service is missing.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                String message;

                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode, so it flips what the preferences hold
                    // rather than what the playlist object holds.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        message = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }

                    return;
                }

                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                    }
                }
            }
        }

    }

    /**
     * The item id is the row position set by onCreateItemContextMenu, and -1 goes straight to
     * super. Each group number matches an entry added there: 1 to 3 set sounds, 4 shares, 6 opens
     * track info, 11 to 13 drive downloads, 14 and 15 play, 16 and 17 pause and stop, 18 resets
     * the position and 19 deletes a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            Intent intent = null;
            boolean handled = false;
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // The sound chain runs write-settings first, then storage, then the sound
                        // change. Example: without write permission, group 2 on row 5 records code
                        // 2 and row 5, and onActivityResult resumes with
                        // requestStorageAndSetSound(2, 5).
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }

                        handled = true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }

                        handled = true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }

                        handled = true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            // When a shared track has no description, the share text falls back to
                            // the "listening to" string with the app's label.
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String share = describeItem(shareItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                                }

                                intent = (new Intent("android.intent.action.SEND")).setType("text/plain").putExtra("android.intent.extra.TEXT", share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.source.isLiveStream();
                            // Recorded before showDialog(3), because onPrepareDialog for that id
                            // reads pendingItem to start the lookup.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps this download's
                            // play intent from being merged with another PendingIntent built from
                            // an equal intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent targets AudioService with the PLAY action. It
                            // carries the row, player type 0, the playlist id, the manager's
                            // action prefix, the title when present, and a further PendingIntent
                            // that reloads the playlist file. It is then wrapped as the autoplay
                            // PendingIntent handed to the download.
                            Intent playIntent = (new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY", null, this, AudioService.class)).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", itemId).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX", Audio578683_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE", title);
                            }

                            intent = Audio578683_PlaylistManager.createLoadIntent(this, "Audio578683_playlist.json");
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download is sent as a DOWNLOAD intent with the uri, the autoplay
                                // flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    startService((new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audioItem.uri).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", true).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT", autoplayIntent));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        // Same conditions as for the menu entry: cacheable and not a live stream.
                        // The download starts without autoplay.
                        if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(downloadItem.uri);
                            } else {
                                startService((new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", downloadItem.uri).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false));
                            }
                        }
                    }
                    return true;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cancelItem = playlist.getItem(itemId);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    return true;
                case 14:
                    this.playTrack(itemId);
                    break;
                case 15:
                    this.playTrack(itemId);
                    break;
                case 16:
                    // Pause acts only on the row that is current in the service's playlist; for
                    // any other row the item is consumed with no effect.
                    boolean isCurrentTrack = false;
                    if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        isCurrentTrack = this.playlist.isCurrentIndex(itemId);
                    }

                    if (isCurrentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    return true;
                case 17:
                    boolean isPlayingTrack = false;
                    if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        isPlayingTrack = this.playlist.isCurrentIndex(itemId);
                    }

                    if (isPlayingTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    return true;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(itemId);
                        }

                        // For the current row, playback seeks to 0 as well as clearing the cached
                        // progress. For other rows only the cached progress is cleared, which
                        // needs the cache service.
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            handled = true;
                        }

                        // The list is redrawn so that the reset shows; without an adapter the code
                        // falls through to the shared ending below.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                startService((new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", deleteItem.uri));
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every case that breaks ends here and reports the item as consumed, including the
            // sound and share groups when their feature flag is off.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the views first, then restores the saved fields, then decides how to obtain the
     * playlist. Finally it loads ads, records the display rotation and applies the default colors.
     * The services are bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio578683_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated controls with the id given in their own
            // layout.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; a value other than -1 is kept.
        if (this.appLabelId == -1) {
            this.appLabelId = ColorUtils.getAppLabelId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track info fields and status written by onSaveInstanceState. A parcelled
        // pending item marks an interrupted lookup that dialog 3 will restart.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the saved status back on screen before any service connects.
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, which means no autoplay.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from the saved file, and a
        // plain one is built at once from the four resource arrays. When the manager is already
        // busy, the result will arrive as a broadcast. In that case only the flags are set up,
        // plus the spinner during an expansion.
        if (!Audio578683_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio578683_track_types, R.array.Audio578683_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A track info dialog that is open or being restored gets a max age of 0;
                // otherwise the max age is 86400000 ms, which is 24 hours.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio578683/playlist_1018935_245788_578683";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio578683_track_files, R.array.Audio578683_track_titles, R.array.Audio578683_track_descriptions, R.array.Audio578683_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // A resource playlist is complete at once, so the list is filled here rather than
                // by the broadcast receiver.
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Assigns both flags in one chain; after recreation their saved values are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio578683_track_types, R.array.Audio578683_track_files);
            }

            if (Audio578683_PlaylistManager.isExpanding(this)) {
                this.toggleRefreshProgress();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means there is no toolbar text color yet, so theme colors are used until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info. Its view is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its rows and scroll view. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })).create();
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only when a lookup is running; removing the dialog makes the
                        // next request build a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When sharing is on, forces the share item into the action bar with its icon; otherwise the
     * item is removed. The refresh item stays only when needRefreshAction is set, and a spinner
     * requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.toggleRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service and pending item references before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();

    }

    /**
     * The repeat choices apply only when a playlist exists; without one the item goes to super.
     * The shuffle choices apply the mode but leave handled false, so super also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service, the text is the now-playing line wrapped in
                // listening_to, followed by the uri when it is shareable. Without one, the
                // playlist's current item is described instead. An empty result falls back to the
                // app label.
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }


                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.appLabelId));
                }

                Intent shareIntent = (new Intent("android.intent.action.SEND")).setType("text/plain").putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, and
     * clears the retained flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2, each of the artist, album, year, stream and description rows shows its
     * heading, divider and text only when its field is non-empty, and hides all three otherwise.
     * The title row always shows, with a placeholder when the title is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while the dialog is meant to be showing and its view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if (descText != null) {
                            descText.setText(this.trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll runs on a later pass of the main loop,
                                // after the view has taken the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }

                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the lookup. Live streams fetch stream metadata, unless the uri is
            // the remembered bad one. Assets are read through a file descriptor, and other items
            // from their uri.
            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            // Set again before starting, so an interrupted lookup can be parcelled
                            // by onSaveInstanceState and restarted.
                            this.pendingItem = item;
                            final Audio578683_StreamInfoCallback callback = new Audio578683_StreamInfoCallback(this, item);
                            Downloader metadataTask = new Downloader(callback);
                            this.currentTask = metadataTask;
                            metadataTask.execute(new String[] {
                                    item.uri
                            });
                        } else {
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        final Audio578683_TrackInfoCallback callback = new Audio578683_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.currentTask = assetTask;

                            try {
                                String fileName = item.uri;
                                String assetName;
                                // A restored dialog can run before the playlist is back; its folder is
                                // always its id.
                                String folder = this.playlist != null ? this.playlist.folder : "Audio578683/playlist_1018935_245788_578683";
                                // Example: folder "Music" and uri "a.mp3" open the asset
                                // "Music/a.mp3"; an empty or null folder opens "a.mp3" at the root
                                // of the assets.
                                if ((folder == null) || ("".equals(folder))) {
                                    assetName = fileName;
                                } else {
                                    assetName = folder + "/" + fileName;
                                }

                                // If opening the asset throws, the catch clears the lookup and
                                // posts the fallback runnable for the item, so the progress dialog
                                // is not left waiting.
                                AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[] {
                                        afd
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio578683_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            this.currentTask = fileTask;
                            fileTask.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                } else if (this.handler != null) {
                    // With no pending item, the error runnable is posted instead.
                    this.handler.post(new Audio578683_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes; the
     * default case of the repeat switch falls in with OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                boolean shuffleOff;

                shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

                MenuItem shuffleItem = subMenu.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }

            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;

                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4, and start the change with the remembered row
     * when the first result is a grant. Whatever the answer or the code, the pending pair is
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, 1);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, 2);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, reads the manager's status. EXPANDED expands again, and SAVED
     * reloads the file with a one-day max age; other statuses trigger no reload.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio578683_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The track info scroll position is written only
     * while the dialog is showing and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with the START action, and the cache service. It then registers
     * the three local receivers, each only when its field is null, so repeated starts do not
     * register twice. The final refresh shows the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first one is still connecting.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = (new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START", null, this, AudioService.class)).putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceBroadcastReceiver == null) {
            filter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceBroadcastReceiver = new Audio578683.AudioServiceReceiver();
            if (this.audioServiceBroadcastReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceBroadcastReceiver, filter);
            }
        }

        if (this.setRingtoneBroadcastReceiver == null) {
            filter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneBroadcastReceiver = new Audio578683.SetRingtoneReceiver();
            if (this.setRingtoneBroadcastReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneBroadcastReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio578683.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the sync, unbinds both services,
     * and unregisters the three receivers, setting their fields to null so that onStart registers
     * fresh ones. Then it drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is not saving or expanding, so it does not
        // clash with another save or an expansion.
        if (this.playlistExpandable && !Audio578683_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that is still connecting is unbound too, so its connection callback does not
        // arrive after stop.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceBroadcastReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceBroadcastReceiver);
            this.audioServiceBroadcastReceiver = null;
        }

        if (this.setRingtoneBroadcastReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneBroadcastReceiver);
            this.setRingtoneBroadcastReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text color is always passed
     * on, and a value of -1 makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's replies. A loaded or expanded playlist replaces this
     * screen's, takes the stored modes, is merged into the service and is shown. A failed load
     * triggers an expansion, and errors matter only for the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist servicePlaylist;
            boolean attachToService;
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    // The playlist is handed to the service when it has none or holds this same
                    // one. It is never handed over while another playlist owns the player.
                    attachToService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                } else {
                    attachToService = false;
                }

                // The stored modes override whatever the loaded file held, so the screen follows
                // the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio578683_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the list to the service before the UI refresh, then saves it back
                    // under the same file name.
                    loadPlaylistInto(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // attachToService was decided before the playlist field changed, so its test
                    // compared the service's list with the previous playlist.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }

            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is built by expansion.
                expandPlaylist();
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    attachToService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                } else {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio578683_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not stay after an
                // expansion reply.
                stopRefreshProgress();
            } else if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578683.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored, and a status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        return;
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                RecyclerView.Adapter adapter;
                String status;
                if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action)) {
                    status = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
                    intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // on anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                    switch (state) {
                        // Preparing shows pause, resets the time to 0:00 and takes the title from
                        // the service before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Stopped clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing does a full refresh, which also sets the seek bar's maximum
                            // to the new duration and restarts the progress loop.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so that rows can show the new
                    // state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    status = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no_track string. Non-empty text is replaced
                    // by an empty title when the service is stopped and a real title is on screen.
                    if (status != null && status.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    } else {
                        status = getString(R.string.no_track);
                    }

                    setTrackTitle(status);
                } else if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action)
                        && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action)) {
                    // Error broadcasts show their message in place of the title; a missing message
                    // changes nothing.
                    String message = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }

            }
        }
    }

    // Brings the cache state of every track in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every step reads the activity's playlist and
         * services through it.
         */
        Audio578683 activity;

        /**
         * Walks the playlist in the background. With the playback service present, each tracked
         * entry is checked against its file, and queued entries are downloaded when queuing is
         * allowed. Stale PLAYING or STREAMING marks become STOPPED, and the current track gets
         * STREAMING, PLAYING or PAUSED. Without the playback service only the file checks run.
         * Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With the cache disabled, fileExists stays false, so downloaded entries are
                // marked not downloaded and DOWNLOADED entries fall back to NONE.
                boolean cacheAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean playingCurrent;
                    AudioItem currentTrack;
                    playingCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (playingCurrent) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        // Another playlist is playing, so AudioItem.empty() stands in as the
                        // current track; isCurrent only counts together with playingCurrent.
                        currentTrack = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();

                    // The loop also stops when the task is cancelled, which onStop does.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentTrack);
                            CacheItem.Status oldState;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem info = this.activity.audioCacheService.getItem(url);
                                if (info.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheAvailable && this.activity.audioCacheService != null && info.filePath != null && info.filePath.length() > 0) {
                                        String filePath = this.activity.audioCacheService.getFilePath(info.filePath);
                                        fileExists = (new File(filePath)).exists();
                                    }

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAvailable && this.activity.audioCacheService != null && info.filePath != null && info.filePath.length() > 0) {
                                        String filePath = this.activity.audioCacheService.getFilePath(info.filePath);
                                        fileExists = (new File(filePath)).exists();
                                    }

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }

                                    modified = true;
                                }

                                oldState = info.status;
                                if (downloadAllowed && oldState == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(track.uri);
                                    }
                                } else if (oldState == CacheItem.Status.PLAYING || oldState == CacheItem.Status.STREAMING) {
                                    // The mark is removed from any row that is not the current
                                    // track of the service's list.
                                    if (!playingCurrent || !isCurrent) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Runs after the tracked-entry checks, and the status call is made
                            // whether or not the uri was tracked.
                            if (playingCurrent && isCurrent) {
                                boolean isStreaming;
                                if (this.activity.audioService.isPlaying()) {
                                    isStreaming = this.activity.audioService.isStreaming();
                                    AudioCacheService cacheService = this.activity.audioCacheService;
                                    CacheItem.Status newState;
                                    if (isStreaming) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }

                                    cacheService.setItemStatus(url, newState);
                                    modified = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem info = this.activity.audioCacheService.getItem(url);
                                if (info.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheAvailable && this.activity.audioCacheService != null && info.filePath != null && info.filePath.length() > 0) {
                                        String filePath = this.activity.audioCacheService.getFilePath(info.filePath);
                                        fileExists = (new File(filePath)).exists();
                                    }

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAvailable && this.activity.audioCacheService != null && info.filePath != null && info.filePath.length() > 0) {
                                        String filePath = this.activity.audioCacheService.getFilePath(info.filePath);
                                        fileExists = (new File(filePath)).exists();
                                    }

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // Boxed, because the raw AsyncTask passes results as Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && modified) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
