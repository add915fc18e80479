/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand, on the main thread,
 * intercepts cancel requests and flags the running loader or expander before the queued intent
 * reaches onHandleIntent. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static getStatus
 * helpers. The static current playlist is set just before the loaded or expanded broadcast goes
 * out, and a save request writes whichever playlist is current when it is handled.
 */
package com.lannorex.aljafari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is used to load, save and expand playlists in background.
 */
public class PlaylistManager extends IntentService {

    /**
     * Action strings are built from getActionPrefix, so an intent made elsewhere matches the
     * equals checks in onStartCommand and onHandleIntent only if it uses the same prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent only within the process through LocalBroadcastManager, each with CATEGORY_DEFAULT
     * added.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    protected static final String EXTRA_FILENAME = "com.lannorex.aljafari.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_STATUS = "com.lannorex.aljafari.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.lannorex.aljafari.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.lannorex.aljafari.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RESOURCE_ID = "com.lannorex.aljafari.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RESOURCE_ID = "com.lannorex.aljafari.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.lannorex.aljafari.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.lannorex.aljafari.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannorex.aljafari.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.lannorex.aljafari.Audioplayer_1605323505_71a1a78986.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * the static accessors; ACTION_SAVE and ACTION_EXPAND both take their input from here.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read or changed on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared, so a later load or expand handled by the same
     * instance also reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper sends through this manager, so it must exist before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also keeps its helper in loader, so the SAVING check leaves a save in progress
        // alone while a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) ||
                (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own method rather than by setting its state
        // directly.
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, ahead of the worker queue, so a cancel takes effect at once
        // instead of waiting behind the load or expand already running; unlike onDestroy, it also
        // flags a loader that is saving.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels anything still pending or running; the
            // cancel intent still goes to the superclass and later reaches onHandleIntent, where
            // it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles intents for {@code ACTION_LOAD}, {@code ACTION_EXPAND}, {@code ACTION_SAVE}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit; createLoadIntent passes 0, which turns
                // off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any file access; broadcastError then
                // leaves out the filename extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can arrive from the main thread while loadPlaylist runs, so it
                    // is checked after the call and overrides any result, even a loaded playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else { // Playlist not loaded or too old: notify listeners.
                        // The broadcast carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the loader ended FAILED
                        // without throwing, so listeners can tell why nothing was loaded.
                        Intent taskIntent = new Intent();
                        taskIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        taskIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        taskIntent.putExtra(EXTRA_STATUS, status.name());
                        taskIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(taskIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                String origPlaylistId = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String saveFilename;
                boolean saveAfterExpanding;
                // Expansion works only on the current playlist; with none set, the request ends as
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist origPlaylist = getCurrentPlaylist();
                if (origPlaylist != null) {
                    origPlaylistId = origPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to the empty string, so the flag can still be
                    // set; savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before expanding so a cancel received earlier skips the resource
                    // reads altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field before expanding so onStartCommand or onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id,
                                    origPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies metadata from the original so the expanded playlist keeps
                                // its description, genre, author and artwork.
                                expander.description = origPlaylist.description;
                                expander.genre = origPlaylist.genre;
                                expander.author = origPlaylist.author;
                                expander.artwork = origPlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist: the result is dropped and
                    // nothing is handed to AudioService.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else  if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which the broadcast that
                        // follows makes the current one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving starts only after listeners have been told, and moves status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist that is current when this intent is handled, not when it was
                // sent; with none, savePlaylist reports ERROR_SAVING.
                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    /*
     * Loads playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so the cancel paths on the main thread can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && (loader.state !=
                        Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    // Example: a timestamp two days old with the default one-day limit gives an
                    // age above maxAgeMillis, so status becomes STALE and null is returned; a
                    // timestamp in the future, with age below 0, is treated the same.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) ||
                            (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a playlist within the age limit is built and handed to
                        // AudioService, before onHandleIntent broadcasts it.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * Saves playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename all end as ERROR_SAVING with an error
        // broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save helper goes into the same field the loader uses, which is why onDestroy
            // skips cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is written through to preferences, so the static getStatus queries see
     * it from any component.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREF_STATUS, s);
    }

    private void saveStatus(String prefsItem, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsItem, s.name());
                // commit writes synchronously, so the stored status is persisted before the worker
                // moves on.
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, never the instance field, so it works without a running
     * service; with no value stored it returns UNKNOWN, and valueOf throws if the stored text
     * names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Status keeps its last value after a request ends, so these checks hold only until that
     * request records a later status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return ((getStatus(context) == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started this way accepts a file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist see the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before the broadcast reaches
        // listeners.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read from the field at send time, so callers set it first; filename and id
        // extras are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Public and static so code outside the service can build action names that match these
     * constants.
     */
    public static String getActionPrefix() {
        return "com.lannorex.aljafari.Audioplayer_1605323505_71a1a78986.PlaylistManager.";
    }
}
