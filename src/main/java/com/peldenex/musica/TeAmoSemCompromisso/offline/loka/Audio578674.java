/*
 * Shows an audio playlist and plays it through a bound AudioService, caches tracks through a bound
 * AudioCacheService, and loads, expands or saves the playlist through the
 * Audio578674_PlaylistManager service. The playlist is either built from resource arrays in
 * onCreate or arrives in a manager broadcast, and is then merged with whatever the audio service
 * already holds. onStart binds both services and registers three local receivers, and onStop
 * undoes each step. The service fields and the playlist are therefore shared by UI callbacks,
 * receivers, service connections and the background CacheSyncTask. Track details use two dialogs:
 * a progress dialog starts a lookup, whose listener opens the info dialog.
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
import android.text.format.DateUtils;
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
 * The adapter reports row clicks and context-menu creation back to this activity, and the activity
 * also serves as the click listener for every transport button found in onCreate.
 */
public class Audio578674 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Keys in the app-wide preferences file, each holding an enum constant's name that
     * loadShuffleMode or loadRepeatMode reads back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; removeDialog
     * forces the progress dialog to be rebuilt each time.
     */
    private static final int DIALOG_ALBUM_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups
    private static final int MENU_TARGET_RINGTONE = 1;
    /**
     * Group ids for the row context menu: onContextItemSelected switches on the group id, while
     * the item id carries the row position. The ringtone, notification and alarm values 1, 2 and 3
     * are the same numbers passed as permission request codes to setSoundWithPermission and
     * checked in onRequestPermissionsResult.
     */
    private static final int MENU_TARGET_NOTIFICATION = 2;
    private static final int MENU_TARGET_ALARM = 3;
    private static final int MENU_TARGET_SHARE_TRACK = 4;
    private static final int MENU_TARGET_TRACK_INFO = 6;
    private static final int MENU_TARGET_CACHE_TRACK = 11;
    private static final int MENU_TARGET_DOWNLOAD = 12;
    private static final int MENU_TARGET_CANCEL = 13;
    private static final int MENU_TARGET_STREAM_TRACK = 14;
    private static final int MENU_TARGET_PLAY = 15;
    private static final int MENU_TARGET_PAUSE = 16;
    private static final int MENU_TARGET_STOP = 17;
    private static final int MENU_TARGET_RESET_AND_DELETE = 18;
    private static final int MENU_TARGET_DELETE = 19;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityCheck = new AndromoActivity.ParentChecker();

    /**
     * Filled in by the service connections. audioService stays set after a disconnect and is
     * cleared only in onDestroy, while audioCacheService is cleared in onStop when the cache
     * binding is released.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, or by the service's own instance when the connection finds both are the
     * same playlist.
     */
    private Playlist playlist;

    // Local Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily with findViewById and reused; a null value means the layout had no such
     * view yet.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * A permission flow in progress: the ringtone type code (1 to 3) and the row it applies to. -1
     * in both means nothing is pending; every branch that ends a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * needRefreshAction keeps the refresh menu entry, startProgressWhenReady remembers a spinner
     * requested before the menu existed, and playlistExpandable records whether the resource
     * arrays call for expansion by the manager; all three survive recreation through the saved
     * state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean startPlaybackPending;
    private boolean playlistExpandable;

    /**
     * The refresh entry of the options menu, or null before the menu is created or when the entry
     * was removed; the spinner helpers check it before use.
     */
    private MenuItem refreshMenuItem;


    // Track Info Dialog
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so that onPrepareDialog can fill the view
     * and onSaveInstanceState can carry them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Compared with a live stream's URI before a metadata lookup; when equal, the lookup is
     * skipped and the dialog opens with the title only. It is read from and written to the saved
     * state.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info lookup is pending. It is set before the progress dialog is shown,
     * cleared when the lookup ends or is cancelled, and saved as a Parcelable so a recreated
     * activity starts the lookup again.
     */
    AudioItem trackInfoItem;

    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    AsyncWorker trackInfoTask;

    /**
     * The last text given to setTrackTitle, kept even when the title view was missing, so it can
     * be saved and shown again after recreation.
     */
    String statusText;

    private boolean retainingConfig;

    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true once the audio connection reports in; serviceBindRequested turns
     * true when bindService is called. onStart and playTrackAt test them to avoid a second bind,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu and the share action; onCreateItemContextMenu and
     * onContextItemSelected both test them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each tick of blinkHelper to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so lookup listeners post dialog work back to
     * the main thread through it.
     */
    private final Handler handler = new Handler();

    private int lastDisplayRotation = -1;

    /**
     * Row to start once the playlist and the service are both ready, taken from the launching
     * intent's AutoPlayTrack extra; -1 means none, and it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Resource id of the app label, resolved once in onCreate; the share actions use that label
     * when there is nothing better to share.
     */
    int appLabelId = -1;

    /**
     * Tint for active and inactive controls; applyThemeColors replaces both values from the
     * toolbar theme during onCreate.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * Builds share text for one item: the title followed by the non-empty parts of artist, album
     * and year in parentheses, and then the URI when the item says it is shareable. Title "Song",
     * artist "A", year "1999" and no album give "Song (A, 1999)". Without a title only the URI is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String shareText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String titleText = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // The separator logic gives "A, B, Y", "B, Y" or "Y" depending on which parts
                // exist, so no leading comma is produced.
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum)
                            titleText += (", " + album);
                        if (hasYear)
                            titleText += (", " + year);
                    } else {
                        if (hasAlbum) {
                            titleText += album;
                            if (hasYear)
                                titleText += (", " + year);
                        } else {
                            if (hasYear)
                                titleText += year;
                        }
                    }
                    titleText += ")";
                }
                // A space separates the URI from the title, as in "Song (A) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (titleText.length() > 0)
                        titleText += " ";
                    titleText += item.uri;
                }
                shareText = titleText;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                    shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Sets a track as ringtone (code 1), notification (2) or alarm (3) once external storage may
     * be written. The code and row are stored first because the permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With the permission already
     * granted the work is done at once and the pending pair cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            switch (requestCode) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When Android advises a rationale, a confirm dialog explains the need first;
            // otherwise the system request is shown directly, using the type code as the request
            // code.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds the value stored on entry unless another flow has
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Audio578674.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative answer, or any other button, abandons the
                                        // flow so a later result cannot act on a stale row.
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
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the manager service to read the saved playlist file. maxAge is passed as a limit in
     * milliseconds, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.action.LOAD", null,
                this, Audio578674_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578674_playlist.json");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other value throws
     * IllegalArgumentException, so callers must pass only the ringtone, notification or alarm
     * type.
     */
    private String getTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the text in statusText before touching the view, so the text is kept for saving even
     * while the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Both time labels are found lazily and tolerate a layout without them.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Starts a full expansion by the manager. An expander carrying only the playlist id, the
     * stored shuffle and repeat modes and the owner class is installed as the manager's current
     * playlist. The intent then passes the four resource array ids and asks for the result to be
     * saved. A PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING status, stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio578674_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio578674/playlist_1018935_245788_578674";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager's current playlist is replaced before the intent is sent.
        Audio578674_PlaylistManager.setCurrentPlaylist(expander.build());


        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578674_track_files);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578674_track_titles);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578674_track_descriptions);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578674_track_types);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578674_playlist.json");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Holds the shuffle and repeat modes under a fixed file name. This is a different file from
     * getPreferences, which this activity uses for list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored. Enum.valueOf
     * throws on an unknown name instead of returning null, so the fallback to the playlist, the
     * service or SEQUENTIAL applies only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as the default and the playlist or the service as
     * fallbacks only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Shows the current playlist: the adapter is created on first use and otherwise handed the new
     * playlist, and the list scrolls to the row saved as listIndex. With a playlist and a bound
     * service it then handles a requested auto-start.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio578674));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. A service paused on this same playlist is
                // left alone, though the request is still consumed.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With no start requested the method ends here, leaving startPlaybackPending
                // untouched.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs reports equal to this one;
     * it does not look at whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects a row and starts it. The item is taken from the adapter, and nothing is sent when
     * the row has no item. The service is given this playlist with start position 0 and resume
     * off, then sent its play action with TRACK_INDEX. Without a bound service only the playlist's
     * current index changes. recyclerView must already exist.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Start index and resume flag are reset so the new selection starts fresh.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // The same intent serves for binding when no binding exists yet; the connection
            // callback then updates the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Treats the device as a phone when no TelephonyManager is returned or the phone type is
     * anything but PHONE_TYPE_NONE; ringtone options depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Before Android 6.0 (API 23) system settings need no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the user to allow modifying system settings, which RingtoneManager needs. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes the flow
     * from the stored code and row. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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

    /**
     * Removes the spinner and forgets any spinner still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * The spinner is an action view on the refresh item. When the menu does not exist yet, the
     * flag makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Called from the lookup listeners, which hear on the main thread. All dialog and field work
     * is still posted to the main-thread handler. Task and item are cleared first, so a finished
     * lookup cannot be cancelled again.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // A missing result and the shared empty instance, compared by identity, both
                    // mean no stream metadata: only the item's title is shown.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the heading becomes two lines apart, for example
                        // "Radio", a blank line, then "Song".
                        final String delim = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0
                                ? item.title + delim + delim + info.getSongTitle()
                                : item.title);
                        // A non-zero streamStatus counts as online; the block then lists
                        // listeners, the peak, the maximum and the bitrate, one per line.
                        trackInfoShoutcast = (getString(info.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                delim +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                delim +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                delim +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                delim +
                                getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    // Artist, album and year are cleared, which makes onPrepareDialog hide those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be set first, because onPrepareDialog returns without
                    // filling the view while it is false.
                    showDialog(DIALOG_ALBUM_INFO);
                    isDifferentFromLastBad(item.uri);
                }

            });
        }
    }

    /**
     * Ignores null or empty text. The single Toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button reaches the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint, while SEQUENTIAL and any other
     * value set the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters. The local playlist is reshuffled when
     * switching to SHUFFLE. The service's playlist takes the mode as well, but is shuffled only
     * when there is no local playlist or hasSameOrder reports a different order. The indicator,
     * the stored preference and an optional toast follow.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so loadShuffleMode right after this call sees the
                // new mode.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both with the
     * active tint; OFF and any other value show the repeat drawable with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case ONE_TRACK:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike the shuffle mode, the repeat mode is pushed to the service through setRepeatMode
     * rather than written onto the service's playlist. The indicator and preference are then
     * updated the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist, so audio from another playlist still shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean currentlyPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(currentlyPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(currentlyPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Makes the label visible again, since a blink may have left it invisible.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible, plus
     * the playlist's player state and current index. Runs in onPause and before a refresh, and
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * The manager's current playlist is set to this one before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.action.SAVE", null,
                this, Audio578674_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578674_playlist.json");
        Audio578674_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Makes the given playlist the service's playlist, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field just before calling, so the
        // matches test below compares the service's playlist with the new playlist itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // A service playlist that is not the same playlist as the new one is left alone
                // and the method returns early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is trusted only when the item at that index is its
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI. Example: service index 3 but
                    // current item found at 5 selects 5, while no current item gives -1 and no
                    // change.
                    int position = servicePlaylist.getCurrentIndex();

                    if (position == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(item.uri);
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The new playlist takes the service's playback state, then the service receives
                // it with start position 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578674_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Answered by the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up controls and list, restores dialog and status state, then gets a playlist by one of
     * three routes (manager load, direct build, or waiting on a manager already working), and
     * finally applies volume, ad and theme settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578674_activity_title);

        // The controls layout sits in a ViewStub; NO_ID as inflated id leaves the inflated root's
        // own id in place, and the stub is hidden when inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);
        // recyclerView is dereferenced without a check here and later, so the layout must contain
        // the recycler view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = ColorUtils.getAppLabelId(this);

        boolean restoringTrackInfo = false;

        // Restores the dialog text, the status text, the spinner flags and the expandable flag
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending lookup also counts as restoring track info, which shortens the
            // playlist load's maximum age to 0 further down.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored text straight away instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing extra leaves auto-start off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // Unless the manager is already loading or expanding, the playlist is either expanded by
        // the manager service or built directly from resources. Otherwise only the expandable flag
        // is set up on a fresh start.
        boolean managerLoading = Audio578674_PlaylistManager.isLoading(this);
        if (!managerLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio578674_track_types, R.array.Audio578674_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restore that involves the info dialog passes 0 as maximum age; any other start
                // passes one day (86,400,000 ms).
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, so no manager broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio578674/playlist_1018935_245788_578674";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio578674_track_files, R.array.Audio578674_track_titles,
                        R.array.Audio578674_track_descriptions, R.array.Audio578674_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager already busy, only a fresh start recomputes the expandable flag; a
            // restored activity keeps the flags saved earlier.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio578674_track_types, R.array.Audio578674_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running, for example after a
            // rotation.
            if (Audio578674_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastDisplayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves what onCreate restores, including the info dialog's text and the flags for the spinner
     * and the refresh entry.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears the pending
                // item, so a later recreation does not restart it; removeDialog makes the next
                // showDialog build a fresh dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }

                });
                return dialog;

            case DIALOG_ALBUM_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not shown
                                // again after recreation.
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
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, copies the stored text into the view and hides each section whose value
     * is empty. For the progress dialog, starts the lookup for trackInfoItem; the result or the
     * error is delivered later on the main thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ALBUM_INFO: {
                // The dialog is filled only while the flag is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null)
                    trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a rule and a text; all three are shown or hidden
                // together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; it is
                            // restored only when a description is present.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_PROGRESS: {
                final AudioItem item = trackInfoItem;
                // A progress dialog restored without an item is removed through a posted runnable,
                // since the dialog is still being prepared at this point.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }

                        });
                    }
                    return;
                }
                // Live streams are queried over the network for stream metadata; other items are
                // read locally.
                boolean gettingFromOnline = item.source.isLiveStream();
                if (gettingFromOnline) {
                    // The stream's URI is fetched unless it equals lastBadHtml, in which case the
                    // info dialog opens at once with the title only.
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {

                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html,
                                                int code) {
                                // On failure the task and item are cleared right away, and the
                                // dialog removal and the toast are posted to the main thread.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showToast(getString(R.string.no_track_info_available));
                                        }

                                    });
                                }
                            }

                        };
                        Downloader metadataTask = new Downloader(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                } else {
                    trackInfoItem = item;
                    // The tags are not shown, only the item's title and description.
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                    };
                    // Asset tracks are read from the APK assets, with the playlist folder, when
                    // set, placed before the file name. Other tracks are read by the file task from
                    // their URI.
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(listener);
                        trackInfoTask = loader;
                        try {
                            String source = item.uri;
                            // A restored dialog can run before the playlist is back; its folder is
                            // always its id.
                            String playlistFolder = playlist != null ? playlist.folder : "Audio578674/playlist_1018935_245788_578674";
                            // A folder "F" with URI "a.mp3" gives the asset path "F/a.mp3"; an
                            // empty or null folder leaves the URI as it is.
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                source = playlistFolder + "/" + source;
                            // openFd throws when the asset cannot be opened as a file descriptor;
                            // the catch then clears the lookup and reports the URI.
                            AssetFileDescriptor afd = getAssets().openFd(source);

                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showToast(getString(R.string.could_not_open_file, item.uri));
                                    }

                                });
                            }
                        }
                    } else {
                        // The file task receives the item's URI as its single argument.
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                    return;
                }
            }
        }
    }

    /**
     * Shows Share as an action when enabled and keeps Refresh only for expandable playlists. A
     * spinner requested before the menu existed is started here now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMode = item.getSubMenu();
            if (shuffleMode != null) {
                // Any stored mode other than SEQUENTIAL checks the "on" entry.
                item = shuffleMode.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMode = item.getSubMenu();
            if (repeatMode != null) {
                int menuId = R.id.repeat_mode_off;
                // OFF and unknown values leave the "off" entry checked.
                switch (loadRepeatMode()) {

                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMode.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. The grant applies to the row saved in
     * pendingTrackIndex, and the pending pair is cleared for every code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen. If the permission is now held, the stored flow
     * restarts in setSoundWithPermission, which checks storage next. Example: ringtone for row 4
     * stores (1, 4) and, after a grant, calls setSoundWithPermission(1, 4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the options menu; items not marked handled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                handled = (playlist != null);
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (playlist != null)

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (playlist != null)

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.share:
                handled = true;

                String nowPlaying = "";

                // Shares the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's shareable URI. Without a loaded service track it describes
                // the playlist's current item. When both give nothing, the app label is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }
        return handled;
    }

    /**
     * Binds the audio service unless a binding already exists or was requested, binds the cache
     * service, and registers the three local receivers. BIND_AUTO_CREATE creates each service for
     * as long as it is bound. The UI is then drawn from whatever is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent with the start request, as with every play intent built in
            // this class.
            startIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations do not pile up.
        if (audioServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity goes into the background,
        // unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio578674_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync task reads the service fields, so it is cancelled before the bindings are
        // released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting to connect is released too, which is why serviceBindRequested is
        // also tested.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // The cached views are dropped; setTrackTitle and updatePlaybackUi find them again later.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its listener does not post dialog work for a dead
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after onStop, an expandable playlist is refreshed according to the manager's
        // status: EXPANDED expands again, SAVED loads with a day's maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio578674_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service holds this playlist, it moves the track itself; otherwise
                    // only the local selection moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The icon toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                    // mode.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The icon cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the menu for one row; every entry carries the row position as its item id. Only a
     * valid index gets a menu. Pause and stop appear only for the service's current row of this
     * playlist, reset also appears when the cache service is bound, and delete appears whenever
     * the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TARGET_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices hasTelephony treats as phones.
                if (ringtoneMenuEnabled && hasTelephony())
                    menu.add(MENU_TARGET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(MENU_TARGET_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(MENU_TARGET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(MENU_TARGET_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
                // The offline cache entries appear under the conditions their handlers in
                // onContextItemSelected test.
                if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                    menu.add(MENU_TARGET_CACHE_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_TARGET_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (item != null && audioCacheService != null)
                    menu.add(MENU_TARGET_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_TARGET_STREAM_TRACK, position, 0, R.string.audio_context_menu_stream);
                menu.add(MENU_TARGET_PLAY, position, 0, R.string.audio_context_menu_play);
                if (audioService != null) {
                    boolean currentOfService = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (currentOfService) {
                        menu.add(MENU_TARGET_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        menu.add(MENU_TARGET_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (currentOfService || audioCacheService != null)
                        menu.add(MENU_TARGET_RESET_AND_DELETE, position, 0, R.string.audio_context_menu_reset_position);
                }
                if (item != null)
                    menu.add(MENU_TARGET_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // The cache sync needs both services, so it starts when the second of them connects.
    private void startCacheSync() {
        // cacheTask stays non-null after the task finishes, so the sync runs at most once until
        // onStop clears the field.
        if (audioService != null && audioCacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Acts on a chosen row entry, reading the position from the item id; an id of -1 goes to the
     * superclass. Every known group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1)
            return super.onContextItemSelected(item);

        final int position = item.getItemId();
        switch (item.getGroupId()) {

            case MENU_TARGET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Setting the item before showDialog lets onPrepareDialog pick it up and
                        // start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            case MENU_TARGET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is obtained first; setSoundWithPermission then handles
                    // the storage permission.
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;

            case MENU_TARGET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;

            case MENU_TARGET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;

            case MENU_TARGET_SHARE_TRACK:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String nowPlaying = describeNowPlaying(shareItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, appLabelId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case MENU_TARGET_CACHE_TRACK: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                        // Downloads a track and plays it when done. A play intent for this row and
                        // playlist, which also carries a PendingIntent for the manager's load
                        // request, is wrapped as a PendingIntent and given to the cache service.
                        // Separate IdGenerator request codes keep the PendingIntents apart, since
                        // extras do not count when Android compares intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578674_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE", title);

                        Intent loadIntent = Audio578674_PlaylistManager.createLoadIntent(this, "Audio578674_playlist.json");

                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded, and the user is told the
                        // service could not be started.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with autoplay on.
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }

            case MENU_TARGET_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                        // Plain download: the bound service is called directly, or a DOWNLOAD
                        // intent is sent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }

            case MENU_TARGET_CANCEL: {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case MENU_TARGET_STREAM_TRACK:
            case MENU_TARGET_PLAY:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_TARGET_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Pause and stop act only on the service's current row of this playlist, and
                    // clear the start position and resume flag first.
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;

            case MENU_TARGET_STOP:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;

            case MENU_TARGET_RESET_AND_DELETE:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean updateAdapter = false;

                    // For the service's current row, playback seeks to 0 and the saved cache
                    // progress is reset; for other rows only the cache progress is reset, which
                    // needs the bound cache service.
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case MENU_TARGET_DELETE: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        // Deletes the cached copy, directly through the bound service or with a
                        // DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {

        // -1 means no background colour was found, so the controls bar keeps its colour while the
        // tints are still updated.
        if (backgroundColor != -1) {

            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);

    }

    /**
     * Sets the tint pair and applies it to the controls. -1 takes the active tint from the toolbar
     * theme's text colour, and any other value is used directly. The inactive tint is the theme's
     * secondary text colour, with the active tint passed as fallback. Shuffle and repeat start
     * inactive until their indicator updates run.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeTint = bodyTextColor;
        }

        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeTint);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeTint);

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null)
            previous.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView playNext = (ImageView) findViewById(R.id.next);
        if (playNext != null)
            playNext.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeTint);
    }

    /**
     * Checks before handing a track to SetRingtoneService: external storage must be mounted, the
     * row must hold an item, live streams are refused, and ringtones are refused without
     * telephony. The service receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAs(int position, int type) {
        String extStorageStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageStatus)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored while
     * the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
                intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // The seek bar field may have been cleared in onStop, so it is looked up
                        // again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // A paused track blinks its current time until another state calls
                        // stopBlinking.
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Playing:
                        // updatePlaybackUi reschedules the progress updater while playing.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar found earlier, position updates are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. A stopped service with a real title
                // already showing blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");
                if (text != null) {
                    // Service errors replace the track title rather than showing a toast.
                    setTrackTitle(text);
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
            final String action = intent.getAction();
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Installs playlists delivered by the manager. isSamePlaylist is computed before the field is
     * replaced: it is false without a bound service, and true when the service has no playlist or
     * holds the same playlist as before. In that case the service also receives the new playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio578674_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Stored modes override those in the loaded file, since the preferences hold
                    // the user's latest choice.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is written back through the manager right after it is
                    // installed.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // A paused track of this playlist resumes blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is usable, it is rebuilt by a full expansion.
                expandPlaylist();
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as loading, except that it does not save here,
                // because expandPlaylist asked the manager to save after expanding, and it always
                // stops the spinner.
                boolean isSamePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio578674_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578674.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is parsed with valueOf; only an expansion error changes the
                    // UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring the cache records of each playlist track in line with the
     * files and with playback. A record marked downloaded whose file is missing is unmarked. A
     * DOWNLOADED status becomes downloaded when the file exists, and NONE when it does not. Queued
     * tracks download when the queue is enabled. Stale PLAYING or STREAMING records become
     * STOPPED, and the current track takes the service's state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio578674 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean updatesMade = false;

            // Fields are checked again because the activity can change them while this runs.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With storage disabled, no file counts as openable, so every record marked
                // downloaded is unmarked.
                boolean storageAvailable = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // On another playlist the current item is AudioItem.empty(), so no track of
                    // this list is treated as current.
                    AudioItem currentItem = (isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Cancellation from onStop is checked before each track.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean canOpenFile = false;
                                if (storageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String fileName = cacheItem.filePath;
                                    if (fileName != null && fileName.length() > 0) {
                                        // The record stores a file name, which the cache service
                                        // turns into a full path before checking that the file
                                        // exists.
                                        String filePath = activity.audioCacheService.getFilePath(fileName);
                                        java.io.File file = new File(filePath);
                                        canOpenFile = file.exists();
                                    }
                                }

                                if (!canOpenFile) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    updatesMade = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean canOpenFile = false;
                                if (storageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String fileName = cacheItem.filePath;
                                    if (fileName != null && fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(fileName);
                                        java.io.File file = new File(filePath);
                                        canOpenFile = file.exists();
                                    }
                                }

                                if (canOpenFile) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                updatesMade = true;
                            }

                            CacheItem.Status state = cacheItem.status;
                            // Example: with the queue enabled, a QUEUED track that is cacheable
                            // and not a live stream is downloaded here.
                            if (autoDownload && state == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            } else if ((state == CacheItem.Status.PLAYING ||
                                    state == CacheItem.Status.STREAMING) &&
                                    (!isSamePlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                updatesMade = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged otherwise.
                        if (isSamePlaylist && isCurrent) {
                            CacheItem.Status newState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.Status.STREAMING;
                                else
                                    newState = CacheItem.Status.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.Status.PAUSED;
                            } else {
                                newState = null;
                            }
                            if (newState != null) {
                                activity.audioCacheService.setItemStatus(url, newState);
                                updatesMade = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; queue and playback
                    // states are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            boolean canOpenFile = false;

                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String fileName = cacheItem.filePath;
                                    if (fileName != null && fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(fileName);
                                        java.io.File file = new File(filePath);
                                        canOpenFile = file.exists();
                                    }
                                }

                                if (!canOpenFile) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    updatesMade = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String fileName = cacheItem.filePath;
                                    if (fileName != null && fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(fileName);
                                        java.io.File file = new File(filePath);
                                        canOpenFile = file.exists();
                                    }
                                }

                                if (canOpenFile) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                updatesMade = true;
                            }

                        }
                    }
                }
            }
            return updatesMade;
        }

        @Override
        protected final void onPostExecute(Boolean updatesMade) {
            // The rows are redrawn only when records changed and the task was not cancelled.
            if (!isCancelled() && updatesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Set by startCacheSync and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused track of this playlist resumes blinking after reconnection.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist. A service holding the same
                // playlist lends its instance instead, so the list and the service share one
                // object and its current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;

                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-start is handled here as well, since the connection may arrive
                // after the playlist.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
            // Starts the sync if the cache service is already connected.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service object comes from the binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // As soon as it connects, the cache service selects the shared index file, then
            // merges this screen's own index file into it and removes it.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio578674_cache.dat");
            // Starts the sync if the audio service is already connected.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheApi = null;
        }

    };

    /**
     * On each tick it swaps the current-time label between visible and invisible; stopBlinking
     * makes it visible again.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Copies the service position to the seek bar and label, then posts itself again after 1000 ms
     * while audio plays. It stops once playback ends, or when the service or the seek bar is gone.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Redraws the controls from the service. When the service holds this playlist, the seek bar
     * spans the track duration, shows the position and follows user drags. Otherwise everything
     * resets to "0:00" and the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // A loaded track sets the bar's maximum to its duration, so bar progress and
                // service positions share one unit.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is used only when no title is shown yet or the placeholder
                    // is shown, so an error message or a restored title is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the label follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The rows are redrawn so that no row keeps a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
