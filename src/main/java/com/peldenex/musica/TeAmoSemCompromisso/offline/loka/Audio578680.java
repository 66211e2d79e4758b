/*
 * Shows a playlist of audio tracks with a control bar and turns every playback command into an
 * intent for a bound AudioService. AudioCacheService handles downloads, and a playlist manager
 * service loads, expands and saves the list. onCreate builds the views and either builds the
 * playlist from resource arrays or asks the manager to load a saved copy. onStart binds the audio
 * and cache services and registers three local broadcast receivers, and onStop undoes both. The
 * activity's playlist and the service's playlist are compared with isSameAs, so controls and
 * broadcasts act on the service only when both refer to the same list. Shuffle and repeat choices
 * are persisted in shared preferences and pushed to both playlists, while track info, ringtone
 * setting and sharing hang off each row's context menu.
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
 * Receives clicks from the control bar through View.OnClickListener, and row taps and long presses
 * through the AudioListAdapter listener interfaces; refreshList passes this activity to the adapter
 * for those roles.
 */
public class Audio578680 extends AndromoActivity implements View.OnClickListener,
        com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioListAdapter.ClickListener,
        com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioListAdapter.ContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A value read under a
     * different key than it was written with comes back as the Bundle default (null, false or 0),
     * so each pair must keep using the same constant.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog flow. DIALOG_GET_TRACK_INFO is an
     * indeterminate spinner whose onPrepareDialog starts the metadata fetch; the fetch result then
     * opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Group ids matched in onContextItemSelected. The menu built in onCreateItemContextMenu adds
     * them beside groups 1, 2, 3, 4 and 6, which onContextItemSelected matches in other branches.
     */
    private static final int MENU_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_STREAM = 14;

    private static boolean featureEnabled = true;

    /**
     * Text for the track info dialog. It is set before showDialog(DIALOG_TRACK_INFO), read by
     * onPrepareDialog and written to the bundle so the dialog can be refilled after recreation; a
     * null or empty value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Root of the inflated track info layout, created in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads the scroll offset of its ScrollView; it stays null until the
     * dialog is first created.
     */
    private View trackInfoView;

    private int toolbarColor;
    /**
     * -1 marks the label as unresolved; onCreate replaces it with ColorUtils.getAppLabelId, and
     * the value is then passed to ColorUtils.getLabel when building the fallback share text.
     */
    int appLabelId = -1;

    /**
     * Vertical scroll offset of the track info ScrollView. It is captured while saving, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo and
     * updateTrackInfoViews so new info starts at the top.
     */
    int infoScrollY;

    /**
     * One-shot auto-play requests. autoPlayTrack (-1 for none) comes from the launching intent's
     * "AutoPlayTrack" extra, and both are consumed either in onServiceConnected or in refreshList,
     * whichever runs first with a playlist and a service.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Set only by the service connections; audioService is also cleared in onDestroy, so every use
     * is guarded against null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * True when the track list comes from the playlist manager (expand, load, save as
     * "Audio578680_playlist.json") rather than being built directly from resources; onRestart and
     * onStop act only for such lists.
     */
    private boolean expandable;

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered and nulled in onStop. A
     * null field means "not registered", which stops onStart from registering a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * needsRefresh decides whether the refresh menu item is kept. Both it and progressWhenReady
     * are saved across recreation, so a spinner requested before the menu existed starts once
     * onCreateOptionsMenu runs.
     */
    private boolean needsRefresh;
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * Mirrors the text last given to setTrackTitle. The mirror lets the title survive recreation
     * and lets the code tell the "no track" placeholder apart from a real title.
     */
    private String statusText;
    /**
     * Looked up lazily by the setters below and cached; onStop nulls trackTitleView and seekBar so
     * a restarted activity looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    
    /**
     * pendingItem is the row whose track info is being fetched. It is non-null while the spinner
     * dialog is up, and it is saved in the bundle so the fetch starts again after recreation.
     * lastHtml is volatile, so a value written on any thread is visible to the main thread when
     * isNewHtml compares against it.
     */
    AudioItem pendingItem;
    volatile String lastHtml;
    /**
     * The list the adapter shows. It may be replaced by the service's instance
     * (onServiceConnected) or by the manager's (PlaylistManagerReceiver), so code must not hold on
     * to an old reference.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Sound type and row remembered across the permission and system-settings round trips, with -1
     * meaning nothing pending. Every path sets or resets the two fields together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Defaults used until applyThemeColors resolves colors from the toolbar theme. Indicators that
     * are "off" use iconColor, and everything else uses textColor.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Switches for the context menu entries and for pinning the share action to the toolbar; each
     * entry is offered only while its switch is true.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Created on the main thread together with the activity, so posted runnables run on the UI
     * thread after the current callback, such as onPrepareDialog, has returned.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcast;
    protected RecyclerView recyclerView;

    private int rotation = -1;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind again
     * before onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The running track info fetch. It is cancelled with interruption when the spinner dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it once a result arrives.
     */
    AsyncWorker infoTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Bridges the bound AudioService into the activity. On connect it reconciles the two
     * playlists, replays any pending auto-play request and refreshes the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef, and the result is null-checked
            // below before any playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist work so the controls reflect the service even when this
            // activity has no playlist yet.
            updateControls();

            // A paused service that is playing this list makes the elapsed-time label blink, the
            // same as a Paused broadcast does.
            if (audioService != null && isServicePlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null) blinkController.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already holds this list, so the activity adopts the service's
                    // instance. The current index and state the service tracks then become what
                    // the list shows, and the adapter must switch to the same instance.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Resetting startPosition and turning off auto-resume on every hand-over
                        // keeps the service from restarting a track mid-way on its own.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // The activity playlist was replaced with the
                        // service playlist, so the adapter has to use it too.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // service doesn't have a playlist, so send it one
                    audioService.setPlaylist(playlist);
                    // The list was just handed over, so it gets the same start-from-zero,
                    // no-auto-resume setup as the branch above.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                
                // Pending auto-play fires here at most once: a specific track wins over "play the
                // first", and both flags are cleared so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0)
                {
                    Audio578680.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    Audio578680.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }
            
            // The indicators are set again from the persisted preferences now that the service
            // exists, because getShufflePref and getRepeatPref fall back to the service when no
            // preference is stored.
            updateShuffleIndicator(getShufflePref());
            updateRepeatIndicator(getRepeatPref());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // checks elsewhere test the reference, not this flag.
            serviceBound = false;
        }

    };

    /**
     * When the cache service connects, the connection stores a reference, points the service at
     * its shared data file and starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // The shared "audio_cache.dat" file is selected first so that merging
            // "Audio578680_cache.dat" afterwards lands in it.
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio578680_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. Paused states start
     * the controller, and stopBlink stops it and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It stops rescheduling itself once isPlaying
     * is false or the service or seek bar is gone, and updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getPosition();

            // -1 means the service has no position yet; the label then shows "0:00" instead of
            // formatting -1.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                // postDelayed on the seek bar runs the next tick on the UI thread. Because onStop
                // nulls seekBar, a tick after that returns early and the loop ends.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Routes control-bar clicks by view id; every service command is sent as an intent through
     * startService using the action names the bound service reports.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int id = view.getId();

        // Play first hands the activity's list to the service, then asks it to play the list's
        // current index (0 without a playlist). The service therefore starts at the highlighted
        // row even if it was playing another list.
        if (id == R.id.play)
        {
            if (audioService == null) return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio578680.this,
                    audioService.getClass());
            startIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            startIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);

            startService(startIntent);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go straight to the service and do nothing while it is unbound.
            if (audioService == null) return;

            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null,
                    Audio578680.this,
                    audioService.getClass());

            startService(pauseIntent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null) return;

            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null,
                    Audio578680.this,
                    audioService.getClass());

            startService(stopIntent);
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, "previous" goes to the service. Otherwise only the
            // activity's list cursor moves and the rows are redrawn to show the new highlight,
            // without starting playback; isServicePlaylist already guarantees audioService is
            // non-null.
            if (isServicePlaylist())
            {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        Audio578680.this,
                        audioService.getClass());

                startService(previousIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio578680.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Same split as "previous": the service advances when it owns this list, otherwise
            // only the local cursor moves, marked as a manual advance.
            if (isServicePlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        Audio578680.this,
                        audioService.getClass());

                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio578680.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as "on", so a click from SHUFFLE returns to
            // SEQUENTIAL and vice versa, with a toast naming the new state.
            if (getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click, each
            // with its own toast.
            Playlist.RepeatMode mode = getRepeatPref();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group id
     * is the action, which onContextItemSelected decodes. Nothing is added for an invalid position
     * or a missing playlist, and the ringtone entry needs a telephony radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry (group 6) is added only when the row has an item; the
                // header falls back to a generic title otherwise.
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (contextRingtone && hasTelephony())
            {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (contextNotification)
            {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarm)
            {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (contextShare)
            {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // The offline cache entries appear under the conditions their handlers in
            // onContextItemSelected test.
            if (item != null && item.isCacheable() && !item.source.isLiveStream())
            {
                contextMenu.add(MENU_PLAY, position, 0,
                        R.string.audio_context_menu_download_and_play);
                contextMenu.add(MENU_DOWNLOAD, position, 0,
                        R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null)
            {
                contextMenu.add(MENU_CANCEL, position, 0,
                        R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(MENU_STREAM, position, 0,
                    R.string.audio_context_menu_stream);
            contextMenu.add(15, position, 0,
                    R.string.audio_context_menu_play);
            if (audioService != null)
            {
                boolean currentOfService = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (currentOfService)
                {
                    contextMenu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                }
                if (currentOfService || cacheService != null)
                {
                    contextMenu.add(18, position, 0,
                            R.string.audio_context_menu_reset_position);
                }
            }
            if (item != null)
            {
                contextMenu.add(19, position, 0,
                        R.string.audio_context_menu_delete_download);
            }
        } // if it's a valid playlist item
    }

    // The cache sync needs both services, so it starts when the second of them connects.
    private void startCacheSync()
    {
        if (audioService != null && cacheService != null && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio578680_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. When the
     * grant is now present and a request is pending, setAsSound resumes it; without the grant the
     * pending pair is dropped. The call to super always follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        setAsSound(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Negative positions are ignored; otherwise the tapped row is played at once through
     * playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and the group id the action; an id of -1 is not a row
     * item and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId())
        {
            // Download-then-play for a cacheable, non-live item. A PendingIntent that plays this
            // row in AudioService is built and handed to the cache side to fire when the download
            // completes. Each PendingIntent gets a fresh IdGenerator request code, because
            // PendingIntents that differ only in extras would otherwise be matched and reused.
            case MENU_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578680_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TITLE",
                                    title);
                        }
                        // The play intent also carries the playlist id, the manager prefix and a
                        // PendingIntent that starts a load of "Audio578680_playlist.json".
                        Intent loadIntent = Audio578680_PlaylistManager.createLoadIntent(this,
                                "Audio578680_playlist.json");
                        playIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                .show();
                            return true;
                        }
                        
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the same PendingIntent starts the cache
                        // service, so both paths download and then play.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPending);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY_INTENT",
                                    playPending);
                            startService(downloadIntent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Streams the row directly through playTrack, with no caching step.
            case MENU_STREAM:
            case 15:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                
                return true;
            }
            // Pause acts only when the row is the track currently loaded in the service from this
            // same list; any other row is ignored, but the click is still consumed.
            case 16:
            {
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    
                    startService(pauseIntent);
                    return true;
                }
                return true;
            }
            // Stop has the same guard as pause: it acts only on the row currently loaded in the
            // service from this list.
            case 17:
            {
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    
                    startService(stopIntent);
                    return true;
                }
                return true;
            }
            // Rewind to the start. For the loaded row the service seeks to 0 and the cached
            // progress is reset. For any other row only the stored progress in the cache service
            // is reset. Rows are redrawn only when one of those happened.
            case 18:
            {
                if (audioService != null
                        && playlist != null)
                {
                    boolean rewound = false;
                    
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Download without auto-play. A bound cache service queues it directly, otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts the service; live streams and
            // non-cacheable items are skipped.
            case MENU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        
                        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Cancel works only through a bound cache service; there is no intent fallback here.
            case MENU_CANCEL:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        
                        Intent intent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Groups 1, 2 and 3 set the row as ringtone, notification or alarm sound. From API 23
            // writing system settings needs a separate user grant, so without it
            // requestWriteSettings parks the request and onActivityResult resumes it.
            case 1:
            {
                if (contextRingtone)
                {
                    if (canWriteSettings())
                    {
                        setAsSound(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            }
            case 2:
            {
                if (contextNotification)
                {
                    if (canWriteSettings())
                    {
                        setAsSound(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            }
            case 3:
            {
                if (contextAlarm)
                {
                    if (canWriteSettings())
                    {
                        setAsSound(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            }
            // Shares a plain-text description of the row built by describeItem, falling back to a
            // ColorUtils-based line when that is empty; with no playlist or no item a toast appears
            // instead.
            case 4:
            {
                if (contextShare)
                {
                    Intent intent = null;
                    String desc;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            desc = describeItem(audioItem);
                            if (desc.length() == 0)
                            {
                                desc = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, appLabelId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            // Remembers the row and opens the spinner dialog; the actual fetch starts in
            // onPrepareDialog for DIALOG_GET_TRACK_INFO, which reads pendingItem.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578680_activity_title);
        
        // Inflates the control bar into the stub. An inflated id of View.NO_ID lets the inflated
        // layout keep its own root id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The control buttons are optional in the layout; each is wired only if found, and play
        // and pause are cached for updatePlayPause.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because savePosition and refreshList use it to
        // save and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (appLabelId == -1)
        {
            appLabelId = ColorUtils.getAppLabelId(this);
        }
        
        // Restores the track info, title text and menu flags after recreation. A saved pendingItem
        // means a fetch was in progress, which gettingTrackInfo records so the playlist load below
        // is not given the one-day limit.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);

            lastHtml = savedInstanceState.getString(SAVED_STATE_LAST_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            
            trackTitle = savedInstanceState.getString(Audio578680.SAVED_STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(Audio578680.SAVED_STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(Audio578680.SAVED_STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(Audio578680.SAVED_STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(Audio578680.SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(Audio578680.SAVED_STATE_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(Audio578680.SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(Audio578680.SAVED_STATE_STATUS_TEXT);
            // The title label is refilled right away so the restored text shows before the service
            // connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(Audio578680.SAVED_STATE_PROGRESS_WHEN_READY);
            needsRefresh = savedInstanceState.getBoolean(Audio578680.SAVED_STATE_NEED_REFRESH);

            expandable = savedInstanceState.getBoolean(Audio578680.SAVED_STATE_IS_EXPANDABLE);
        } // if it's not new
         
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the intent asked for no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayFirst = false;

        // When the playlist manager is not active, an expandable list asks the manager for the
        // saved copy. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // triggers an expansion. The max age is 86400000 ms, one day, normally, and 0 when a track
        // info dialog is showing or loading.
        if (!Audio578680_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this,
                    R.array.Audio578680_track_types,
                    R.array.Audio578680_track_files);
            
            if (expandable)
            {
                needsRefresh = true;
                loadSavedPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expansion is built here from four parallel resource arrays
                // (files, titles, descriptions, types), with the persisted modes, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id string as in expandPlaylist, so a list built here and one built by
                // expansion carry the same id.
                expander.id = "Audio578680/playlist_1018935_245788_578680";
                expander = expander.fromResources(this,
                        R.array.Audio578680_track_files,
                        R.array.Audio578680_track_titles,
                        R.array.Audio578680_track_descriptions,
                        R.array.Audio578680_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShufflePref();
                expander.repeatMode = getRepeatPref();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // With the manager active, no list is built here and it arrives through
            // PlaylistManagerReceiver. Only a fresh start recomputes expandable, since a restore
            // already read it from the bundle.
            if (savedInstanceState == null)
            {
                expandable = Playlist.isExpandable(this,
                        R.array.Audio578680_track_types,
                        R.array.Audio578680_track_files);
                needsRefresh = expandable;
            }

            if (Audio578680_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors resolve colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real color later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs. Their content is filled each time in onPrepareDialog, because
     * showDialog reuses a created dialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Closing the info dialog either way clears showingTrackInfo,
                                    // so onSaveInstanceState does not restore it after rotation.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            }
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the spinner aborts the running fetch and removes the
                            // dialog, so the next showDialog builds a fresh one; if no task is
                            // running the cancel only closes it.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action when enabled. The refresh item is kept only when needsRefresh is set,
     * and its reference is stored for the refresh spinner helpers; a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
    }
    
    /**
     * Cancels the info fetch and drops references; unbinding and receiver cleanup already happened
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;
        
        audioService = null;

        super.onDestroy();
    }

    /**
     * "other" marks items that are passed on to super. The shuffle items change the mode and still
     * pass through, and the repeat items pass through only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean other = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                    .show();
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before expanding so refreshList can scroll back to
                // it when the expanded list arrives.
                savePosition();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    other = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    other = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    other = true;
                }
                break;
            // Prefers the service's now-playing text, skipping the "no track" placeholder, and
            // appends the uri of a web-link item. For example, now-playing "Song" on a web link
            // gives the listening_to text for "Song", a space and the uri. Without a loaded track
            // it describes the list's current item, and with an empty result it uses ColorUtils.
            case R.id.share:
            {
                String desc = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (desc.length() > 0)
                        {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    desc = describeItem(playlist.getCurrentItem());
                }
                if (desc.length() == 0)
                {
                    desc = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                other = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                other = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio578680.this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;
            default:
                other = true;
        }

        if (!other)
        {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state every time the activity leaves the foreground, and
     * clears the retain flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills a reused dialog each time it is shown. Every section sets visibility both ways,
     * because the same view may still show a field from the previous track.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }
                
                TextView textView = null;
                View heading = null;
                
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        textView.setText(trackTitle);
                    }
                }

                // artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, stream info and description each have a heading, a divider
                // line and a text view. An empty or null value hides all three, so the dialog
                // lists only the fields that are present.
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                
                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                
                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // The scroll is restored in a posted runnable so it runs after layout,
                        // when the ScrollView knows its content height; scrolling earlier would be
                        // clamped to 0.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                }
                
                break;
            }
            // Starts the fetch for pendingItem. A live stream downloads its server metadata unless
            // its uri equals lastHtml, in which case empty info is shown at once. Files use
            // AssetInfoTask for bundled assets or FileInfoTask for other uris, and each callback
            // later ends the spinner.
            case DIALOG_GET_TRACK_INFO:
            {
                AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            Downloader downloader = new Downloader(callback);
                            this.infoTask = downloader;
                            downloader.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        FileInfoCallback fileCallback = new FileInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(fileCallback);
                            this.infoTask = task;
                            try
                            {
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String path = item.uri;
                                // A restored dialog can run before the playlist is back; its folder is
                                // always its id.
                                String folder = this.playlist != null ? this.playlist.folder : "Audio578680/playlist_1018935_245788_578680";
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { assetFd });
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the fetch state, and the dialog is
                                // removed by a posted callback because removing it inside
                                // onPrepareDialog would act on a dialog still being shown.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                // remove the dialog on the next display loop
                                if (handler != null)
                                {
                                    handler.post(new AssetFailureCallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(fileCallback);
                            this.infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // remove the dialog on the next display loop
                    if (handler != null)
                    {
                        // Without an item, for example after a restore that saved none, the
                        // spinner is dismissed on the next loop through NoItemCallback.
                        handler.post(new NoItemCallback(this));
                    }
                }
                break;
            }
        } // switch
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a sound type as used by applySound: 1 ringtone, 2 notification, 4 alarm. The
     * menu's alarm code 3 is turned into 4 before reaching here, and any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat preferences each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                MenuItem shuffleModeSetting = shuffleModeMenu.findItem(
                        getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if (shuffleModeSetting != null)
                {
                    shuffleModeSetting.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatPref();
                int menuId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeSetting = repeatModeMenu.findItem(menuId);
                if (repeatModeSetting != null)
                {
                    repeatModeSetting.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // request codes 1, 2 and 3 stand for ringtone, notification and alarm sound
        switch (requestCode)
        {
            // The request code is the menu sound type that setAsSound passed to
            // requestPermissions. An empty result array means the request was cancelled and counts
            // as denied.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The alarm request code 3 maps to applySound type 4, the value getTypeName
                    // expects for alarms.
                    applySound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        
        // The pending pair is cleared after every result, granted or not and for unknown codes
        // too, so a later grant cannot replay an old request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // For expandable lists the manager's status decides the next step: EXPANDED re-runs the
        // expansion, and SAVED reloads the saved copy with the one-day (86400000 ms) age limit.
        if (expandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio578680_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadSavedPlaylist(86400000L);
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

    /**
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     * showingTrackInfo says whether the info dialog should be visible and is saved with the
     * instance state.
     */
    private boolean retainingInstance;
    boolean showingTrackInfo;

    /**
     * True only when the service is bound and its playlist isSameAs the one shown here; controls,
     * seeking and service broadcasts are all gated on it.
     */
    private boolean isServicePlaylist()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The info dialog's scroll offset is read only while the dialog
     * is showing, and lastHtml is kept so isNewHtml compares against the same value after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // track info
        if (pendingItem != null)
        {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_STATE_LAST_HTML, lastHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(SAVED_STATE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH, needsRefresh);
        outState.putBoolean(SAVED_STATE_IS_EXPANDABLE, expandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds AudioService and AudioCacheService with their START
     * actions and registers the three receivers; BIND_AUTO_CREATE creates a service if it is not
     * running.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.audio.action.START",
                    null,
                    Audio578680.this,
                    AudioService.class);
            startIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    Audio578680.this.serviceConnection,
                    BIND_AUTO_CREATE);
        }
        
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioCache.action.START",
                    null,
                    Audio578680.this,
                    AudioCacheService.class);
            bindService(cacheIntent,
                    Audio578680.this.cacheConnection,
                    BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the "no track" state until onServiceConnected arrives and calls updateControls
        // again.
        updateControls();
    }

    /**
     * Saves an expandable list that the manager has not saved yet, cancels the cache sync, unbinds
     * both services and unregisters every receiver. Cached views are then dropped and the refresh
     * spinner stopped so a restart starts clean.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (expandable && !Audio578680_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A bgColor of -1 means no swatch color; otherwise the control bar background follows the
     * toolbar. The fill color becomes the text color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fillColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fillColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Works out textColor and iconColor and tints the controls with them. With fillColor -1 the
     * text color comes from the toolbar theme when R.attr.toolbar_theme resolves to a non-zero
     * resource; otherwise the previous textColor stays. iconColor is then derived from the theme
     * using textColor.
     */
    private void applyThemeColors(int fillColor)
    {
        int def = 0;
        
        if (fillColor == -1)
        {
            int ref = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (ref != def)
            {
                fillColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, ref));
                textColor = fillColor;
            }
        }
        else
        {
            textColor = fillColor;
        }
        
        iconColor = textColor;
        
        int ref = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (ref != def)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, ref),
                    textColor);
        }
        
        // style the player controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the player state
     * name and current index, with a synchronous commit. refreshList reads "listIndex" back to
     * restore the scroll.
     */
    private void savePosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
        {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", position);

                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            } // if there's an editor
        } // if the shared preferences are available
    }

    /**
     * Looks the label up once and caches it; a missing view is silently skipped. setTotalTime
     * works the same way.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Builds the share text for one item. The title gets artist, album and year in brackets,
     * separated by commas, and a web link appends its uri. For example, title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)". An untitled item falls back to its uri, and
     * the result is formatted into the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                boolean haveArtist = (artist != null && artist.length() > 0);

                String album = item.album;
                boolean haveAlbum = (album != null && album.length() > 0);

                String year = item.year;
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                desc = item.uri;
            }
        } // if item is not null

        return getString(R.string.listening_to, desc);
    }

    /**
     * Seeds the manager with an empty list that carries the fixed id, the persisted modes and this
     * class as owner, then sends EXPAND with the four resource array ids and the JSON filename.
     * The result arrives as PLAYLIST_EXPANDED, and the spinner started here stops there or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio578680_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio578680/playlist_1018935_245788_578680";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShufflePref();
        expander.repeatMode = getRepeatPref();
        expander.ownerClassName = this.getClass().getName();
        Audio578680_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio578680_track_files);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio578680_track_titles);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio578680_track_descriptions);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio578680_track_types);
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
                "Audio578680_playlist.json");
        // The manager is asked to save the expanded list itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        expandIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll row, then runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // create a new adapter with a list row layout specific to this activity
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio578680));
        }
        else
        {
            // update the existing adapter to the new playlist
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int indexToRestore = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(indexToRestore);
            }
        }

        // Auto-play never interrupts a service that is playing, nor one paused on this same list;
        // it starts only a stopped service or one paused on another list. autoPlayTrack is
        // consumed either way, and autoPlayFirst is consumed whenever a playlist and service
        // exist.
        if (playlist != null && audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                {
                    Audio578680.this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                {
                    Audio578680.this.playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the manager to load "Audio578680_playlist.json" with maxAgeMillis passed through as
     * MAX_AGE_MILLISECS. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadSavedPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.action.LOAD",
                null, this, Audio578680_PlaylistManager.class);
        loadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
                "Audio578680_playlist.json");
        loadIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.action.SAVE",
                null, this, Audio578680_PlaylistManager.class);
        saveIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME",
                "Audio578680_playlist.json");
        // The list is placed in the manager before the SAVE intent is sent, so it is there when
        // the save action runs.
        Audio578680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the local list and the service's list; SHUFFLE reshuffles the local
     * list. The service list is reshuffled only when it is missing a local counterpart or differs
     * in order, so two instances in the same order stay aligned. The mode is persisted under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Applies the mode to the service and the local list, updates the indicator and persists it
     * under "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses a single Toast, so quick repeated taps replace its text instead of queuing a line of
     * toasts.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String dialogMessage,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    
    /**
     * False for null and for a value equal to lastHtml; it only compares and never updates
     * lastHtml.
     */
    private boolean isNewHtml(String html)
    {
        if (html == null)
        {
            return false;
        }
        if (html.equals(lastHtml))
        {
            return false;
        }
        
        return true;
    }

    /**
     * Clears the fetch state at once and posts the rest to the UI thread. The posted step removes
     * the spinner, builds the dialog text and opens the info dialog. Artist, album and year are
     * blanked so values from an earlier file do not linger.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        // remove the dialog on the next display loop
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String shoutcast = "";

                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Only a real info object adds stream details, since ShoutcastInfo.empty() is
                    // compared by identity. A server title is appended after two line separators,
                    // and the block lists status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        
                        trackTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        
                        int resId = info.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        shoutcast = getString(resId) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners))
                                + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners))
                                + separator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners))
                                + separator;
                        shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void setPendingInfoNull()
    {
        infoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews()
    {
        infoScrollY = 0;
    }

    // Dialog 2 fills every row from the fields in onPrepareDialog, so nothing is left to prepare.
    void prepareTrackInfoDialog()
    {
    }
    
    /**
     * Moves the local cursor, then plays only when the adapter has an item at that row and the
     * service is present. The playlist is handed over and the play action sent with the row index.
     * If the service is not bound, it is bound with the same intent and onServiceConnected updates
     * the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio578680.this,
                    audioService.getClass());
            startIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.TRACK_INDEX",
                    position);

            startService(startIntent);

            // Nulling the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                Audio578680.this.bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    // soundType is 1 for ringtone, 2 for notification and 3 for alarm sound
    private void setAsSound(int soundType, int position)
    {
        // The request is stored first because permission and dialog results arrive later in other
        // callbacks. Without storage write permission a rationale dialog or a direct request
        // follows, using the sound type as the request code that onRequestPermissionsResult
        // decodes.
        pendingRingtoneType = soundType;
        pendingTrackIndex = position;
        
        if (ContextCompat.checkSelfPermission(Audio578680.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            switch (id)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio578680.this,
                                            new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);

                                    break;
                                }
                                default:
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Audio578680.this,
                    new String[]
                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            return;
        }

        // the permission is already in place.
        switch (soundType)
        {
            // The permission is already granted: the menu codes 1, 2 and 3 are mapped to
            // applySound types 1, 2 and 4, and the pending pair is cleared.
            case 1:
            {
                applySound(position, 1);
                break;
            }
            case 2:
            {
                applySound(position, 2);
                break;
            }
            case 3:
            {
                applySound(position, 4);
                break;
            }
            default:
                break;
        }
        
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and so is a
     * ringtone on a device without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and its reply arrives as a broadcast for SetRingtoneReceiver.
     */
    private void applySound(int position, int soundType)
    {
        Context context = this;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(context,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(soundType)),
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(context,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(context,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else
            {
                Toast.makeText(context,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(context,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(soundType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
     * that is not in the enum. Because getString defaults to OFF, the fallbacks to the playlist,
     * then the service, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatPref()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode != null)
        {
            return mode;
        }
        else
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    return audioService.getRepeatMode();
                }
                else
                {
                    return Playlist.RepeatMode.OFF;
                }
            }
        }
    }
    
    /**
     * Same lookup as getRepeatPref for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShufflePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        
        if (mode != null)
        {
            return mode;
        }
        else
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    return audioService.getShuffleMode();
                }
                else
                {
                    return Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK shows the repeat-one icon in
     * textColor, and ALL_TRACKS shows the plain icon in textColor. The final SRC_IN filter sets
     * the tint in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
            }

            repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play or pause is visible: pause only when playing is true and the service
     * plays this list, play otherwise.
     */
    private void updatePlayPause(boolean playing)
    {
        boolean showPause = (playing && isServicePlaylist());
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SEQUENTIAL resets the shuffle icon in iconColor. SHUFFLE keeps the current drawable and
     * tints it textColor, so "on" reads as the brighter color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
            }

            shuffleModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 writing system settings needs the user's grant; earlier releases rely on the
     * manifest permission, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Stores the request, then asks for confirmation. The positive button opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * the negative button, any other button or a cancel clears the request.
     */
    private void requestWriteSettings(int soundType, int position)
    {
        pendingRingtoneType = soundType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    switch (id)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.peldenex.musica.TeAmoSemCompromisso.offline.loka"));
                            startActivityForResult(intent, 50);

                            break;
                        }
                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * Hands newPlaylist to the service while keeping its place. If the service holds a list that
     * does not match but has the same identity, the service's current track is found in the new
     * list, first as an item, then by uri. If the identity differs, the method returns without
     * replacing anything. For example, a track at index 3 of the old list that sits at index 5 in
     * the new one makes 5 current.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();

                if (!servicePlaylist.matches(playlist))
                {
                    // Different playlist.  Drop out without replacing the
                    // service playlist unless the new one is the same.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null)
                        {
                            index = newPlaylist.indexOf(curTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(curTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so the rows show the right
                // state right away.
                newPlaylist.playerState = audioService.getState();
            } // if there was a service playlist
            
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        } // if there is a service
    }
    
    /**
     * When the refresh item exists it is acted on now and progressWhenReady becomes false.
     * Otherwise the flag stays true, so onCreateOptionsMenu starts the spinner once the item is
     * created.
     */
    private void startRefreshAnimation()
    {
        boolean waitForActionBar = true;

        if (refreshItem != null)
        {
            waitForActionBar = false;

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        
        progressWhenReady = waitForActionBar;
    }

    /**
     * Clears progressWhenReady even when the menu item is missing, so a spinner requested earlier
     * is not started later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        
        progressWhenReady = false;
    }

    /**
     * Zeroes the bar and the elapsed label, looking the bar up first if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stops the blinking and leaves the elapsed-time label visible. It does nothing until
     * currentTimeView has been looked up.
     */
    private void stopBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-syncs the whole control bar from the service. Without a service playing this list the bar
     * is disabled and zeroed, play is shown, the title becomes the "no track" placeholder and rows
     * redraw. Otherwise the bar is enabled with the track duration as maximum, time labels come
     * from the service (-1 shows "0:00"), and polling starts while playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isServicePlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            
            updatePlayPause(false);
            
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached, no text is set or the placeholder shows, so an error message stays
                // visible.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } // if the track info is available
            else
            {
                seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser)
                {
                    // Only user drags seek, and only when this list is the service's; the elapsed
                    // label follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isServicePlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        
                        // Always show the new position, even if not playing
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

            });

            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state always holds the latest
     * text.
     */
    private void setTrackTitle(String msg)
    {
        statusText = msg;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Mirrors service broadcasts into the control bar and ignores every broadcast unless the
     * service is playing this list. The state extra is parsed with PlaybackState.valueOf, and
     * after any state change the rows are redrawn so the current-track highlight follows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlaylist())
            {
                return;
            }
            
            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.STATE");
                intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title, shows the pause button and resets time to
                    // zero before playback begins.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    // Stopped resets the bar and shows play. A real title is blanked, while the
                    // "no track" placeholder is left in place.
                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPause(false);

                        stopBlink();
                        
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }
                    // Playing runs a full updateControls so duration, position and polling are set
                    // for the new track.
                    case Playing:
                    {
                        updateControls();
                        
                        updatePlayPause(true);

                        stopBlink();

                        break;
                    }
                    // Paused shows play and starts the elapsed-time blink.
                    case Paused:
                    {
                        updatePlayPause(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        
                        break;
                    }
                    default:
                        break;
                } // switch to handle particular state changes

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } // if the state changed
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    
                    setCurrentTime(TimeFormatter.format(position));
                } // if there's a seekBar to update
            } // if we're receiving a position changed notification
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the "no track" placeholder. A stopped service blanks the
                // text unless the placeholder is showing, matching the Stopped handling.
                String currentText = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.NOW_PLAYING_TEXT");
                if (currentText != null && currentText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                currentText = "";
                            }
                        }
                    }
                }
                else
                {
                    currentText = getString(R.string.no_track);
                }
                setTrackTitle(currentText);
            } // if we're receiving a broadcast concerning the title
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.broadcast.ERROR".equals(action))
            {
                // Error messages take the title slot; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }

        } // onReceive(Context, Intent)
    } // AudioServiceReceiver class

    /**
     * Registered for RINGTONE_SET and ERROR; onReceive takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Takes the lists the playlist manager produces. LOADED and EXPANDED adopt the manager's list
     * with the persisted modes, re-sync the service and redraw. NOT_LOADED falls back to expanding
     * the resource list, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction))
            {
                // Decided before playlist is replaced: the service is updated only if it has no
                // list or holds the list shown before this load.
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shuffleMode = getShufflePref();

                Playlist loadedPlaylist = Audio578680_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShufflePref());
                    updateRepeatIndicator(getRepeatPref());

                    // The loaded list is saved again, unlike the expanded one, whose save the
                    // manager was asked to do in expandPlaylist.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls and restarts the blink when the service is paused on
                    // this list, as onServiceConnected does.
                    updateControls();

                    if (audioService != null && isServicePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction))
            {
                expandPlaylist();
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction))
            {
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shuffleMode = getShufflePref();

                Playlist expandedPlaylist = Audio578680_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    
                    updateShuffleIndicator(getShufflePref());
                    updateRepeatIndicator(getRepeatPref());
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // The spinner stops whether or not the manager returned a list.
                stopRefreshAnimation();
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction))
            {
            }
            else if ("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction))
            {
                // The status extra is parsed with PlaylistStatus.valueOf; saving and loading
                // errors change nothing here.
                String status = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS");
                
                if (status != null)
                {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } // onReceive(Context, Intent)
    } // PlaylistManagerReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the path it resolves
     * exists on disk.
     */
    private static boolean isCachedFile(Audio578680 activity, String filePath)
    {
        if (activity.cacheService != null
                && filePath != null && filePath.length() > 0)
        {
            String fullPath = activity.cacheService.getFilePath(filePath);
            File file = new File(fullPath);
            if (file.exists())
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Reconciles the cache service's records for every row with the files on disk and with the
     * service's playback, off the main thread. onPostExecute redraws the rows when anything
     * changed and the task was not cancelled. The activity field is read from the background
     * thread, and the loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio578680 activity;
        
        @Override
        protected void onCancelled()
        {
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean itemsChanged = (Boolean)result;
            
            if (!this.isCancelled() && itemsChanged.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // isEnabled decides whether downloaded files are kept, and isQueueEnabled
                // decides whether queued rows start downloading during this pass.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                int max = 0;
                if (activity.audioService != null)
                {
                    boolean usingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so isSameAs
                    // is false for every row and no row is treated as current.
                    AudioItem currentItem = (usingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    
                    max = activity.playlist.size();
                    for (int i = 0; i < max && !this.isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            
                            if (activity.cacheService.isTracked(uri))
                            {
                                // A row flagged as downloaded keeps the flag only while caching is
                                // allowed and its file exists. A row with status DOWNLOADED but no
                                // flag is flagged again when its file exists, otherwise reset to
                                // NONE. For example, a downloaded row whose file was deleted loses
                                // the flag and marks itemsChanged.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // check whether the downloaded file is still usable
                                if (cacheItem.downloaded)
                                {
                                    boolean keepTracks = (cachingEnabled && Audio578680.isCachedFile(activity, cacheItem.filePath));
                                    
                                    if (!keepTracks)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        itemsChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean enableTracks = (cachingEnabled && Audio578680.isCachedFile(activity, cacheItem.filePath));
                                        
                                        if (enableTracks)
                                        {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        
                                        itemsChanged = true;
                                    }
                                }
                                
                                CacheItem.Status status = cacheItem.status;
                                
                                // Queued, cacheable, non-live rows start downloading when allowed.
                                // Rows still marked PLAYING or STREAMING that are not the
                                // service's current track become STOPPED.
                                if (queueEnabled && status == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isCacheable())
                                    {
                                        if (!audioItem.source.isLiveStream())
                                        {
                                            activity.cacheService.downloadItem(audioItem.uri);
                                        }
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!usingThisPlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (usingThisPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    itemsChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    itemsChanged = true;
                                }
                            } // current file
                        } // if there's an AudioItem
                    } // for each item in the playlist
                } // audioService != null
                else
                {
                    // Without a service only the file checks run; no row's playback status is
                    // changed.
                    max = activity.playlist.size();
                    for (int i = 0; i < max && !this.isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // check whether the downloaded file is still usable
                                if (cacheItem.downloaded)
                                {
                                    boolean keepTracks = (cachingEnabled && Audio578680.isCachedFile(activity, cacheItem.filePath));
                                    
                                    if (!keepTracks)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        itemsChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean enableTracks = (cachingEnabled && Audio578680.isCachedFile(activity, cacheItem.filePath));
                                        
                                        if (enableTracks)
                                        {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        
                                        itemsChanged = true;
                                    }
                                }
                            } // if the cache DB already knows about the file
                        } // if there's an AudioItem
                    } // for each item in the playlist
                } // audioService == null
            } // playlist != null && cacheService != null
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            
            // The flag goes back boxed because the task is declared with raw Object types;
            // onPostExecute unboxes it.
            return new Boolean(itemsChanged);
        } // doInBackground(Object[])
    } // CacheSyncTask class declaration

} // Audio578680 class declaration
