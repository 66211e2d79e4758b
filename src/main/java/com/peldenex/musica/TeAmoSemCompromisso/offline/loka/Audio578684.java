/*
 * Runs a screen that lists an audio playlist, drives a bound playback service and a bound
 * download-cache service, and keeps the list, seek bar, time labels and play/pause buttons in step
 * with local broadcasts from them. The playlist is built directly from string-array resources, or,
 * when those resources call for expansion, comes from a playlist manager service that loads,
 * expands and saves it and hands the result back through its static cached-playlist slot plus a
 * broadcast. onStart binds both services and registers three local receivers; onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters, in that order. The cache sync
 * starts only after both services have connected. Row taps play a track, and row context menus
 * offer track info, sharing, ringtone/notification/alarm setting behind permission checks, and
 * cache downloads, all keyed by the row position carried as the menu item id.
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
 * Acts as its own listener for the control buttons and for the list adapter, so row taps arrive in
 * onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Audio578684 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * These three codes serve twice: as permission request codes given to requestPermissions, and
     * as the requestType that setSoundWithPermission and onRequestPermissionsResult map to a
     * RingtoneManager type, so they must stay distinct from each other and from
     * SETTINGS_WRITE_PERMISSION_REQUEST.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume a
     * stored sound request.
     */
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST = 50;
    /**
     * Bundle key under which lastBadHtml survives recreation; onSaveInstanceState writes it and
     * onCreate reads it back.
     */
    private static final String LAST_BAD_HTML_PARAM = "LastBad7Html";
    /**
     * Playlist file name sent to the playlist manager in every load, save and expand intent, and
     * in the reload intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio578684_playlist.json";
    private static boolean debugLogging = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Text last shown as the track title. setTrackTitle stores it even when the view is missing,
     * it is saved across recreation, and comparisons with the no_track string decide whether later
     * updates may overwrite or clear it.
     */
    private String statusText;
    /**
     * Playback service reached through the binder. Set in onServiceConnected and cleared in
     * onDestroy, it is null-checked by almost every caller, since broadcasts and menu actions can
     * arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only when the cache connection reports in; onStart binds the cache service only while it
     * is false, and onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task runs at a time: startCacheSync creates one only while this is null,
     * and onStop cancels it and clears the field so the next start can create a new one.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). onPrepareDialog copies these into the views; they
     * are written to and restored from the saved-state bundle so a recreated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). A non-null value after
     * recreation makes onCreate treat the info dialog as in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task that fetches track info; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    AsyncWorker currentInfoTask;
    /**
     * URI that hasNewBadHtml compares against: a live stream whose URI equals it gets no download
     * and is shown with empty stream info. Declared volatile so that a write on one thread is seen
     * by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager; then the playlist
     * arrives by broadcast, the refresh menu item is kept, and onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the playback service are present;
     * every path that acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause resets it.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built. Saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; both of its dismiss paths clear it, and it survives
     * recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appLabelId = -1;
    /**
     * Sound-setting request waiting on a permission dialog or on the write-settings screen: the
     * request type and the row index. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyThemeColors replaces both from the theme or from the
     * toolbar swatch.
     */
    private int normalColor = -536870913;
    private int selectedColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
     * a connection is still pending; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when the context menu is built and when its item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the info dialog use it to reach the dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play as soon as the service and playlist are ready, taken from the AutoPlayTrack
     * intent extra; -1 means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's, runs any pending auto-play, refreshes the mode indicators and tries to start
     * the cache sync.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the null check, so the seek bar and labels are reset even
            // when no service object came back.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused service already playing this playlist resumes the blinking time label
                // that marks the paused state.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes the activity's playlist,
                    // starting from position 0 with no resume.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // For an equivalent playlist the activity adopts the service's instance
                        // and points the adapter at it, so both sides share one object and later
                        // index changes are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit auto-play row is played first; otherwise a pending auto-play
                    // starts row 0. Both markers are cleared so reconnecting does not restart
                    // playback.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Runs the sync only when the cache service is also connected; otherwise the cache
            // connection starts it later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the download-cache service; it also starts the cache sync when the playback
     * service is already connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // select is called with the shared cache file name before mergeAndDelete is given this
            // activity's own cache file name, and only then does the sync start.
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio578684_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache handle is dropped with the binding, since it cannot be used once the
            // service is gone.
            cacheApi = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label once per 1000 ms, reposting itself only while the service
     * reports playing, so pausing ends the cycle and refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String timeText;
                    int position = audioService.getPosition();
                    // A position of -1 is still passed to the bar, while the label shows 0:00 for
                    // it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Class names of parent activities come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing "material" as its key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578684_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases the type name and appends a suffix: "Audio" gives "audio_event".
     */
    private static String getBroadcastEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Writes the dialog and refresh state under fixed keys that onCreate reads back; a key changed
     * on one side alone loses that value on rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch runs; on restore its presence alone marks
        // the info dialog as in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_PARAM, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires the buttons, restores dialog and refresh state, then
     * either asks the playlist manager for the playlist or builds it from resources, and finally
     * applies the volume stream, banner and theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578684_activity_title);
        View stub;
        // The controls start as a ViewStub. With an inflated id of -1 the inflated layout keeps
        // its own id; after inflation the stub is gone, so a later findViewById with this id
        // returns the inflated view instead.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            ViewStub controlsStub = (ViewStub) stub;
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            stub = controlsStub.inflate();
            if (stub == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need a listener.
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app label id as not yet resolved.
        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        // startingTrackInfo is true when the info dialog was showing or an info fetch was pending
        // before recreation.
        boolean startingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_PARAM);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startingTrackInfo = true;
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
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1, meaning no row.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is requested from it;
        // otherwise the playlist is built here at once from the resource arrays and shown.
        if (!Audio578684_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio578684_track_types, R.array.Audio578684_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age for the stored playlist: 86400000 ms (24 × 60 × 60 × 1000, one day)
                // on a normal start, 0 when the info dialog is being restored.
                long loadMaxAge = (!showingTrackInfo && !startingTrackInfo) ? 86400000L : 0L;
                requestPlaylistLoad(loadMaxAge);
            } else {
                // Builds the playlist from four parallel resource arrays (files, titles,
                // descriptions, types) with the stored shuffle and repeat modes, tagging it with
                // this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio578684/playlist_1018935_245788_578684";
                expander = expander.fromResources(this,
                        R.array.Audio578684_track_files,
                        R.array.Audio578684_track_titles,
                        R.array.Audio578684_track_descriptions,
                        R.array.Audio578684_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // recreated activity got them from the bundle; the spinner is shown if an expansion is
            // underway.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio578684_track_types, R.array.Audio578684_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio578684_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the tint from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Starts a playlist expansion in the manager service. A bare playlist carrying this screen's
     * id, modes and owner goes into the manager's static slot before the intent is sent, because
     * the intent itself carries only resource ids and the file name.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio578684_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio578684/playlist_1018935_245788_578684";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio578684_PlaylistManager.setCachedPlaylist(expander.build());
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio578684_track_files);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio578684_track_titles);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio578684_track_descriptions);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio578684_track_types);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME when done.
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // Shows the spinner now, or marks it for onCreateOptionsMenu if the menu item does not
        // exist yet.
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the stored playlist no older than maxAgeMillis; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.action.LOAD",
                null, this, Audio578684_PlaylistManager.class);
        loadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist to save travels through the manager's static slot, so it is set before the save
     * intent is started.
     */
    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.action.SAVE",
                null, this, Audio578684_PlaylistManager.class);
        saveIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio578684_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Called when an info fetch finishes. All dialog work is posted to the handler: the progress
     * dialog is removed, the info fields are rebuilt and the info dialog is shown.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        setPendingInfoNull();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Stream info stays empty unless a result other than the shared empty instance
                    // came back; the comparison is by reference.
                    String shoutcastInfo = "";
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line, giving "Title", separator, separator, "Song"; with no song title
                        // only the item title is used.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                        // Five lines: online/offline status, current and unique listeners, peak
                        // listeners, max listeners, and bitrate, joined by the platform line
                        // separator.
                        shoutcastInfo = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so the dialog hides those rows for items
                    // whose info was built here.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service's current track when the manager delivers a newly loaded or expanded
        // playlist. If the service's playlist matches the activity's current one, it is replaced
        // directly; if it is equivalent only to the new playlist, the current index is carried
        // over; if it is equivalent to neither, the service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by URI. For example, if row 4 moved to row 6, indexOf finds
                    // 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; the new one is then installed
            // from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info, and id 3 is an indeterminate progress
     * dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // item; removeDialog discards the dialog so the next showDialog(3) builds
                        // a fresh one.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called when a fetch finishes, so a later recreation does not restart it.
     */
    void setPendingInfoNull() {
        currentInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Only the stored scroll offset is reset here.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Dialog 2 fills every row from the fields in onPrepareDialog, so nothing is left to prepare.
    void prepareTrackInfoDialog() {
    }

    /**
     * For dialog 2, fills each row from the info fields. For dialog 3, starts the fetch that fits
     * the pending item: a network download for live streams, an asset or file metadata task for
     * local tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title string instead.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist, album, year, stream info and description share one pattern: an empty or null
            // value hides the heading, divider and text; a value shows all three.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description row comes last, so returning early on an empty description skips
            // only the scroll restore.
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The scroll offset is applied through post, after the view has been laid out;
                // scrolling before layout could be lost because the content has no height yet.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // Chooses how to fetch info for the pending item; every path either starts a task
            // whose callback ends in showTrackInfo, or posts a task that reports or shows at once.
            AudioItem infoItem = pendingTrackInfoItem;
            if (infoItem == null) {
                if (handler != null) {
                    // With no pending item, an error task is posted instead of a fetch.
                    handler.post(new TrackInfoErrorTask(this));
                }
            } else if (infoItem.source.isLiveStream()) {
                // A live stream is downloaded only when its URI differs from lastBadHtml; a
                // matching URI is shown at once with empty stream info.
                if (hasNewBadHtml(infoItem.uri)) {
                    pendingTrackInfoItem = infoItem;
                    AudioTrackListener trackListener = new AudioTrackListener(this, infoItem);
                    Downloader downloader = new Downloader(trackListener);
                    currentInfoTask = downloader;
                    downloader.execute(new String[]{infoItem.uri});
                } else {
                    showTrackInfo(infoItem, ShoutcastInfo.empty());
                }
            } else {
                // Local tracks are read by a metadata task fed through TrackInfoCallback; assets
                // are opened as file descriptors here, other URIs are passed as paths.
                pendingTrackInfoItem = infoItem;
                TrackInfoCallback metadataHandler = new TrackInfoCallback(this, infoItem);
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataHandler);
                    currentInfoTask = assetTask;
                    try {
                        String assetPath = infoItem.uri;
                        // Asset tracks live under the playlist folder when one is set, e.g. folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        // A restored dialog can run before the playlist is back; its folder is
                        // always its id.
                        String folder = playlist != null ? playlist.folder : "Audio578684/playlist_1018935_245788_578684";
                        if (!(folder == null || "".equals(folder))) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd throws IOException when the asset path does not exist.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // On failure the fetch state is cleared so a recreation does not retry it,
                        // and the dialog is shown from the item alone.
                        e.printStackTrace();
                        currentInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackDialogTask(this, infoItem));
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(metadataHandler);
                    currentInfoTask = fileTask;
                    fileTask.execute(new String[]{infoItem.uri});
                }
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml: with lastBadHtml "x", uri "x"
     * gives false and "y" gives true; a null uri gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty
     * and the service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Creates the list adapter once and later just swaps its playlist, then restores the scroll
     * position saved by savePlaybackState under "listIndex" (0 when absent), and finally runs any
     * pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578684));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstTrack);
            }
        }
        // Auto-play waits for both a playlist and a bound service; otherwise it stays pending for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // Auto-play starts only when the service is stopped, or when it is paused on a
        // different playlist; an equivalent paused playlist is left as it is.
        if (autoPlayTrack >= 0) {
            // For example, a paused service on an equivalent playlist keeps its track, while a
            // stopped service starts the requested row.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            // The explicit row is cleared whether or not it was played, so it cannot fire twice.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached after either auto-play branch, so a pending auto-play is used once.
        autoPlayPending = false;
    }

    /**
     * Plays one row: moves the playlist cursor, hands the playlist to the service from position 0
     * with no resume, and sends the service its play action with the index. A missing adapter,
     * item or service stops it before any intent is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        // The action comes from the service object, so the intent targets whatever class the bound
        // service is.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio578684.this, audioService.getClass());
        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Clearing the cached title view makes refreshPlaybackUi overwrite the title with the new
        // track's text.
        trackTitleView = null;
        // Playing binds the service if this activity is not yet bound; otherwise the UI is
        // refreshed at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Syncs the controls with the service. If the service is on this playlist, the bar is enabled,
     * sized to the duration and set to the position, the times and title are shown, and the
     * progress cycle starts when playing; otherwise everything is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not cached, nothing was shown
                    // yet, or the screen shows no_track, so a message set elsewhere is not
                    // overwritten on every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    // A duration of -1 shows 0:00. For example, 185000 is formatted by
                    // TimeFormatter, while -1 never reaches it.
                    int duration = audioService.getDuration();
                    String totalText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalText);
                    // The self-rescheduling progress cycle starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. User drags seek the service only when it
                // plays this playlist, while the label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Reached only while the service plays this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No service or another playlist: bar disabled, times zeroed, no_track shown, blinking
            // stopped, and rows redrawn so none stays highlighted.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkState();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored; any other row starts
     * playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = Audio578684.getBroadcastEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * row position, and onContextItemSelected switches on these same numbers, so both must change
     * together.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony hardware.
        if (ringtoneEnabled && hasPhoneHardware()) {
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
        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // The cancel-download entry needs only a bound cache service, not an active download.
        if (item != null && cacheService != null) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Stream and play entries are added for every valid row; both lead to playTrackAt.
        menu.add(14, position, 0, R.string.audio_context_menu_stream);
        menu.add(15, position, 0, R.string.audio_context_menu_play);
        if (audioService != null) {
            // Pause and stop are offered only for the row the service is currently on in an
            // equivalent playlist.
            boolean currentOfService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (currentOfService) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset position works through seeking (current row) or through the cache record, so
            // either condition is enough.
            if (currentOfService || cacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
        if (item != null) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    // The cache sync needs both services, so it starts when the second of them connects.
    private void startCacheSync() {
        // The field is cleared only in onStop, so one sync runs per start of the activity even if
        // both connections report again.
        if (audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Carries out a context-menu choice. The group id from onCreateItemContextMenu selects the
     * action and the item id is the row. Most cases return true at once; the download-and-play,
     * stream and play cases break out to the common end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound first needs permission to write system settings; without it the
            // request is parked and the settings screen offered. With it, the storage check in
            // setSoundWithPermission runs.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        return true;
                    }
                    setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        return true;
                    }
                    setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        return true;
                    }
                    setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    // Shares the row's text through a plain-text ACTION_SEND; with no playlist or
                    // no item a toast explains instead and nothing is started.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            // buildNowPlayingText wraps its result in the listening_to string, so
                            // the length check below cannot see an empty title inside it.
                            String title = buildNowPlayingText(shareItem);
                            // An empty text falls back to the "listening to" string built from the
                            // app's label.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem itemInfo = playlist.getItem(itemId);
                    if (itemInfo != null) {
                        boolean liveStream = itemInfo.source.isLiveStream();
                        // Only the pending item is set here; onPrepareDialog for dialog 3 starts
                        // the actual fetch.
                        pendingTrackInfoItem = itemInfo;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play: the play intent is wrapped in a PendingIntent and handed to the
            // cache service, which can fire it after the download. The intent carries the row,
            // player type 0, the playlist id, the manager's action prefix, the title and a nested
            // pending reload intent, so the playback service can rebuild the playlist without this
            // activity.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                        // Request codes come from IdGenerator.next(); PendingIntents equal in
                        // request code and intent are shared by the system, so distinct codes keep
                        // each download's play intent separate.
                        int playId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = downloadItem.title;
                        Intent playIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY",
                                null, Audio578684.this, AudioService.class);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578684_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio578684_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playId, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded and a toast explains why.
                        if (autoPlayIntent == null) {
                            Toast.makeText(Audio578684.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise it is started with a
                        // DOWNLOAD intent carrying the URI, the auto-play flag and the
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent startCache = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCache.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", downloadItem.uri);
                            startCache.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", true);
                            startCache.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(startCache);
                        }
                        // Leaves the switch to the shared ending, which also returns true.
                        break;
                    }
                }
                return true;
            case 12:
                // Plain download without auto-play, under the same cacheable, non-live checks as
                // the menu entry.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(downloadItem.uri);
                        } else {
                            Intent startCache = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCache.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", downloadItem.uri);
                            startCache.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);
                            startService(startCache);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound service; with no binding the choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;
            // Streaming and playing share one path, so both start the row through the playback
            // service.
            case 14:
            case 15:
                playTrackAt(itemId);
                break;
            case 16:
                // Pause is sent only when this row is still the service's current one in an
                // equivalent playlist, since the menu may have been opened before the track
                // changed.
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio578684.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                // Stop follows the same current-row check as pause.
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio578684.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Resets a row's playback position: the current row is sought to 0 in the service and
            // its stored progress zeroed; any other row only has its stored progress zeroed, which
            // needs the cache service. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean changed = false;
                    if (playingSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deleting goes straight to a bound cache service, or through a DELETE intent that
                // starts it.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(deleteItem.uri);
                        } else {
                            Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through the break statements of download-and-play, stream and play.
        String eventName = Audio578684.getBroadcastEventName();
        String activityTitle = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds "Title (album, artist, year)" with only the parts present, e.g. "Song (Live, Band)"
     * without a year; with no title the URI is used, and items with a shareable URI get it appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Produces the listening_to text for sharing. For a title "Song" with album "Live", artist
        // "Band" and no year this gives "Song (Live, Band)", and a shareable URI is appended after
        // a space. With no title the bare URI is used, and with neither the listening_to string
        // gets an empty argument.
        String trackTitle = "";
        if (item != null) {
            String tempText = item.title;
            if (tempText != null && tempText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present.
                if (haveAlbum || haveArtist || haveYear) {
                    String details = tempText + " (";
                    if (haveAlbum) {
                        details = details + album;
                        if (haveArtist) {
                            details = details + ", " + artist;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (!haveArtist) {
                        // With no album and no artist only the year goes inside, giving "Song
                        // (2001)".
                        if (haveYear) {
                            details = details + year;
                        }
                    } else {
                        // Without an album, the artist leads and the year follows after a comma.
                        details = details + artist;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    }
                    tempText = details + ")";
                }
                // Titled items that have a shareable URI get it after a single space.
                if (item.hasShareableUri()) {
                    trackTitle = (tempText.length() > 0 ? tempText + " " : tempText) + item.uri;
                } else {
                    trackTitle = tempText;
                }
            } else {
                tempText = item.uri;
                if (tempText != null && tempText.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Handles the control buttons: play, pause, stop, previous and next go to the service as
     * actions; shuffle and repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and plays its current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio578684.this, audioService.getClass());
                    playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = Audio578684.getBroadcastEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio578684.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio578684.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the local cursor moves and the rows are redrawn, and with no playlist a
                // toast explains.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio578684.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio578684.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Audio578684.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio578684.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button flips between the two modes and announces the new one in a
                // toast.
                String shuffleMessage;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(shuffleMode, shuffleMessage);
            } else if (id == R.id.indicator_repeat) {
                String repeatMessage;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other value leaves the
                // mode untouched.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatMessage = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, repeatMessage);
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE, and shows the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Selecting shuffle reorders the list at once; switching back to sequential only
            // changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when its order is not already this
            // list's, so a shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Shuffle on keeps the current icon with the normal tint; sequential and any other value reset
     * the icon and use the selected tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, redraws the indicator, stores it
     * under REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Repeat-one uses its own icon; the other modes share the plain repeat icon and
                // differ in tint.
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes, separate from the
     * activity-private preferences that keep the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf throws
     * IllegalArgumentException on a stored name that matches no constant. The playlist and service
     * fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Builds the options menu: the share item is pinned to the toolbar or removed, and the refresh
     * item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that the refresh item is
            // found.
            if (progressStarted) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem itemMode = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemIdToSelect = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemIdToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemRepeatMode = submenu.findItem(itemIdToSelect);
                if (itemRepeatMode != null) {
                    itemRepeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; items not marked processed are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio578684.this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before the expansion replaces the playlist.
            savePlaybackState();
            requestPlaylistExpand();
            String eventName = Audio578684.getBroadcastEventName();
            String activityTitle = getActivityTitleForAnalytics();
            processed = true;
        } else if (itemId == R.id.share) {
            // Share text prefers what the service is playing, then the playlist's current row,
            // then the app label.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The service text is used only when it is real track text, not no_track.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing playing or selected, the text names the app through its label id.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            processed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle items leave processed false, so they also reach the base class.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_single) {
            // Repeat choices apply only when a playlist exists; otherwise they fall through to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Stops any running info fetch and drops the pending item and the service reference before
        // the activity goes away.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch has no primary colour, so the controls keep their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The accent colour, or -1 for the theme colour, drives the control tints.
        applyThemeColors(accentColor);
    }

    /**
     * Picks the normal tint from the accent colour, or from the toolbar theme's text colour when
     * the accent is -1, derives the selected tint from the theme's secondary text colour, and
     * applies them to every control.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
            }
        } else {
            normalColor = accentColor;
        }
        // The selected tint starts equal to the normal tint and changes only when a toolbar theme
        // resource is found.
        selectedColor = normalColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            selectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), normalColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }
        ImageView previousView = (ImageView) findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored; others replace the text of the reused toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Parks a sound request and asks the user to open the write-settings screen; onActivityResult
     * resumes the request when the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent;
                        settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        settingsIntent.setData(Uri.parse("package:com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
                        startActivityForResult(settingsIntent, SETTINGS_WRITE_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Declining or dismissing drops the parked request.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, settingsListener, cancelListener);
    }

    /**
     * Sets a row as ringtone, notification or alarm sound once storage permission is held;
     * otherwise asks for it, showing a rationale dialog first when the system advises one.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        // Without storage permission the request is stored, and completed in
        // onRequestPermissionsResult using pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type was
                                // meant.
                                ActivityCompat.requestPermissions(Audio578684.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, confirmListener, cancelListener);
                // Returning here keeps the parked values for the permission callback, which clears
                // them afterwards.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        } else {
            // The request type selects the RingtoneManager sound type; an unknown type does
            // nothing.
            switch (requestType) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        // Cleared once the sound has been set directly.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets a row as a system sound through SetRingtoneService, after checking that external
     * storage is mounted, the playlist and row exist, the track is not a live stream and, for
     * ringtones, the device has telephony hardware. Each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem selection = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selection = playlist.getItem(trackIndex);
                }
                if (selection != null) {
                    if (!selection.source.isLiveStream()) {
                        if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The service receives the item, the playlist's folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API level 23 writing system settings is a special permission that must be checked at
     * run time; earlier levels grant it with the manifest.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as phone hardware; only a reported PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Localised name of a RingtoneManager sound type, used in toasts.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        // Only the three sound types above are accepted.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Completes a parked sound request when storage permission was granted, using the stored row;
     * the parked values are cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissionsList[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissionsList, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Back from the write-settings screen: if the permission is now held, the parked request
        // continues through the storage check; otherwise it is dropped.
        if (requestCode == SETTINGS_WRITE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Both the request type and the row must still be parked; a dialog dismissed in
                // between leaves nothing to resume.
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row as "listIndex", which refreshPlaylistAdapter scrolls back
     * to, together with the playlist's player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored.
            if (firstTrack == -1) {
                firstTrack = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstTrack);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On coming back to an expandable playlist, the manager's last status decides the next
        // step: an expanded playlist is expanded again, a saved one is reloaded if it is at most
        // one day (86400000 ms) old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio578684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * True when the service is bound and its playlist is equivalent to the activity's, by isSameAs
     * rather than identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The text is stored before the view lookup, so it survives in the saved state even when the
     * view is not there.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Resets the bar to 0 and the label to 0:00, looking the bar up if the field was cleared in
     * onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        // Starts the controller that runs the blink runnable, which toggles the current time
        // label.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops blinking and makes the label visible, so a stop landing on an invisible phase does not
     * leave it hidden.
     */
    private void resetBlinkState() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause only when the service plays this playlist; playing another playlist shows play.
     * For example, isPlaying true with a different playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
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

    private void stopRefreshAnimation() {
        // Removes the spinner from the refresh item and clears the pending-spinner mark.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * Puts the spinner on the refresh item when it exists; otherwise records the request so
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the playback service unless bound or already binding; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playbackIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START", null,
                    Audio578684.this, AudioService.class);
            playbackIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound when not yet bound; its connection callback sets the flag.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START", null,
                    Audio578684.this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent within this process reach
        // the receivers; each is registered only if not already present.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls in line with any service that is already bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only when the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio578684_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }
        // The sync task is cancelled before the services are unbound, so its loop stops at the
        // next item check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so a late connection does not outlive
        // the stop.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Dropping the reference makes isCachedFileAvailable and the menu treat the cache as
            // unavailable until the next bind.
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from the ringtone service registered in
     * onStart.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the activity's one,
     * a missing stored playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one equivalent to the old list, false when no service is bound.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static slot, not in the intent; an
                // empty slot ignores the broadcast.
                Playlist cachedPlaylist = Audio578684_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist == null) {
                    return;
                }
                // The loaded playlist takes the stored modes, so the user's current shuffle and
                // repeat choices win over those in the file.
                playlist = cachedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshPlaylistAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // The loaded list is saved again right away, with the current modes.
                requestPlaylistSave();
                // The service is switched to the new instance when it was on the old list or had
                // none.
                if (samePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                refreshPlaybackUi();
                // A paused service on this playlist resumes the blinking label.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                return;
            }
            // No usable stored playlist: the playlist is expanded from the resources instead.
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
                return;
            }
            // Expansion results are applied like a load, but are not saved again here, since the
            // expand request already asks the manager to save.
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio578684_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // ERROR broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes the
            // screen, by stopping the spinner.
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts, but only while the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action)) {
                String playStateText = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
                intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playStateText);
                switch (state) {
                    // Preparing shows the new track's text, the pause button, a steady label and a
                    // zero bar before the first position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // A stop clears the title unless it already shows no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinkState();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing runs a full refresh, which also starts the progress cycle.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        break;
                    }

                    // Pausing shows play and starts the blinking label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }
                // Rows are redrawn after every state change so highlights and status marks follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek results move the bar and label, provided the bar is still cached.
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowText = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, new text clears the title unless it
                // already shows no_track.
                if (nowText == null || nowText.length() == 0) {
                    nowText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowText = "";
                }
                setTrackTitle(nowText);
                return;
            }
            // Error messages replace the title; a broadcast without a message leaves it.
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action)
                    && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with the playing track, reporting through its Boolean result whether any record changed
     * so the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the playlist and both services
         * through it.
         */
        Audio578684 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int totalTracks;
            CacheItem.Status cacheStatus;
            boolean cacheEnabled;
            boolean queueEnabled;
            boolean needRefresh = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean fileAvailable;
                // Both cache settings are read once per run.
                cacheEnabled = CacheSettings.isEnabled();
                queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in as
                    // current, so no row here matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if (selectedItem != null) {
                            String trackUri = selectedItem.uri;
                            boolean thisIsCurrentTrack = selectedItem.isSameAs(currentItem);
                            // Only tracks the cache already records are checked against the disk.
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // Downloaded items are marked as not downloaded when their file
                                // is gone or caching is off.
                                if (cacheItem.downloaded) {
                                    fileAvailable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileAvailable) {
                                        activity.cacheService.setItemDownloaded(trackUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Status DOWNLOADED without the downloaded flag is settled
                                    // either way: a present file sets the flag, a missing one
                                    // resets the status to NONE.
                                    fileAvailable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (fileAvailable) {
                                        activity.cacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // The status comes from the record fetched above.
                                cacheStatus = cacheItem.status;
                                // With queueing enabled, queued cacheable non-live tracks are
                                // handed to the downloader.
                                if (queueEnabled && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                                        activity.cacheService.downloadItem(selectedItem.uri);
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                    // Rows marked playing or streaming that are no longer the
                                    // service's current track are set to STOPPED.
                                    if (!samePlaylist || !thisIsCurrentTrack) {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && thisIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.Status.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no row can be current.
                    totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if (selectedItem != null) {
                            String trackUri = selectedItem.uri;
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    fileAvailable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileAvailable) {
                                        activity.cacheService.setItemDownloaded(trackUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileAvailable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (fileAvailable) {
                                        activity.cacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean crosses to onPostExecute as a plain Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
