/*
 * Shows a fixed list of audio tracks, plays them through a bound AudioService, and offers
 * per-track actions such as playing, caching, setting a ringtone or alarm sound, sharing and
 * showing track info. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by Audio578677_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the playback and cache services and registers three
 * receivers, and onStop undoes both, so the services, the seek bar and the receivers are only live
 * between those two calls. When the activity and the service play the same list they share one
 * Playlist instance, so shuffle, repeat and current-index changes made here reach the service
 * directly. Repeat and shuffle choices persist in a named preferences file, while the list scroll
 * position, player state and current track go to the activity's own preferences.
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

public class Audio578677 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = null;
    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list model. It is replaced when the manager reports a load or expand, and
     * onServiceConnected may swap it for the service's own instance, so other code must not keep
     * an older reference across those events.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is compared
     * with the no_track string to decide whether the title may be overwritten, and it is saved in
     * the instance state.
     */
    private String statusText;
    /**
     * -1 means not yet chosen; onCreate fills it with ColorUtils' app label id, and share text uses
     * its label when there is no track text.
     */
    int appLabelId = -1;

    private int musicControlsColor;
    /**
     * The six views below are looked up lazily on first use; onStop clears trackTitleView and
     * seekBar so they are found again after a restart.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // AudioService interaction:
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding turns true when
     * bindService is called and false in onStop. onStart checks both so it never issues a second
     * bind while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All receivers in this class go through this local broadcast manager, so only broadcasts sent
     * inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until cacheConnection connects. Every use checks for null, and most actions fall back
     * to starting AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog:
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState and reapplied in
     * onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2; onPrepareDialog hides the heading, divider and text of any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved as a parcelable so a recreated
     * activity knows a lookup was in progress, and it is cleared once the result is shown or the
     * lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    AsyncWorker currentInfoTask;
    /**
     * A live item's stream info is only fetched when its uri differs from this value, as tested by
     * isNewErrorHtml; it is saved and restored with the instance state.
     */
    volatile String lastErrorHtml;

    /**
     * True when the playlist is persisted through the playlist manager rather than rebuilt from
     * the arrays; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready; it is
     * cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean resumeFromRetain;

    // Set ringtone permission request state
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * refreshMenuItem exists only while the options menu keeps the refresh item. progressPending
     * records that refresh progress should start once that item exists, and needRefresh decides
     * whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; both ways of closing the dialog set it back to
     * false.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so a new message replaces the text of one already on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyToolbarColors from the toolbar theme or the swatch text
     * color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * These flags decide which context menu entries are added and whether the matching selections
     * are acted on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * The visibility applied on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; background info
     * listeners rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation is recorded in onCreate. autoPlayTrack is the track index from the launching
     * intent, -1 when none, reset to -1 after it has been played once.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Runs on the main thread when the playback service binds: it stores the service, refreshes
     * the UI, reconciles the playlist instance with the service's, then plays any requested track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder without a check, so the service must return one;
            // the service comes from the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;

            // Runs before the playlist is reconciled, so the seek bar and title reflect whatever
            // the service was doing when it bound.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking the track time right away while paused.
                startBlinking();
            }

            // If the service already holds a non-empty list equal to ours, ours is dropped in
            // favour of the service's instance so both edit one object; if it holds none, ours is
            // handed over.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // The service is playing this playlist: share its instance.
                        playlist = audioServicePlaylist;
                        // startPosition and the resume flag are reset every time the activity hands
                        // over or adopts a playlist, here and in playTrack, onClick and
                        // syncServicePlaylist.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // If a specific track was requested, play that now:
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Repaints shuffle and repeat from preferences, which may differ from the adopted
            // service playlist's own modes.
            updateIndicators();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is left set here; only serviceBound is cleared, which makes playTrack
            // bind again on its next call.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: stores it and prepares its backing file as soon as it
     * binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)(binder.serviceRef.get());
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is given this activity's own
            // cache file name.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio578677_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops cacheApi.
            cacheApi = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. It stops reposting itself as soon as
     * isPlaying is false, so updatePlaybackUi must post it again when playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int progress = audioService.getPosition();
            // -1 from getPosition means no position is known; the bar still receives -1
            // while the label shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Go again in another second
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share line for one item. With title "T", artist "A" and album "B" the text is "T
     * (A, B)"; with only a year Y it is "T (Y)"; a shareable uri is appended after a space. With
     * no title the uri alone is used, and the result always goes through the listening_to format,
     * even when the text stays empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                StringBuilder sb = new StringBuilder();
                sb.append(title);

                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                shareText = sb.toString();

                if (item.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                shareText = item.uri;
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Storage-permission step of setting a tone, run after write-settings access is confirmed. The
     * menu group doubles as the permission request code so onRequestPermissionsResult can map the
     * answer back; if the permission is already held the tone is set at once and the pending state
     * cleared.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, the request is only made from the dialog's
            // positive button; any other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed; request it from the positive button.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio578677.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // We have what we need already.
            switch (type) {
                case 1: {
                    setRingtoneType(itemIndex, 1);
                    break;
                }
                case 2: {
                    setRingtoneType(itemIndex, 2);
                    break;
                }
                case 3: {
                    setRingtoneType(itemIndex, 4);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, accepting it only if it
     * is younger than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.LOAD",
                null,
                this,
                Audio578677_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578677_playlist.json");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the info task listeners, which may run off the main thread, so all dialog work
     * is posted to the handler. It clears the lookup markers, removes the progress dialog 3, fills
     * the fields read by onPrepareDialog and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo itemInfo) {
        currentInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    trackInfoTitle = item.title;
                    // ShoutcastInfo.empty() is compared by identity, so only that exact sentinel or
                    // null means no stream data.
                    if (itemInfo == null || itemInfo == ShoutcastInfo.empty()) {
                        trackInfoShoutcast = "";
                    } else {
                        // For a stream with a current song the title becomes the item title, a
                        // blank line and the song, separated by the platform line separator.
                        String eol = System.getProperty("line.separator");
                        if (itemInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + itemInfo.getSongTitle();
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero streamStatus picks the online status string; the listener
                        // counts and bitrate go into the other format strings, one per line.
                        sb.append(getString(itemInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, itemInfo.currentListeners, itemInfo.uniqueListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, itemInfo.peakListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, itemInfo.maxListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_bitrate, itemInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are always cleared here, so dialog 2 shown from here
                    // only ever shows title, stream data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    void setPendingInfoNull() {
        currentInfoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Dialog 2 fills every row from the fields in onPrepareDialog, so nothing is left to prepare.
    void prepareTrackInfoDialog() {
    }

    /**
     * SHUFFLE only retints the button and keeps whatever drawable it has; SEQUENTIAL and any other
     * mode reset the shuffle drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, repaints the button,
     * stores the mode name under PLAYLIST_MODE and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references are one shared instance, the local shuffle above already
                // reordered it and hasSameOrder holds, so the list is not shuffled twice; a
                // separate service list, or one with no local list to compare, is shuffled on its
                // own.
                boolean unshuffled = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (unshuffled) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK is the only mode with a distinct drawable; OFF and unknown modes use the inactive
     * tint and ALL_TRACKS the active one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {
                case OFF: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, repaints the button and stores
     * the mode name under REPEAT_MODE, from which getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playback is
     * on and the service is playing this very playlist, so playback of another list shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise true only
     * if a file exists at the path the cache service maps filePath to.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True only for a non-null url that differs from lastErrorHtml; a null url always gives false.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Used when the app cannot write system settings. The positive button opens the system screen
     * for this package with request code 50, and onActivityResult resumes from the remembered type
     * and track; any other button or a cancel forgets them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Remember what the user picked before we asked for the permission:
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. When the service's list
     * does not match the playlist field but is the same list, the current track is carried over:
     * the service's index if it still points at the service's current item, otherwise that item's
     * index in the new list, found by item and then by uri. Returns early without handing over
     * when the lists are different lists.
     */
    private void syncServicePlaylist(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareMerge();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(localPlaylist)) {
                        return;
                    }
                    // Keep the service's current track in the reloaded playlist.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // Example: service index 5 still holds the playing item, so 5 is kept. If the
                    // index is -1 or holds another item, and the playing item sits at position 2
                    // of the new list, position 2 is used; if it is not found the index stays -1
                    // and is not applied.
                    if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = localPlaylist.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = localPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (localPlaylist.isValidIndex(currentTrack)) {
                        localPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when no index carried over, so savePlaybackState
                // records what the service is doing.
                localPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, in which case the new list is
            // simply given to it.
            audioService.setPlaylist(localPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the one toast object is created on first use and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * -1 means take the text color of the toolbar theme; if no theme is set, activeColor keeps its
     * previous value. The inactive color starts equal to the active one and is then derived from
     * the theme, and the shuffle and repeat buttons start with it until updateIndicators repaints
     * them.
     */
    private void applyToolbarColors(int color) {
        // Determine the control color, from the toolbar theme if none was supplied:
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for mode 1, that the device has telephony; the first failure
     * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * mode.
     */
    private void setRingtoneType(int trackIndex, int mode) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The tones are written to external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && mode == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE", mode);
                        startService(ringtoneIntent);
                    }
                }
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Moves the local playlist to the track and asks the service to play it. Nothing happens
     * unless both the adapter item and the service exist. If the service is not yet bound, a bind
     * is started and this returns; onServiceConnected then refreshes the UI.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so the index must be valid in
        // the adapter's list.
        AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem(which) : null;
        if (item != null && audioService != null) {
            // The service shares the playlist model with the activity.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", which);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again, which lets
            // updatePlaybackUi replace the title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only ringtone modes 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, so callers must map menu group 3 to mode 4 first.
     */
    private String getRingtoneTypeName(int mode) {
        int resId;
        switch (mode) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + mode);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with the current shuffle and repeat preferences, publishes it as the
     * manager's current playlist, and asks the manager to expand the track arrays and save the
     * result. The finished list comes back through PLAYLIST_EXPANDED and replaces the playlist
     * field; the refresh progress starts now or once the menu item exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio578677_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio578677/playlist_1018935_245788_578677";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio578677_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578677_track_files);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578677_track_titles);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578677_track_descriptions);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578677_track_types);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578677_playlist.json");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Installs the adapter on the first call and only swaps its playlist afterwards, restores the
     * saved scroll position, then handles autoplay. A requested track is played only when the
     * service is stopped, or paused on a different list, so a pause of this same list is kept.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio578677));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                // Play the requested track only once
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without an explicit track or a pending flag nothing is played, and this
                    // returns before the pending flag is touched.
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file kept apart from getPreferences(), which holds the scroll position and
     * per-screen player state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so when preferences exist the result is never null; the
     * playlist, service and OFF fallbacks only run if no preferences object is returned. A stored
     * string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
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
     * Same scheme as getRepeatMode with SEQUENTIAL as the default; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity's preferences; refreshPlaylistView scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstCompletelyVisibleItemPosition = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * True only when the service exists and holds a list equal to ours; most playback UI and all
     * service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present it gets the refresh_progress action view and nothing stays
     * pending; without it progressPending is set so onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void updateRefreshAction() {
        boolean delayProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            delayProgress = false;
        }
        progressPending = delayProgress;
    }

    /**
     * Also reacquires the seek bar, because onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Counterpart of updateRefreshAction; it always clears the pending flag, even when there is no
     * menu item.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again each time since onStop clears it. When the service plays
     * this list the bar is enabled and, once the service has a track, filled from its duration and
     * position, with the poller started while playing; otherwise every field goes back to the idle
     * state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when nothing, or the no_track text, is shown, so an
                // error or a cleared title set by a broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                String progressString = "0:00";
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    progressString = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(progressString);

                int timeTotal = audioService.getDuration();
                String timeTotalString = "0:00";
                if (timeTotal != -1) {
                    timeTotalString = TimeFormatter.format(timeTotal);
                }
                setTotalTimeText(timeTotalString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek the service; programmatic setProgress calls from the
                    // poller or broadcasts report fromUser false and so do not feed back into a
                    // seek.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // updatePlayPauseButtons adds the same-playlist check, already true on this branch.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Make sure that all fields are in initial state:
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager receives the list through its static setter before the SAVE intent is sent, so
     * the service saves the object current at this moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.action.SAVE",
                null,
                this,
                Audio578677_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578677_playlist.json");
        Audio578677_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing while the time view has not been looked up; otherwise stops the controller and
     * leaves the time visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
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
     * Each entry uses the action as its group id and the track position as its item id;
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The offline cache entries appear under the conditions their handlers in
            // onContextItemSelected test.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (audioItem != null && audioCacheService != null) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
            contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
            if (audioService != null) {
                boolean currentOfService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (currentOfService) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (currentOfService || audioCacheService != null) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }
            if (audioItem != null) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // The cache sync needs both services, so it starts when the second of them connects.
    private void startCacheSync() {
        if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578677_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * access now granted the remembered request continues to the storage-permission step;
     * otherwise it is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Came back from the system settings window. See if we have permission now:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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
     * Handles the control bar. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it plays this list, otherwise they just move the local
     * index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int rid = v.getId();

            if (rid == R.id.play) {
                if (audioService != null) {
                    // The service shares the playlist model with the activity.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play intent asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (rid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (rid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (rid == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (rid == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (rid == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (rid == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id the action, as
     * onCreateItemContextMenu adds them; an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 14:
            case 15: {
                // Play the track:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Downloads a track and plays it when the download finishes. The PLAY intent for
            // AudioService, carrying the track, playlist id, manager prefix, optional title and a
            // pending load intent for the playlist file, is wrapped in a PendingIntent with a
            // fresh IdGenerator code so separate downloads get separate PendingIntents.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent audioIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        audioIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX", Audio578677_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio578677_PlaylistManager.createLoadIntent(this, "Audio578677_playlist.json");
                        audioIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        // Without a PendingIntent there is no way to autoplay, so the download is
                        // not started at all.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", true);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Queues a download without autoplay; downloads are only started for downloadable
            // items that are not live streams.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queues the track:
                            audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 16 and 17 pause or stop only when the service is playing this list and the
            // chosen track is its current one; other tracks are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewinds a track. The current track of this playing list is seeked to 0 as well as
            // reset in the cache; any other track only has its stored cache progress reset, which
            // needs the bound cache service. Rows are redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service if present or else by a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Setting a tone needs write-settings access first, then the storage permission;
            // without the first, the user is sent to the system screen and the flow resumes in
            // onActivityResult.
            case 1: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog 3; onPrepareDialog starts the
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Shares formatNowPlaying text as plain text; a zero-length result falls back to the
            // source label.
            case 4: {
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                            }

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(sharingIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The control stub is inflated before the buttons are looked up, since they live in
     * music_controls. Saved state is restored before the playlist is chosen because the
     * info-dialog flags decide the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578677_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // a new one.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the result is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If this activity was started with an autoplay track, play it once the service is bound:
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, a persisted list is loaded (answered by broadcast), otherwise
        // one is built synchronously from the arrays. When it is already busy, its pending
        // broadcasts will deliver the playlist.
        if (!Audio578677_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio578677_track_types, R.array.Audio578677_track_files);

            if (playlistExpandable) {
                // The playlist is persisted; load it (expanding a new one if none is saved).
                needRefresh = true;
                // 0 instead of 86400000 ms (24 h) is passed when the info dialog was showing or an
                // info lookup was running.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the constant arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio578677/playlist_1018935_245788_578677";
                Playlist.PlaylistExpander arraysExpander = expander.fromResources(this,
                        R.array.Audio578677_track_files,
                        R.array.Audio578677_track_titles,
                        R.array.Audio578677_track_descriptions,
                        R.array.Audio578677_track_types);
                arraysExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                arraysExpander.shuffleMode = getShuffleMode();
                arraysExpander.repeatMode = getRepeatMode();
                arraysExpander.ownerClassName = getClass().getName();
                playlist = arraysExpander.build();

                // A list built from the arrays gets no broadcast, so the view is filled right
                // away.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already busy (e.g. after a rotation); its broadcasts will follow.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the restored values are
                // kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio578677_track_types, R.array.Audio578677_track_files);
            }
            if (Audio578677_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog ids are 2 for track info and 3 for the lookup progress, matching the showDialog and
     * removeDialog calls. The inflated info view is kept in trackInfoView because onPrepareDialog
     * fills it each time dialog 2 is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case 3: {
                ProgressDialog getInfoDlg = new ProgressDialog(this);
                getInfoDlg.setMessage(getString(R.string.getting_track_info));
                getInfoDlg.setIndeterminate(true);
                getInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog only cleans up when a lookup is actually
                        // running.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return getInfoDlg;
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * The refresh item stays only when needRefresh is set, and a refresh progress requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    /**
     * Cancelling the info task prevents its listener from showing dialogs after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle and repeat items use case fall-through: an earlier case sets the mode and later
     * cases keep it because they only assign while it is null. For example repeat_mode_all sets
     * ALL_TRACKS, then falls into the single case, which keeps it and applies it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // No track is playing on this screen
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            case R.id.shuffle_mode_off: {
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                // handled stays false on this path, so the item is also passed to the superclass.
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            case R.id.repeat_mode_all: {
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
            }
            case R.id.repeat_mode_single: {
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }

                if (playlist != null) {
                    // Repeat is applied, and the item consumed, only when a playlist exists.
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text plus a shareable uri of its current item,
            // then the playlist's current item, and finally the source label.
            case R.id.share: {
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Scroll position and player state are written on every pause, so they survive the process
     * being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        resumeFromRetain = false;
    }

    /**
     * Called each time dialog 2 or 3 is shown. For 2 it copies the stored strings into the view
     * and hides empty sections. For 3 it starts the lookup for pendingItem and returns; the chosen
     * task's callback later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String displayedTrackInfoTitle = this.trackInfoTitle;
                    // An empty title shows the track_has_no_title text.
                    if (displayedTrackInfoTitle == null || displayedTrackInfoTitle.length() == 0) {
                        displayedTrackInfoTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(displayedTrackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // an earlier scrollTo could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried with Downloader only when isNewErrorHtml says its
                // uri is new; otherwise the dialog opens with no stream data.
                if (item.source.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;

                        Downloader task = new Downloader(new TrackInfoDownloadCallback(this, item));
                        currentInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackDetailsReceiver listener = new TrackDetailsReceiver(this, item);

                // Assets are opened from the playlist folder. Folder F and uri X give "F/X"; a
                // null or empty folder gives "X".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentInfoTask = task;

                    try {
                        String assetFilename = item.uri;
                        // A restored dialog can run before the playlist is back; its folder is
                        // always its id.
                        String folder = playlist != null ? playlist.folder : "Audio578677/playlist_1018935_245788_578677";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Every other item is read by FileInfoTask from its uri.
                FileInfoTask task = new FileInfoTask(listener);
                currentInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed and an error shown, posted so the
            // removal happens after this prepare call returns.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group, so code 3 maps to ringtone mode 4. The pending request
     * is cleared after every result, granted or not, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For persisted lists only: a status of EXPANDED re-expands, SAVED reloads with a 24 h limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio578677_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The dialog scroll offset is written only while dialog
     * 2 is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the receivers, each guarded so repeated
     * starts never register twice. updatePlaybackUi runs before the bind completes, so it shows
     * the idle state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Attach to the audio service:
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcast receiver:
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

        // Set ringtone receiver:
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager broadcast receiver:
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves a persisted list unless the manager is already saving or expanding, cancels the cache
     * task, unbinds and unregisters everything from onStart, then stops the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio578677_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Detach from the audio service:
        if (serviceBound || serviceBinding) {
            // A bind that has not yet connected is unbound too, so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Clean up the broadcast receivers registered in onStart():
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The onStart() method will look these up again:
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background alone, but the text color is still applied,
     * with -1 meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            musicControlsColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(musicControlsColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Reacts to the playlist manager: a loaded or expanded list replaces the current one, a
     * missing saved list triggers an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or is already playing this one.
                boolean resumeEnabled = true;
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old local list; the new list is handed over only if the service
                // had none or was playing that old list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    resumeEnabled = false;
                }

                // Keep the current repeat and shuffle settings on the reloaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Audio578677_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    // A list loaded from the file is saved straight back, with the modes applied
                    // above.
                    savePlaylist();
                    if (resumeEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // A paused service playing this list blinks the time at once, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handover as a load but without saving here, since the expand request already
            // asked the manager to save; it also ends the refresh progress.
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumeEnabled = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    resumeEnabled = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Audio578677_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (resumeEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts are acted on; PLAYLIST_SAVED needs nothing. A status string
            // that is not a PlaylistStatus name makes valueOf throw.
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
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
     * Mirrors the service's state in the control bar. Every broadcast is ignored unless the
     * service is playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Not playing this playlist, so nothing on this screen changes.
                return;
            }

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
                intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                // The broadcast must carry the STATE extra with a PlaybackState name; a missing or
                // unknown value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing: {
                        // Fill in the track title field if it just became available:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Resets position and buttons; the title is blanked unless it already shows
                    // no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A full refresh picks up the new duration and restarts the one-second poller.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so each row can show the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and label follow the broadcast position; with no extra, 0 is used.
                    int position = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track, so the title line is never left blank
                // by this broadcast alone.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Playback has stopped; clear the title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR broadcasts change the title; TRACK_CHANGED is not acted on here.
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action)
                    && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback state, off the main thread. The activity field must be set before execute, since
     * doInBackground reads it directly; onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio578677 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() serves as a sentinel current item when the service plays
                    // another list, so no item counts as current.
                    AudioItem serviceCurrentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(serviceCurrentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Marked downloaded but caching is off or the file is gone:
                                    // the flag is cleared.
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        // File no longer exists.
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // This status comes from the entry read before the updates above,
                                // so a repair in this pass does not affect the checks below.
                                CacheItem.Status status = cacheItem.status;
                                if (queueEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; continue skips items
                    // that need no change so they do not set changed.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }

                                    // File no longer exists.
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, so it can touch the adapter; a cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)(result);
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
