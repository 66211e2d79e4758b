/*
 * Background IntentService that, per intent action, loads a playlist from a file, expands the
 * current playlist with track data taken from string-array resources, or saves a playlist to a
 * file. IntentService runs these actions one at a time on its worker thread. Each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences under
 * "STATUS", so other components can poll progress through the static getStatus helpers. Results go
 * out as local broadcasts. The static currentPlaylist links the actions: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it, so EXPAND and SAVE need a prior load or
 * setCurrentPlaylist.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist loading/expanding manager
 */
public class Audio578680_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile of the latest load or save, so that CANCEL and onDestroy can flag it
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance and can be read by the static getter between
     * separate intents.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio578680_PlaylistManager() {
        super("Audio578680_PlaylistManager");
    }

    /**
     * The prefix, minus its trailing dot, also names the shared-preferences file used by setStatus
     * and getStatus.
     */
    public static String getActionPrefix() {
        return "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Audio578680.PlaylistManager.";
    }

    /**
     * Builds a LOAD request; passing 0 here overrides the one-day default that onHandleIntent
     * would otherwise apply.
     */
    static Intent createLoadIntent(final Context ctx, final String fileName) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx,
                Audio578680_PlaylistManager.class);

        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
        // 0 = sem limite de idade.
        intent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return intent;
    }

    /**
     * Returns null on any failure, cancellation or stale file; status is set before returning so
     * callers can report why. A cancelled loader leaves status at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;

        // Se for possível instanciar o PlaylistFile...
        loader = new Playlist.PlaylistFile();
        // The current time is taken before load() runs, so the time spent reading the file does
        // not add to the computed age.
        if (loader != null) {
            try {
                // Tempo atual.
                final long now = System.currentTimeMillis();
                // Carregar a playlist.
                loader.load(this, fileName);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A failed load sets ERROR_LOADING above and builds nothing. A cancelled load sets
                // no status here, leaving it to the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Idade em milisegundos = agora - data do arquivo.
                    final long age = now - loader.timestamp;

                    // Se o arquivo for mais antigo que o máximo...
                    // maxAge == 0 carrega a playlist sem checar a idade.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Playlist desatualizada. Não criar.
                        setStatus(PlaylistStatus.STALE);
                        // Example: with maxAge 86400000 (one day) and a timestamp two days old,
                        // age is 172800000, which exceeds maxAge, so STALE. A timestamp in the
                        // future gives a negative age and is also STALE.
                        playlist = null;
                    }
                    else {
                        // Playlist não desatualizada. Criar.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation or
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Arquivo não encontrado.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name is the action prefix without its final dot; setStatus writes to the
        // same file.
        final SharedPreferences playlistPrefs = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (playlistPrefs != null) {
            if (playlistPrefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name. When no key is stored, the result stays UNKNOWN.
                status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Não cancela operação de gravação.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // The expander is cancelled whatever the status, because expansion writes no file.
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Inicio
                setStatus(PlaylistStatus.LOADING);

                // Extras para carregamento
                final String fileName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME");
                // When the extra is missing, 86400000 ms (24 hours) is the maximum accepted file
                // age.
                final long maxAge = intent.getLongExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
                else {
                    // Carregar a playlist informada.
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation outranks the load result, so a playlist that was loaded is
                    // discarded and an error is broadcast instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelado!
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            // Ações após o carregamento da playlist.
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing was loaded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Inicio
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist a ser expandida (versão não expandida).
                final Playlist selectedPlaylist = currentPlaylist;

                if (selectedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                // ID da playlist
                final String sourcePlaylistId = selectedPlaylist.id;

                Playlist expandedPlaylist;

                // Each of the four resource ids defaults to 0. getStringArray then throws
                // Resources.NotFoundException, so callers must supply all four.
                final int filesResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                final String fileName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME");
                // An empty file name turns auto-save off. A missing (null) name still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                        "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Expandir.

                if (cancelled) {
                    expandedPlaylist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, selectedPlaylist.id);
                    return;
                }
                else if (selectedPlaylist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(selectedPlaylist.id, selectedPlaylist.name);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Adicionar configurações complementares à playlist.
                            expander.mode = selectedPlaylist.mode;
                            expander.flags = selectedPlaylist.flags;
                            expander.options = selectedPlaylist.options;
                            expander.extras = selectedPlaylist.extras;

                            expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }

                // Depois de expandir ou tentar.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, sourcePlaylistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified first, then currentPlaylist is swapped for the
                    // expanded version, so a later SAVE writes the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Ações após a expansão da playlist.
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Gravação automática após expansão.
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Inicio
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes the current playlist; when none is set, savePlaylist reports
                // ERROR_SAVING.
                final Playlist selectedPlaylist = currentPlaylist;
                final String fileName = intent.getStringExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME");

                // Gravação.
                savePlaylist(selectedPlaylist, fileName);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Tratado em onStartCommand()
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        }
        else {
            // Set again because the auto-save path arrives here with status EXPANDED, and
            // onDestroy checks for SAVING to avoid cancelling the write.
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field, so CANCEL can still flag it. onDestroy skips it
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError reads this.status for its STATUS
        // extra, so setStatus must run before any broadcast.
        this.status = status;

        final SharedPreferences playlistPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix()
                .length() - 1), MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is on disk before the broadcast
                // that follows. Receivers calling getStatus then read the matching value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow either
        // one to be absent.
        errorIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.peldenex.musica.TeAmoSemCompromisso.offline.loka.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
