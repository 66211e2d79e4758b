/*
 * Shows one fixed playlist of audio tracks as a list with a playback bar. Playback goes through a
 * bound playback service, and a bound cache service tracks offline copies of the tracks. A plain
 * playlist is built from resource arrays at once. An expandable one is requested from a playlist
 * manager service that answers by local broadcast; the receivers then swap in the result, hand it
 * to the playback service through syncPlaylist and refresh the list. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the local and the service playlist, while
 * services and receivers are attached in onStart and released in onStop.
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
 * The activity is its own listener for the player buttons and for the row clicks and row context
 * menus that AudioListAdapter reports. Row clicks arrive as adapter positions, and every context
 * menu entry carries its row position as the menu item id.
 */
public class Audio578675 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog (3) starts the info lookup, and the info dialog (2) shows what the lookup produced.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each entry is added with the action as its group and the row
     * position as its item id, so onContextItemSelected reads the action from getGroupId and the
     * row from getItemId.
     */
    private static final int MENU_RINGTONE_ID = 1;
    private static final int MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int MENU_ALARM_SOUND_ID = 3;
    private static final int MENU_SHARE_ID = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_STREAM_AND_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_TITLE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Request code for the system screen that grants permission to change settings;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values serve both as the pendingType sound kinds and as the request codes for
     * the storage permission request, so onRequestPermissionsResult can tell from the code alone
     * which sound to set.
     */
    private static final int REQUEST_WRITE_EXTERNAL_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_ALARM = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved and
     * restored. Several callers compare it with the no_track string to decide whether a real title
     * is showing.
     */
    String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy. It is null until the bind
     * completes, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache service connects and cleared in onStop and on disconnect. onStart binds
     * the cache service again only while this flag is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time. startCacheSync starts one only while this is null, and
     * onStop cancels it and clears the field so the next pair of connections can start a fresh
     * one.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is read in onSaveInstanceState, applied in
     * onPrepareDialog, and reset to 0 whenever a new lookup result opens the dialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or by the lookup
     * callbacks, saved and restored with the instance state, and read row by row in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is non-null only while a lookup is pending, and it is
     * saved in the bundle so a recreated activity can restart the lookup in onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result or a fallback opens the info dialog.
     */
    AsyncWorker infoTask;
    /**
     * Compared with a live stream's uri in isNewHtml. When they are equal, no new stream lookup
     * runs and the info dialog opens with the empty stream info. The value is saved and restored
     * under the bundle key used in onSaveInstanceState.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays need the playlist manager service. It decides whether onStop
     * saves the playlist file and whether onRestart reloads or re-expands the playlist.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set when the system asks to retain an instance across a configuration change, and reset in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu. It is null until onCreateOptionsMenu runs and when the
     * playlist needs no refresh.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner that was requested before the menu existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; it follows playlistExpandable on a fresh
     * start.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog should be showing. onPrepareDialog fills the rows only when
     * it is set, and the dialog's OK and cancel handlers clear it.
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
     * -1 means the label resource has not been looked up yet; onCreate resolves it once, and the
     * share paths use it as a last-resort text.
     */
    int appLabelId = -1;
    /**
     * Sound kind and row waiting for a permission or settings result, with -1 meaning nothing is
     * pending. Every path that ends or abandons the request resets both values to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from the stored preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeated mode toggles replace the visible text instead of
     * queueing a new toast for each tap.
     */
    private Toast toast = null;
    /**
     * Start values only. applyTheme reassigns dimColor on every call, and tintColor whenever it
     * receives a colour or resolves a toolbar theme.
     */
    private int tintColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * serviceBound is true once the playback connection has reported in. bindRequested is true
     * from the moment bindService is called, which keeps onStart from binding twice before the
     * callback arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink step applies to the current time view; it flips after each
     * step.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread whose looper created it,
     * which is the UI thread for an activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Row to play once the playback service and the playlist are both ready, taken from the
     * launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to -1 once used so a
     * later reconnect does not start it again.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through a reference held by the binder. The result can be
            // null, so the steps below check audioService before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a service that is paused on this playlist starts the blink at once,
            // so the paused state is visible without waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // If the service already holds a non-empty playlist with the same identity, the
            // activity adopts the service's instance, which carries its current index and state,
            // and gives it to the adapter. If the service holds nothing or an empty list, it
            // receives the local playlist. A different non-empty playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback started from this screen begins at the start of the track and
                        // does not resume an earlier position.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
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
                // An explicit auto-play row wins over autoPlayFirst. Both are cleared after use so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // select runs before mergeAndDelete, and both run before startCacheSync, so the sync
            // task only sees the cache after these two calls have returned.
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio578675_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service field itself stays set here; onStop is what clears it.
            cacheApi = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each step, so successive runs alternate visible and
                // invisible; stopBlink makes the view visible again when blinking ends.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so a pause or stop ends the loop until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 means the service has no position. The bar receives -1,
                        // which ProgressBar clamps to its minimum, and the label shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The title view lookup is cached, and onStop and playTrack clear the cache. statusText is
     * stored even when the view is missing so it can still be saved with the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible, for example on an empty
     * list), the playlist's player state name and its current index in the activity's private
     * preferences. updateList scrolls back to listIndex; commit writes synchronously.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu at all, so every entry added below refers to a
        // valid position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info needs a resolved item; without one only the generic header is shown.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone also requires telephony; hasPhoneService is false only when the phone
        // type is PHONE_TYPE_NONE.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
        }
        // The offline cache entries appear under the conditions their handlers in
        // onContextItemSelected test.
        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
            menu.add(MENU_STREAM_AND_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (item != null && cacheService != null) {
            menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Both play entries are always present; onContextItemSelected routes both to playTrack.
        menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_stream);
        menu.add(MENU_PLAY_TITLE, position, 0, R.string.audio_context_menu_play);
        // Pause and Stop appear only on the row the service is currently on within this same
        // playlist. Reset also appears when the cache service is bound, because the reset handler
        // can clear stored progress there for any row.
        if (audioService != null) {
            boolean currentOfService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (currentOfService) {
                menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (currentOfService || cacheService != null) {
                menu.add(MENU_RESET, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
        if (item != null) {
            menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    // The cache sync needs both services, so it starts when the second of them connects.
    private void startCacheSync()
    {
        if (audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts, and wraps it with the
     * listening_to format. For example, title "Song", empty album, artist "Ann", year "1999" and
     * shareable uri "u" give "Song (Ann, 1999) u". An empty title uses the uri alone, and a null
     * item formats an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null) {
            String trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and commas separate only the parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // The uri is appended only for items that report a shareable uri.
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
                description = trackText;
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The format is applied in every case, including the empty description left by a null
        // item.
        description = getString(R.string.listening_to, description);
        return description;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (id)
        {
            // The shuffle cases leave handled false, so after the mode is applied the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // The repeat cases apply and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so updateList can restore it when the
                // expanded playlist arrives.
                savePosition();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                // The share text tries, in order, the service's now-playing text plus the current
                // item's shareable uri, then a description of the playlist's current item, then
                // the app label.
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackText = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text, so it is never shared as a
                    // title.
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackText);
                    }
                    else {
                        trackText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeItem(playlist.getCurrentItem());
                }
                // The app's label is the last resort when neither the service nor the playlist
                // yields any text.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop action is delivered through startService to the playback service's
                    // own class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
            {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        // Anything not handled above goes to the base class, which decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim colour and SHUFFLE tints the current icon.
     * Other values reset the icon and dim it. The mode comes from the persisted preference, not
     * from the playlist.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS
     * uses the plain icon; both active modes end tinted by the colour filter applied after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators are drawn from the persisted modes, so they stay correct before any playlist
     * or service is available.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The mode is stored under PLAYLIST_MODE in the shared preferences file, where
        // loadShuffleMode reads it back for the indicator, the options menu and newly built
        // playlists.
        Playlist.ShuffleMode newMode = mode;
        if (playlist != null) {
            // Both the local playlist and the service's playlist get the new mode. The service
            // copy is shuffled separately only when its order is not already this list's, so the
            // same items are not reshuffled twice.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Only a non-empty text shows a toast: the indicator button passes one, and the options
        // menu passes null.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service, to the local playlist and to the indicator, and
     * persists it under REPEAT_MODE so loadRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        Playlist.RepeatMode newMode = mode;
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A null or empty text shows nothing. The single toast is created lazily with empty text and
     * then reused.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Shows an OK/Cancel alert in which both buttons report to the same listener, which tells them
     * apart by the which argument. Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns the fixed event name "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist. A descriptor carrying the id, source,
     * persisted modes and owner class is handed over through the manager's static
     * setLoadedPlaylist before the service starts with the EXPAND action and the four resource
     * array ids. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio578675_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio578675.this);
        // The same id is used for the directly built playlist in onCreate and as the fallback
        // asset folder in onPrepareDialog.
        builder.id = "Audio578675" + "/" + "playlist_1018935_245788_578675";
        Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        builder.source = source;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = getClass().getName();
        Audio578675_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578675_track_files);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578675_track_titles);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578675_track_descriptions);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578675_track_types);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578675_playlist.json");
        // The manager is also asked to write the expanded playlist to the named file, which
        // loadPlaylist reads later.
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the spinner now or marks it pending until the menu exists; the EXPANDED and
        // ERROR_EXPANDING broadcasts hide it.
        showRefresh();
    }

    /**
     * Gives the current playlist to the list, creating the adapter on first use, and scrolls back
     * to the row saved by savePosition. It then handles a pending auto-play request if the service
     * is bound.
     */
    private void updateList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,this, this, playlist,
                    R.layout.audio_list_row_audio578675));
        }
        else {
            AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean hadPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or when it is paused on a
                // different playlist. This avoids restarting a track the user paused in this same
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !hadPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is consumed even when the service state keeps it from playing,
                // so it is attempted only once.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean hadPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hadPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Modes live in this named preferences file, not in the activity's own preferences, so any
     * activity that opens the same name reads and writes the same values.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name, or OFF when nothing is stored, goes through valueOf. valueOf throws on an
     * unknown name and does not return null, so the fallback chain below runs only when prefs is
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like loadRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds that a saved playlist file may have and
     * still be accepted. 0 forces the manager to treat any saved copy as too old.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Sends the LOAD action with the file name and maximum age. The manager answers with
        // PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expand.
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.action.LOAD",
                null,
                this,
                Audio578675_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578675_playlist.json");
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Defaults to true when there is no TelephonyManager, and is false only when the device
     * reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            hasPhoneService = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Installs a freshly loaded playlist in the playback service while keeping its place. If the
     * service's playlist matches the local one, only the player state is copied. Otherwise the new
     * list must have the same identity as the service's, or nothing changes, and the service's
     * current track is located in it. The new list then receives the player state and goes to the
     * service. With no service playlist, the new list is handed over directly.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item and then by uri. For example, a track that moved from row 3 to row 5
                    // gets index 5 through indexOf.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            // The activity's playlist is not changed here; callers assign it before calling.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startBlink()
    {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlink()
    {
        // Stopping also makes the time view visible again, since the blink may have left it
        // hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when onStop has cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the player bar from the service. When the service is on this playlist it enables
     * seeking, shows title, position and duration, and starts progressUpdater while playing.
     * Otherwise it resets the bar to a disabled, empty state and redraws the rows. The seek bar is
     * looked up on every call because onStop clears it.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is set before the progress so the new position is not clamped to an
                // older, shorter duration.
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title is cached or the
                // placeholder is showing, so an error message set by the receiver is kept.
                // playTrack clears titleView to force a refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String posStr = null;
                if (position != -1) {
                    seekBar.setProgress(position);
                    posStr = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    posStr = "0:00";
                }
                setCurrentTime(posStr);
                int duration = audioService.getDuration();
                String durStr = "0:00";
                // A duration of -1, meaning unknown, shows "0:00".
                if (duration != -1) {
                    durStr = TimeFormatter.format(duration);
                }
                setTotalTime(durStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Dragging seeks only when the service is still on this playlist, but the time label
            // follows the thumb in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String posStr = TimeFormatter.format(progress);
                        setCurrentTime(posStr);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The row redraw lets the adapter drop its now-playing highlight once this playlist is
            // no longer in the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this playlist,
     * play otherwise. Both buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean isCurrent = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's playlist has the same identity as the local one, whether it is
     * playing, paused or stopped; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isSame = false;
        if (audioService != null && playlist != null) {
            isSame = playlist.isSameAs(audioService.getPlaylist());
        }
        return isSame;
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist and starts the SAVE
     * action for the named file; the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.action.SAVE",
                null,
                this,
                Audio578675_PlaylistManager.class);
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", "Audio578675_playlist.json");
        Audio578675_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only for a non-null uri that differs from lastHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri)
    {
        boolean isNew = false;
        if (uri != null) {
            isNew = !uri.equals(lastHtml);
        }
        return isNew;
    }

    /**
     * Maps a cache-relative path to a file through the cache service and checks that it exists. It
     * is false for a null or empty path and when the cache service is not bound; CacheSyncTask
     * calls it from its background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playing a row. The local index is set first so the service receives the playlist with
     * the right current item. Playback starts only when the adapter has an item at that row and
     * the service is bound at least once; the PLAY intent carries the row as TRACK_INDEX.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls take the service's now-playing
            // text instead of the previous track's title.
            titleView = null;
            // Without a live connection the same play intent is used to bind; the connection
            // callback then refreshes the controls, so this path returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Before API level 23 there is no separate permission to change settings, so the result is
     * always true there.
     */
    private boolean canWriteSettings()
    {
        boolean settingsEnabled = true;
        if (Build.VERSION.SDK_INT >= 23) {
            settingsEnabled = Settings.System.canWrite(this);
        }
        return settingsEnabled;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts, and throws on any
     * other type.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * First permission step for setting a sound. The request is remembered in pendingType and
     * pendingIndex, and OK opens the system write-settings screen for this package. Cancel or
     * dismissal clears the pending request; after OK, onActivityResult continues the flow.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // The result code is not used; the permission is checked again directly. If
                // granted and a request is pending, the flow continues with the storage permission
                // in setAsSound. If not, the request is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAsSound(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step. It needs external storage write access: without it, it shows the
     * rationale or asks directly, using the sound kind as the request code. With it, it maps the
     * kind to a RingtoneManager type and calls setRingtone. The pending values are stored first
     * because onRequestPermissionsResult reads pendingIndex.
     */
    private void setAsSound(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio578675.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Kinds other than the three known ones do nothing, but the pending values are still
            // cleared.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and telephony exists when a ringtone is requested. Each failed
     * check shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (track != null) {
                    if (!track.source.isLiveStream()) {
                        // Notification and alarm sounds do not need telephony; only the ringtone
                        // type does.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the screen in this order: player bar, button listeners, list, restored dialog and
     * title state, auto-play request, then the playlist. The playlist step either waits on a
     * manager already busy, asks the manager to load, or builds the list from resources. Volume
     * stream, ad banner, rotation and theme follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578675_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking a new one.
            musicStub.setInflatedId(-1);
            View view = musicStub.inflate();
            if (view == null) {
                musicStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // The restored flag and the restored pending item are combined below, so either one
            // forces the playlist to be reloaded instead of accepting a saved copy.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The row to auto-play survives only until the first time it is used.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent. The flags are recomputed only on a fresh start, and the spinner
        // is shown if an expand is running.
        if (Audio578675_PlaylistManager.isLoadingOrExpanding(this) == true) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio578675_track_types, R.array.Audio578675_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio578675_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        else {
            // isExpandable decides the path. Expandable lists go through the manager service
            // asynchronously, and plain resource lists are built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio578675_track_types, R.array.Audio578675_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start accepts a playlist up to one day old; a restored dialog forces a reload.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously with the persisted modes, and
                // updateList shows them immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio578675.this);
                builder.id = "Audio578675" + "/" + "playlist_1018935_245788_578675";
                builder = builder.fromResources(this, R.array.Audio578675_track_files,
                        R.array.Audio578675_track_titles,
                        R.array.Audio578675_track_descriptions,
                        R.array.Audio578675_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyTheme to take the tint from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The request codes are the sound kinds stored by setAsSound, and a granted result sets that
     * sound for pendingIndex. A denied or empty result does nothing, and the pending values are
     * cleared on every path, including the default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_RINGTONE: {
                if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_NOTIFICATION: {
                if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_ALARM: {
                if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * With -1, the tint is the toolbar theme's text colour, kept unchanged if no toolbar theme
     * resolves. Any other value is used as the tint. The dim colour is the theme's secondary text
     * colour derived from the tint, or the tint itself without a theme. Player controls and times
     * get the tint, and the two mode indicators the dim colour.
     */
    private void applyTheme(int color)
    {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        }
        else {
            tintColor = color;
        }
        // The dim colour starts equal to the tint so it still has a value when no toolbar theme
        // resolves below.
        dimColor = tintColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), tintColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    /**
     * With the menu item available, the progress layout replaces its icon at once. Otherwise
     * progressPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefresh()
    {
        boolean showPending = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showPending = false;
        }
        progressPending = showPending;
    }

    /**
     * Also clears any pending request, so a menu built later shows the normal refresh icon.
     */
    private void hideRefresh()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor)
    {
        // -1 leaves the player bar background unchanged, and the text colour goes to applyTheme,
        // where -1 also means resolve from the theme.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578675_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when disabled.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for playlists that need refreshing. A spinner requested
        // before the menu existed is applied now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked submenu entries are chosen from the persisted modes each time the menu
        // opens, so they follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and starts the playlist's current row,
            // or row 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist it moves the track itself. Otherwise only the
            // local current index moves and the rows redraw, without starting playback; with no
            // playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast naming the new mode.
            switch (loadRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Items without a row position are left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_RINGTONE_ID:
                if (ringtoneEnabled) {
                    // On API level 23 and later, changing sound settings needs the write-settings
                    // permission first, then the storage permission. Without the first,
                    // requestWriteSettings asks for it and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_EXTERNAL_RINGTONE, id);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_RINGTONE, id);
                    }
                    return true;
                }
                break;

            case MENU_NOTIFICATION_SOUND_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_EXTERNAL_NOTIFICATION, id);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_NOTIFICATION, id);
                    }
                    return true;
                }
                break;

            case MENU_ALARM_SOUND_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_EXTERNAL_ALARM, id);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_ALARM, id);
                    }
                    return true;
                }
                break;

            case MENU_SHARE_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // getItem() is called with the raw position and no isValidIndex check. A
                        // null result is reported with a toast.
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String shareText = describeItem(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case MENU_TRACK_INFO: {
                // The item is stored and the progress dialog is shown; onPrepareDialog then starts
                // the lookup for it.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // The live stream check is repeated in onPrepareDialog, where it picks the
                        // kind of lookup.
                        track.source.isLiveStream();
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default: {
                switch (item.getGroupId()) {
                    case MENU_STREAM_AND_DOWNLOAD: {
                        if (playlist == null) {
                            return true;
                        }
                        AudioItem track = playlist.getItem(id);
                        // This checks the same conditions that decided whether the entry was
                        // added, since the playlist may have changed since the menu was built.
                        if (track == null || !track.isCacheable() || track.source.isLiveStream()) {
                            return true;
                        }
                        // Separate ids from IdGenerator give the two PendingIntents different
                        // request codes, so the system does not treat them as one and replace one
                        // with the other.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        // Plays the track once the download has completed.
                        Intent playIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578675_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE", title);
                        }
                        // A second PendingIntent, wrapping the manager's load intent for the
                        // playlist file, travels inside the play intent.
                        Intent playlistIntent = Audio578675_PlaylistManager.createLoadIntent(this, "Audio578675_playlist.json");
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service receives the download directly. Otherwise the
                            // DOWNLOAD action starts the cache service with the same autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", track.uri);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", true);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // Leaving the switch records the analytics event and returns true.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Downloads without autoplay, through the bound cache service or the DOWNLOAD
                    // action with AUTOPLAY false. Items that are not cacheable or are live streams
                    // are ignored but still reported as handled.
                    case MENU_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(track.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", track.uri);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }

                    case MENU_CANCEL_DOWNLOAD: {
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        return true;
                    }

                    // Both play entries start the row through playTrack, then fall to the
                    // analytics lines below.
                    case MENU_PLAY:
                    case MENU_PLAY_TITLE:
                        playTrack(id);
                        break;

                    case MENU_PAUSE:
                        // Pause and Stop act only when the row is the service's current item
                        // within this same playlist, and are reported as handled either way.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        return true;

                    case MENU_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        return true;

                    // For the row the service is currently on, the service seeks to 0 and the
                    // stored progress is cleared when the cache is bound. For any other row only
                    // the stored progress can be cleared, which needs the cache service. The rows
                    // redraw when something changed.
                    case MENU_RESET: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(id), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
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
                    }

                    // Deletes the offline copy through the bound cache service or, if it is not
                    // bound, through the DELETE action.
                    case MENU_DELETE: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(track.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", track.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    /**
     * Fills the dialog fields. Usable stream info appends the song title after two line separators
     * ("Radio" and "Tune" give "Radio", a blank line, then "Tune") and builds the status, listener
     * and bitrate lines. Without it only the item's title is kept. Artist, album and year are
     * cleared, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // The empty info is recognised by reference, so only the instance returned by empty()
        // counts as empty here.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // streamStatus is a numeric flag where any non-zero value means online.
            String onlineText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = onlineText + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The dialog changes are posted to the handler, so they run on the UI thread whatever thread
     * delivers the result. showingTrackInfo is set before showDialog because onPrepareDialog fills
     * the rows only when that flag is true.
     */
    void showTrackInfoAndOpen(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a pending lookup without opening the dialog.
     */
    void setPendingInfoNull()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the scroll offset so the next info dialog opens at its top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // Dialog 2 fills every row from the fields in onPrepareDialog, so nothing is left to prepare.
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Managed dialogs are created once per id and reused. The progress dialog's cancel stops the
     * lookup; the info dialog inflates its layout into trackInfoView for onPrepareDialog to fill.
     * Both of its dismiss paths clear showingTrackInfo, so a later state save does not reopen it.
     * Unknown ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running lookup. Its listener is then not called,
                        // so trackInfoItem and infoTask are cleared here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            }
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including when a recreated activity restores a managed dialog, so
     * the lookup starts here and is restarted for an item restored from the bundle. Live streams
     * use a stream info download, assets and files use their own info tasks, and a missing item
     * posts an error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.source.isLiveStream()) {
                        // A live stream whose uri equals lastHtml skips the download and opens the
                        // dialog at once with the empty stream info.
                        if (isNewHtml(track.uri)) {
                            trackInfoItem = track;
                            Downloader shoutcastTask = new Downloader(new Audio578675_StreamInfoCallback(this, track));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfoAndOpen(track, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = track;
                        // One callback serves both the asset task and the file task; each one
                        // reports the tags it reads to this listener.
                        TrackInfoListener listener = new Audio578675_TrackInfoCallback(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filePath = track.uri;
                                // Asset paths are relative to the playlist folder when it is set.
                                // For example, folder "music" with uri "a.mp3" gives
                                // "music/a.mp3".
                                // A restored dialog can run before the playlist is back; its folder is
                                // always its id.
                                String dirName = playlist != null ? playlist.folder : "Audio578675/playlist_1018935_245788_578675";
                                if (dirName != null && !"".equals(dirName)) {
                                    filePath = dirName + "/" + filePath;
                                }
                                // openFd throws an IOException when the asset path cannot be
                                // opened, and the catch below handles that.
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the lookup is abandoned and the
                                // info dialog opens with the item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio578675_TrackInfoFallbackRunnable(this, track));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio578675_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO: {
                // Five optional rows (artist, album, year, stream info, description) each show
                // their heading, separator and text when the text is non-empty and are hidden
                // otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        heading = trackInfoView.findViewById(R.id.artist_line);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (data != null) {
                            data.setText(trackInfoArtist);
                            data.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.artist_line);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (data != null) {
                            data.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_line);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (data != null) {
                            data.setText(trackInfoAlbum);
                            data.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_line);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (data != null) {
                            data.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_line);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (data != null) {
                            data.setText(trackInfoYear);
                            data.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_line);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (data != null) {
                            data.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (data != null) {
                            data.setText(trackInfoShoutcast);
                            data.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (data != null) {
                            data.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_line);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (data != null) {
                            data.setText(trackInfoDescription);
                            data.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; only this branch restores the
                                // saved offset.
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
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_line);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        TextView data = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (data != null) {
                            data.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running lookup is cancelled and the pending item cleared. Only the service field is
     * dropped here, since the binding is released in onStop, which runs before onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and the player state are saved each time the activity leaves the
        // foreground, so updateList can scroll back to them.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
        // expand, SAVED loads the file if it is no older than a day, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio578675_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys mirror the ones read in onCreate. The item is saved only while a lookup is
        // pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog shows. Otherwise no offset is
        // saved and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still on its way;
        // binding with BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start while cacheBound is false; onStop
        // releases it.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only if it is not already
        // registered. The three are unregistered and nulled in onStop, so every start registers
        // them again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before any connection arrives, so the bar first shows the disabled state and is
        // redrawn by the connection callback.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio578675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, matching the bindService calls made in
        // onStart and playTrack.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped and looked up again after restart, and the refresh spinner
        // is reset.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Reacts to the playlist manager. LOADED installs the loaded playlist, saves it and redraws
     * the controls. NOT_LOADED starts an expand. EXPANDED installs the playlist and hides the
     * spinner. ERROR reads a status extra, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made against the old local playlist before it is replaced. It is
                // false without a service or when the service holds a different playlist, which
                // also keeps the later setPlaylist call away from a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // The persisted modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio578675_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    // The loaded playlist is written back to its file through the manager.
                    savePlaylistFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio578675_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
                return;
            }
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws when the status is not a known PlaylistStatus name.
                String status = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            return;
                        default:
                            return;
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
     * Mirrors the playback service's broadcasts into the player bar. Broadcasts are ignored while
     * the service is on a different playlist. State changes switch the buttons, blink and title
     * and then redraw the rows; position changes move the bar; text changes update the title;
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
                intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's title, a pause button and a zeroed position
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // After a stop a real title is blanked, but the no_track placeholder is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole bar through updateControls, which also
                        // restarts the progress polling.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. Text that arrives after
                // a stop is blanked while a real title is showing, so the title stays empty after
                // a stop.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action)
                    && "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title when one is given.
                String message = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Without a
     * playback service it only fixes downloaded flags against the files on disk. With one it also
     * restarts queued downloads, marks stale playing rows stopped and records the current track's
     * play state. The activity field must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio578675 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean didAnything = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the current-track comparison uses
                    // the empty item and the isCurrent checks below stop it from marking any row.
                    AudioItem trackItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean sameTrack = item.isSameAs(trackItem);
                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A downloaded flag whose file is gone, or set while caching is
                            // disabled, is cleared. A DOWNLOADED status without the flag either
                            // gets the flag, if the file exists and caching is enabled, or drops
                            // to NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.cacheService.setItemDownloaded(key, false);
                                    didAnything = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setItemDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                                didAnything = true;
                            }
                            CacheItem.Status cacheItemStatus = cacheItem.status;
                            // With queueing enabled, queued items that are cacheable and not live
                            // streams are passed to downloadItem again.
                            if (queueEnabled && cacheItemStatus == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            }
                            else if ((cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                                    && (!isCurrent || !sameTrack)) {
                                activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                didAnything = true;
                            }
                        }
                        // The current row records STREAMING or PLAYING while the service plays,
                        // PAUSED while it is paused, and is left unchanged in any other state.
                        if (isCurrent && sameTrack) {
                            CacheItem.Status itemStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    itemStatus = CacheItem.Status.STREAMING;
                                }
                                else {
                                    itemStatus = CacheItem.Status.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                itemStatus = CacheItem.Status.PAUSED;
                            }
                            activity.cacheService.setItemStatus(key, itemStatus);
                            didAnything = true;
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags are checked, by the
                    // same rules as the first loop.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(key, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setItemDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                            }
                            didAnything = true;
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(didAnything);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The rows redraw only when the task was not cancelled and changed a record;
            // onPostExecute runs on the UI thread.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
