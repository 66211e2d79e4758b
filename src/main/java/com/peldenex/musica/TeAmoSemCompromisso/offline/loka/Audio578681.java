/*
 * Runs one audio playlist screen. It builds or loads the playlist, lists it in a RecyclerView,
 * plays it through a bound AudioService, and manages offline copies through a bound
 * AudioCacheService. Expandable playlists are loaded, expanded and saved by
 * Audio578681_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles; other playlists are built from resource arrays in onCreate. Both service bindings and
 * the three local receivers it registers are set up in onStart and torn down in onStop, and
 * CacheSyncTask starts only once both services are attached. Playback state reaches the controls
 * through AudioServiceReceiver and a once-a-second progress poll, while context-menu actions set
 * ringtones, share tracks, manage downloads and fetch track info through two managed dialogs.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list, so refreshPlaylistView hands AudioListAdapter this same
 * object three times.
 */
public class Audio578681 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner is owed but the refresh menu item does not exist yet, so
     * onCreateOptionsMenu attaches the spinner once the menu is built. Saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Decides whether the options menu keeps the refresh item; it is set only on the path where
     * the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while track-info dialog 2 is open. Its OK and cancel handlers clear it, and it is saved
     * so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolved once in onCreate and used only to name the app in share text when nothing else
     * describes the track.
     */
    int appLabelId = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone request while permissions are asked for.
     * -1 in both means nothing is waiting; the type is 1 ringtone, 2 notification or 3 alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so rapid mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Colour for the main controls and texts. applyThemeColors overwrites it when the toolbar
     * theme resolves or when a detected text colour is passed in.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
     * from the theme's secondary text colour.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * The text last written to the title view. It is saved as StatusText and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * serviceBound turns true only in onServiceConnected; bindPending covers the gap between
     * bindService and that callback so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only after the cache connection callback; onStop unbinds and nulls cacheService when it
     * is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each run of the blink runnable to alternate the time text between hidden and
     * shown.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity object is built, so its posts run on the main thread where the
     * dialogs are changed.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache sync; startCacheSync starts one only while this is null, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The layout inflated for dialog 2. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved only while the dialog shows, and
     * is reapplied after layout when the description row is visible.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows. They are saved and restored by key so the
     * dialog can be rebuilt after recreation, and fillShoutcastTrackInfo rewrites them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as GettingTrackInfo, and onPrepareDialog
     * for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling dialog 3 or destroying the activity cancels it;
     * showTrackInfo and setPendingInfoNull drop the reference.
     */
    AsyncWorker metadataTask;
    /**
     * hasNewHtml compares uris with this value, and it is saved and restored as LastBad7Html.
     * volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable on the resource arrays. It selects the manager path for
     * loading, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once the service and the playlist are both present.
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binds. It redraws the controls, then reconciles playlists: a
     * service already holding the same playlist wins and this activity adopts that instance; a
     * service with no or an empty playlist receives this one; a service holding a different
     * non-empty playlist is left alone. Requested auto-play then runs, the mode icons update and
     * the cache sync may start.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks below allow audioService to be null even after this cast and get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time at once, so the
            // paused look does not wait for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds this playlist: adopt its instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and resume false are the same pair every play path in
                        // this class sets before asking the service to play.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // The adapter is pointed at the adopted instance so its rows show the
                        // service's current track and states.
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending. Both are consumed here, so
                // a later reconnect in onStart does not replay a track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
            // Whichever of the two connections arrives second actually starts the sync, because
            // startCacheSync needs both services.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Cache file names are set as soon as the service attaches. cacheApi is dropped
            // when it detaches.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio578681_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Starting from blinkState false, the first run hides the time and the next shows
                // it, so two runs make one blink.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second. It writes the seek bar and time text, then re-posts itself
     * on the seek bar only while the service is playing, so the chain ends when playback stops or
     * when onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The text then shows
                    // 0:00, though the -1 is still passed to the seek bar.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The re-post is tied to seekBar, so its message queue carries the next
                        // run.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // --- Lifecycle & setup ---

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler id, since onCreate uses that view without a null
        // check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, then obtains a
     * playlist. If the manager is idle, an expandable playlist is requested through loadPlaylist
     * and a fixed one is built from resource arrays at once; if the manager is busy, the activity
     * waits for its broadcasts. It ends by loading the banner and colouring the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio578681_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id written in the
            // music_controls layout instead of getting a new one.
            musicControlsStub.setInflatedId(-1);
            View controlsView = musicControlsStub.inflate();
            if (null == controlsView) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The lookups are skipped when the fields are already set; updatePlayPauseButtons reuses
        // the same fields and looks them up the same way.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, which lets it
        // skip a full relayout on updates.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks appLabelId as unset. It also feeds the app-label fallback text for sharing.
        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        boolean restoredTrackInfo;

        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was still running when the state was saved also counts as track info
            // being shown, which below selects a max age of 0 for loadPlaylist.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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
                // The title is filled from the saved text before the service connects;
                // refreshPlaybackUi may replace it afterwards.
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoredTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Read once here; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is sent. A recreated activity
        // then receives its playlist via the manager's broadcasts rather than reloading here.
        if (!Audio578681_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the resource track list is expandable chooses between the manager path and
            // the immediate build below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio578681_track_types, R.array.Audio578681_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh launch with no dialog state passes 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day; a recreation that was showing or fetching track info
                // passes 0.
                long age = (!showingTrackInfo && !restoredTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(age);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must equal the one in expandPlaylist. isSameAs comparisons against the
                // service playlist depend on it to recognise this activity's playlist.
                expander.id = "Audio578681/playlist_1018935_245788_578681";
                // fromResources reads the four arrays in the order files, titles, descriptions,
                // types; expandPlaylist passes the same four arrays to the manager.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio578681_track_files, R.array.Audio578681_track_titles, R.array.Audio578681_track_descriptions, R.array.Audio578681_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // playlist is set before refreshPlaylistView so a new adapter is created with it.
                // audioService is still null in onCreate, so that call does not auto-play.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start computes these flags here; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio578681_track_types, R.array.Audio578681_track_files);
            }

            // While the manager expands, the spinner is requested now; with no menu yet this only
            // sets progressActive for onCreateOptionsMenu.
            if (Audio578681_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible.
     * Guards stop a second audio bind while one is pending and a second registration while a
     * receiver is held. refreshPlaybackUi then redraws the controls from the current audioService
     * reference, which is null on a first start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while the binding
            // lasts; PLAYER_TYPE 0 travels with the start intent.
            Intent startIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process. onStop
        // unregisters and nulls each receiver, which lets the next onStart register fresh ones.
        if (null == audioServiceReceiver) {
            // These five actions are the ones AudioServiceReceiver tests; an action added to one
            // place must be added to the other.
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            // The manager's five reply actions, all handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves dialog, title and refresh state under the keys onCreate reads back. The scroll offset
     * is read from the live dialog only while it is open; otherwise no offset is saved and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Keeping the pending item lets a recreated activity know a fetch was in progress and
            // treat the info dialog as shown.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list scroll position and current track on every pause, so refreshPlaylistView can
     * scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down in this order: a save of an expandable playlist, the cache sync, both bindings,
     * the receivers, then cached views. Nulling titleView and seekBar makes later calls look them
     * up again and ends the progressRunnable chain, whose re-post needs seekBar.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so two
        // saves to the same file are not issued together.
        if (playlistExpandable && !Audio578681_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) also ends the sync loop early, since it checks isCancelled before each
            // track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet still has to be undone with unbindService, so
        // bindPending is included.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Any refresh spinner is removed and progressActive cleared, since the manager's reply
        // broadcasts will not reach this activity while stopped.
        stopRefreshAnimation();
    }

    /**
     * Only an expandable playlist is checked again after a stop. The manager's stored status
     * decides: EXPANDED runs the expansion again, SAVED reloads the file with a one-day max age,
     * and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio578681_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running info fetch and drops its item and the service reference before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Left empty and without a call to super, so any handling the base class gives this hint does
     * not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the banner into contentAdLayout when a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // --- Playback UI and service interaction ---

    @Override
    public void onClick(View v) {
        // Dispatches the control buttons. Play, pause and stop go to the service as start intents.
        // Previous and next go to the service only when it is playing this playlist; otherwise
        // they just move the local selection and redraw the list.
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (null != audioService) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (null != audioService) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds another playlist, only the highlighted track changes and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Each press flips between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast naming the new state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared checker to decide if the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578681_activity_title);
    }

    // --- Menus & context actions ---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays as an always-visible action only when showShareAction is set. The refresh
        // item is kept only when needRefresh is set, and its reference goes to refreshMenuItem for
        // the spinner helpers. If a refresh began before the menu existed, progressActive is still
        // true and the spinner is attached now.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles mode, stop, refresh and share items; anything left unhandled goes to the base class.
     * The shuffle items change the mode but leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to the same row.
                savePlaylistPosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Example: with the service playing "Song" and a shareable uri, the text becomes
                // the listening_to string filled with "Song", then a space and the uri. With no
                // track in the service, describeTrack formats the playlist's current item instead.
                String shareText = "";

                // The service branch is taken whenever the service has a track, even if that track
                // belongs to another screen's playlist.
                if (null != audioService && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // If nothing could be described, the share text names the app instead.
                if (0 == shareText.length()) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                }

                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // share.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show; a missing submenu or entry is skipped.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != subMenuItem) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != subMenuItem) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is the default, so OFF and any unmatched mode tick that entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative indexes are ignored, so a click the adapter could not place starts nothing.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id chooses the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info, 11 to 19 cache and playback) and the item id carries the track
     * index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (null != playlist && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs phone hardware, the same check setRingtone repeats.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // The offline cache entries appear under the conditions their handlers in
            // onContextItemSelected test.
            if (null != audioItem && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            if (null != audioItem && cacheService != null) {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            // Stream and play are always added, and both lead to playTrack.
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the track the service holds as current on this same
            // playlist; reset position also appears whenever the cache service is bound.
            if (null != audioService) {
                boolean currentOfService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (currentOfService) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                if (currentOfService || cacheService != null) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
                }
            }
            if (null != audioItem) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // The cache sync needs both services, so it starts when the second of them connects.
    private void startCacheSync() {
        // cacheSyncTask stays set after the task finishes and is cleared only in onStop, so at
        // most one sync runs per start.
        if (audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Decodes the group id into an action and the item id into the track index. An item id of -1
     * or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent = null;
        Intent deleteIntent;
        Intent stopIntent;
        Intent pauseIntent;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int categoryId = item.getGroupId();
        switch (categoryId) {
            // Groups 1, 2 and 3 are ringtone, notification and alarm, matching the menu built in
            // onCreateItemContextMenu. Both paths record the type and track so the permission
            // callbacks can finish the action.
            case 1:
                // A type whose enable flag is off falls through to the shared return true without
                // doing anything.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (null != playlist) {
                        // Share text for the chosen track comes from describeTrack, with the app
                        // label as a fallback.
                        AudioItem audio = playlist.getItem(index);
                        if (null != audio) {
                            String shareText = describeTrack(audio);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // The item goes into pendingTrackItem before dialog 3 opens, because
                // onPrepareDialog reads it to start the fetch.
                if (null != playlist) {
                    AudioItem audio = playlist.getItem(index);
                    if (null != audio) {
                        // This result is not used. Dialog 3's prepare step branches on isLiveStream
                        // itself.
                        audio.source.isLiveStream();
                        pendingTrackItem = audio;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (null != playlist) {
                    AudioItem audio = playlist.getItem(index);
                    if (null != audio && audio.isCacheable() && !audio.source.isLiveStream()) {
                        // Two PendingIntents get fresh request codes from IdGenerator, one to
                        // reload the saved playlist file and one to play this track. With flags 0,
                        // a PendingIntent matching an existing one in intent and request code is
                        // reused with its old extras, so distinct codes keep each download's track
                        // index and title.
                        int finishedRequestCode = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        String downloadTitle = audio.title;
                        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", index);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID", targetPlaylist.id);
                        }

                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX", Audio578681_PlaylistManager.getActionPrefix());
                        // The title extra is added only for a non-empty title.
                        if (downloadTitle != null && !downloadTitle.isEmpty()) {
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE", downloadTitle);
                        }
                        Intent playlistIntent = Audio578681_PlaylistManager.createLoadIntent(this, "Audio578681_playlist.json");

                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        PendingIntent finishedIntent = PendingIntent.getService(this, finishedRequestCode, intent, 0);
                        if (finishedIntent != null) {
                            // When bound, the cache service gets the play PendingIntent directly;
                            // otherwise a DOWNLOAD start intent carries the uri, AUTOPLAY true and
                            // the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true, finishedIntent);
                            }
                            else {
                                intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", true);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT", finishedIntent);
                                startService(intent);
                            }
                            handled = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (null != playlist) {
                    AudioItem audio = playlist.getItem(index);
                    // Download alone uses the same cacheable and not-live checks as
                    // download-and-play, but asks for no playback afterwards.
                    if (null != audio && audio.isCacheable() && !audio.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audio.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service, since no intent fallback is sent for
                // it.
                if (null != playlist && cacheService != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (null != audio) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                handled = true;
                break;
            case 16:
                // Pause only acts on the track the service holds as current on this same playlist,
                // matching where the menu offered it.
                if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Example: for the service's current track the service seeks to 0 and the cached
                // progress is set to 0; for any other track only the cached progress is zeroed,
                // and only if the cache service is bound.
                if (null != audioService && null != playlist) {
                    boolean clearedCache = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        clearedCache = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        clearedCache = true;
                    }
                    // Rows are redrawn only when a position was actually reset.
                    if (clearedCache) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (null != playlist) {
                    AudioItem audio = playlist.getItem(index);
                    if (null != audio) {
                        // Deleting works bound or unbound: the DELETE start intent reaches the
                        // cache service when no binding is held.
                        if (cacheService != null) {
                            cacheService.deleteItem(audio.uri);
                        }
                        else {
                            deleteIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audio.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (handled) {
            eventKey();
            getActivityTitleForAnalytics();
        }
        // Every group that reaches here reports the item consumed, even when its checks skipped
        // the action.
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A toolbarColor of -1 means none was found, so the controls keep their background. The
     * detected text colour is applied either way, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int detectedTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(detectedTextColor);
    }

    /**
     * Sets primaryColor from textColor, or from the toolbar theme's text colour when textColor is
     * -1, then derives iconColor as the theme's secondary text colour. Buttons, title and times
     * take primaryColor; the shuffle and repeat indicators take iconColor until their update
     * methods recolour them by mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else {
            this.primaryColor = textColor;
        }
        // iconColor first copies primaryColor and keeps it when the toolbar theme id does not
        // resolve.
        this.iconColor = this.primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened in
        // requestWriteSettingsPermission. If the grant now holds, the stored type and track go on
        // to the storage-permission step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type (1 to 3) passed to requestPermissions, and the
        // track comes from pendingTrackIndex. The pending state is cleared after every outcome,
        // including codes passed to super.
        switch (requestCode) {
            case 1: {
                // On a grant, the pending track index is passed to setRingtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Loads the playlist (populate or refresh).
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load Audio578681_playlist.json, passing maxAgeMilliseconds as
        // MAX_AGE_MILLISECS. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.action.LOAD", null, this, Audio578681_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578681_playlist.json");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Expands the playlist.
    private void expandPlaylist() {
        // Seeds the manager with a playlist carrying this screen's id and modes, then asks it to
        // expand the four resource arrays and save the result to the same JSON file. Its reply,
        // PLAYLIST_EXPANDED or ERROR, stops the spinner started at the end.
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio578681_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio578681/playlist_1018935_245788_578681";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seed passes through the manager's static setter, the same channel the receiver reads
        // back with getLoadedPlaylist.
        Audio578681_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578681_track_files);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578681_track_titles);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578681_track_descriptions);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578681_track_types);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578681_playlist.json");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Refresh the playlist.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the row saved as listIndex. With the service bound, a requested auto-play
        // starts only when the service is stopped, or paused on another playlist; autoPlayTrack is
        // consumed either way.
        if (null == playlistView) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578681));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (null != prefs) {
            // listIndex is written by savePlaylistPosition into the same activity-private
            // preferences; 0 when nothing was saved.
            int topIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                // Example: service playing another playlist, so not stopped and not paused, means
                // the track is not started, yet autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play requested, the method returns here and leaves both flags
                // untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // activity-private file that holds listIndex.
        return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", 0);
    }

    /**
     * The stored PLAYLIST_MODE name wins, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant. The playlist and
     * service fallbacks run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the icon and
     * persists the name with commit, which writes synchronously. Switching to SEQUENTIAL only
     * changes the field; the current order is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when its order differs from this playlist's,
            // or when there is no local playlist to compare with.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in iconColor; SHUFFLE keeps the current icon and
     * uses primaryColor, so the active mode stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode: the stored REPEAT_MODE name wins, defaulting to OFF, with
     * playlist and service fallbacks only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service is told through setRepeatMode while the local playlist's field is set directly;
     * both then match the stored REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain icon in iconColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the plain icon in primaryColor. The colour filter applied last is the one that
     * shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both icons are redrawn from the stored modes, which is how they catch up after a bind or
        // a playlist change.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text) {
        // Empty or null text shows nothing, which is how callers passing null skip the toast.
        if (text != null && text.length() > 0) {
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
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            hasPhone = true;
        }
        else {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        }

        return hasPhone;
    }

    /**
     * Records the type (1–3) in pendingRequestCode and the track index in pendingTrackIndex. The
     * permission callbacks read them back in that order.
     */
    private void requestSaveWithPermission(int type, int trackId) {
        // Stores the request first, then checks WRITE_EXTERNAL_STORAGE. If granted, setRingtone
        // runs at once and the pending state is cleared. If not, the system prompt is requested
        // with the type as request code, after an explanation dialog when the platform asks for a
        // rationale, and the pending fields stay set for onRequestPermissionsResult.
        pendingRequestCode = type;
        pendingTrackIndex = trackId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals type here, so the result
                                        // callback maps it back to the same ringtone type.
                                        ActivityCompat.requestPermissions(Audio578681.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value
        // sets nothing.
        switch (type) {
            case 1: {
                setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2: {
                setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
                setRingtone(trackId, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 there is no runtime write-settings grant, so it is treated as held.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(final int type, final int trackId) {
        // Shows an explanation and, on OK, opens the system screen for managing this app's
        // write-settings grant with request code 50, where onActivityResult continues. The
        // negative button, a cancel or any other button clears the pending request.
        pendingRequestCode = type;
        pendingTrackIndex = trackId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri names this app so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone has phone hardware; each failure shows its own
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audio != null) {
                    if (audio.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, adds a space and the uri
     * when it is shareable, and wraps the result in listening_to. Example: title "A", album "B",
     * year "2000", no artist gives "A (B, 2000)". Without a title, only a non-empty uri is used.
     */
    private String describeTrack(AudioItem audio) {
        String trackInfo = "";

        if (null != audio) {
            String trackName = audio.title;

            if (trackName != null && trackName.length() > 0) {
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackName += year;
                            }
                        }
                    }
                    trackName += ")";
                }

                if (audio.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audio.uri;
                }

                trackInfo = trackName;
            }
            else {
                String url = audio.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = audio.uri;
                }
            }
        }

        // Even an empty trackInfo is passed through listening_to, so the returned text is the
        // format string with nothing filled in.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Drops every broadcast unless the service holds this screen's playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
                intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE text names no
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops any blinking from a previous pause.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinking();

                        // The title is blanked only when it shows something other than no_track,
                        // so an idle no_track title stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole control row, which also restarts the
                        // once-a-second progress poll.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list so rows can reflect the playing track's
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position extra defaults to 0 when it is missing.
                    int currentPosition = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metaText = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text while the service is
                // stopped becomes empty when the title currently shows anything other than
                // no_track.
                if (metaText == null || metaText.length() == 0) {
                    metaText = getString(R.string.no_track);
                }
                else {
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            metaText = "";
                        }
                    }
                }

                setTrackTitle(metaText);
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");

                // Only an error that carries a message changes the title.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's replies. A loaded or expanded playlist replaces the current one, takes
     * the stored modes, is handed to the service and shown; a missing file starts an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares with the old playlist: true
                // when the service has no playlist or holds the old one, false when there is no
                // service.
                boolean isPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio578681_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded playlist is saved straight back, carrying the modes just applied.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // This check uses the new playlist, so a paused service that now matches it
                    // gets the blinking time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from resources through an expansion.
                expandPlaylist();
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio578681_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The expansion path does not save here, since its request already asked the
                    // manager to save after expanding.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after every expansion reply, whether or not a playlist
                // arrived.
                stopRefreshAnimation();
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has a spinner to stop; save and load errors
                            // change nothing here.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only when a service is attached and a playlist was given. If the service already
        // holds a different-id playlist (and not this very instance), it returns early and keeps
        // the service's playlist. In every other case it hands over newPlaylist and clears
        // startPosition.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when its item is the one the service
                    // reports playing. Example: the service has no current index but plays item X,
                    // which sits at index 2 of the new list, so index 2 becomes current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrackIndex == -1) {
                                // When no equal item is found, the playing item is matched by uri
                                // alone.
                                currentTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that is still -1 or outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist records the service's playback state, which
                // savePlaylistPosition later stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in a freshly inflated layout kept in trackInfoView; dialog 3
        // is an indeterminate progress dialog shown while a fetch runs. Other ids go to the base
        // class.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                ProgressDialog gettingInfoProgressDialog = new ProgressDialog(this);
                gettingInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoProgressDialog.setIndeterminate(true);
                gettingInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch is running; it then drops the task
                        // and item and removes dialog 3 so it is rebuilt on the next showDialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = gettingInfoProgressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing. For dialog 2 it copies the trackInfo fields into the layout;
        // for dialog 3 it starts the fetch whose result replaces it.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Rows are filled only while showingTrackInfo is true and the layout exists.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row's heading, divider and text are shown together for
                    // non-empty text and hidden together with GONE otherwise, so an empty row
                    // takes no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (null != artistHeadingLabel) {
                            artistHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (null != artistDivider) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != artistHeadingLabel) {
                            artistHeadingLabel.setVisibility(View.GONE);
                        }
                        if (null != artistDivider) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (null != albumHeadingLabel) {
                            albumHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (null != albumDivider) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != albumHeadingLabel) {
                            albumHeadingLabel.setVisibility(View.GONE);
                        }
                        if (null != albumDivider) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (null != yearHeadingLabel) {
                            yearHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (null != yearDivider) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != yearHeadingLabel) {
                            yearHeadingLabel.setVisibility(View.GONE);
                        }
                        if (null != yearDivider) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeadingLabel) {
                            shoutcastHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastDivider) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != shoutcastHeadingLabel) {
                            shoutcastHeadingLabel.setVisibility(View.GONE);
                        }
                        if (null != shoutcastDivider) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeadingLabel) {
                            descriptionHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionDivider) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // post defers the scroll until the description is laid out and its
                                // height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (null != descriptionHeadingLabel) {
                            descriptionHeadingLabel.setVisibility(View.GONE);
                        }
                        if (null != descriptionDivider) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // Branches in this order: live streams fetch station info by uri, assets read from
                // the bundled file, anything else reads from its uri; each path records
                // metadataTask so cancelling can stop it.
                final AudioItem audio = pendingTrackItem;
                if (audio != null) {
                    if (audio.source.isLiveStream()) {
                        // A live stream's station info is fetched only if its uri is not the
                        // one in lastBadHtml. A failed fetch stores the server's reply text there,
                        // not the uri, so reopening fetches again.
                        if (hasNewHtml(audio.uri)) {
                            pendingTrackItem = audio;
                            // The fetch result goes to a callback holding this activity and the
                            // item.
                            Downloader getStreamMetadataTask = new Downloader(new DownloadTrackCallback(this, audio));
                            metadataTask = getStreamMetadataTask;
                            getStreamMetadataTask.execute(new String[] { audio.uri });
                            return;
                        }
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                        // dialog with the empty info, which leaves the stream stats row hidden.
                        showTrackInfo(audio, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackItem = audio;
                    TrackInfoListener fileInfoTaskListener = new TrackInfoLoadedListener(this, audio);

                    if (audio.isAsset()) {
                        AssetInfoTask getAssetMetadataTask = new AssetInfoTask(fileInfoTaskListener);
                        metadataTask = getAssetMetadataTask;
                        try {
                            String assetPath = audio.uri;
                            // A restored dialog can run before the playlist is back; its folder is
                            // always its id.
                            String folder = playlist != null ? playlist.folder : "Audio578681/playlist_1018935_245788_578681";
                            // Example: folder "X" and uri "a.mp3" open "X/a.mp3"; an empty or null
                            // folder opens "a.mp3" as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                            // openFd throws IOException for a missing asset, and also for an asset
                            // stored compressed in the package.
                            getAssetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Fall back to the basic info the playlist already has.
                                handler.post(new Audio578681_TrackInfoFallbackRunnable(this, audio));
                            }
                            return;
                        }
                    }

                    // Non-asset tracks are read by their uri.
                    FileInfoTask getFileMetadataTask = new FileInfoTask(fileInfoTaskListener);
                    metadataTask = getFileMetadataTask;
                    getFileMetadataTask.execute(new String[] { audio.uri });
                    return;
                }

                // No pending item means there is nothing to fetch, so the progress dialog is
                // removed and the failure is shown.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Takes the fetched stream info, or the empty sentinel, clears the fetch references at once,
     * then on the main thread swaps the progress dialog for dialog 2 filled from the info,
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem audio, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, so both never
                    // show together.
                    removeDialog(3);
                    fillShoutcastTrackInfo(audio, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audio.uri);
                }
            });
        }
    }

    /**
     * Clears the running task and its item, leaving the dialogs as they are.
     */
    void setPendingInfoNull() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        // Only the stored scroll offset is reset, so the next showing of dialog 2 starts at the
        // top.
        trackInfoScrollY = 0;
    }

    // Dialog 2 fills every row from the fields in onPrepareDialog, so nothing is left to prepare.
    void prepareTrackInfoDialog() {
    }

    /**
     * Fills the dialog fields for a stream. Example: station "Radio" with song "Tune" gives the
     * title "Radio", a blank line, then "Tune", and the stats list online or offline, listeners,
     * peak, maximum and bitrate one per line. Artist, album and year are cleared so their rows
     * hide.
     */
    private void fillShoutcastTrackInfo(AudioItem audio, ShoutcastInfo info) {
        String shoutcastText;
        // The empty() sentinel is compared by identity. For real data, the song title goes under
        // the station title after a blank line, and the stats are listed line by line.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? audio.title + lineSeparator + lineSeparator + info.getSongTitle() : audio.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = audio.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audio.description;
    }

    static String eventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service maps that name to.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the text stored in lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and this playlist exist and the service's playlist is
        // the same playlist by isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state counts only for this screen's playlist, so another playlist's playback
        // shows the play button. Exactly one of play and pause is visible afterwards.
        if (isPlaying) {
            if (!isPlayingThisPlaylist()) {
                isPlaying = false;
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the menu item present, the spinner is attached and progressActive ends false; without
     * it, progressActive turns true so onCreateOptionsMenu attaches the spinner later.
     */
    private void updateRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        progressActive = null == refreshMenuItem;
    }

    private void stopRefreshAnimation() {
        // Clears the action view so the plain refresh icon returns, and drops any owed spinner.
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible
     * (NO_POSITION), plus the playlist's playerState and current track index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop cleared it, and shows 0:00.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the control row. With the service on this playlist it enables seeking, sets the
     * range to the track duration, fills title and times, starts the progress poll while playing
     * and shows the matching button. Otherwise the row goes idle: disabled bar, zeroed times,
     * no_track title and no blinking.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, which restores it after onStop cleared the
        // field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when no title view is cached yet, no
                    // text was set, or the title shows no_track, so an error message in the title
                    // is not overwritten.
                    if (titleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeText = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    // A duration of -1 leaves the total time at 0:00.
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every redraw; only user drags seek, and only while
                // the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinking();

                // The list is redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        // The time view is looked up lazily and cached; setTotalTime and setTrackTitle follow the
        // same pattern.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so the text survives to
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578681.PlaylistManager.action.SAVE", null, this, Audio578681_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578681_playlist.json");
        // The playlist to save is handed over through the manager's static setter before the SAVE
        // intent naming Audio578681_playlist.json is sent.
        Audio578681_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the track in the playlist, then starts playback only when the adapter has an item at
     * that index and the service is attached. The play intent carries the index; when the service
     * is not bound, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next title write look the view up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When bound, the controls are redrawn at once instead of waiting for a state
            // broadcast.
            refreshPlaybackUi();
        }
    }

    private void startBlinking() {
        // The blinker runs the runnable defined at the top of the class.
        if (null != progressBlinker) {
            progressBlinker.start();
        }
    }

    private void resetBlinking() {
        // Blinking stops only once the time view is known, and the view is left visible so it does
        // not stay hidden mid-blink.
        if (null != progressBlinker && null != currentTimeView) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and both
         * services through it.
         */
        Audio578681 audio;

        /**
         * Walks every track of the playlist and brings its cache record in line with the files on
         * disk and, when the audio service is attached, with the playback state. It returns
         * whether any record changed so onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = audio.playlist;
            boolean synchronizedAny = false;

            if (currentPlaylist != null && audio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isQueueEnabled();

                if (audio.audioService != null) {
                    boolean isActivePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When this is not the active playlist, AudioItem.empty() is used as the
                    // current track, and the current-track checks below act only together with
                    // isActivePlaylist.
                    AudioItem currentTrack = isActivePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = audio.playlist.getItem(i);
                        if (null != trackItem) {
                            String uri = trackItem.uri;

                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);

                            if (audio.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A complete entry stays complete only if the cache is enabled
                                    // and its file exists. Otherwise it is marked incomplete.
                                    if (!(cacheEnabled && audio.cachedFileExists(cacheItem.filePath))) {
                                        audio.cacheService.setItemDownloaded(uri, false);
                                        synchronizedAny = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && audio.cachedFileExists(cacheItem.filePath)) {
                                        audio.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    synchronizedAny = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With queueing on, a QUEUED cacheable, non-live track is
                                // downloaded now.
                                if (autoQueue && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                                        audio.cacheService.downloadItem(trackItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
                                    audio.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    synchronizedAny = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When neither holds, continue
                            // leaves its status unchanged.
                            if (isActivePlaylist && isCurrentTrack) {
                                CacheItem.Status playbackStatus;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        playbackStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.Status.PAUSED;
                                }
                                audio.cacheService.setItemStatus(uri, playbackStatus);
                                synchronizedAny = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the download flags are reconciled; playback
                    // statuses are left alone.
                    int size = audio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = audio.playlist.getItem(i);
                        if (null != trackItem) {
                            String uri = trackItem.uri;

                            if (audio.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && audio.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    audio.cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && audio.cachedFileExists(cacheItem.filePath)) {
                                        audio.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                synchronizedAny = true;
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                if (audio.cacheService == null) {
                }
            }

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(synchronizedAny);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean synchronizedAny = (Boolean) result;
            if (!isCancelled() && synchronizedAny && audio.playlistView != null) {
                RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
