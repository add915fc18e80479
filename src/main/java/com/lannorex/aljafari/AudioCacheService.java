/*
 * Runs an Android service that keeps an in-memory map of audio cache items for one named cache
 * file, downloads audio into it, and saves and loads that map through separate worker services.
 * Commands arrive as intents in onStartCommand or as direct calls through the bound
 * AudioCacheProvider interface. The work is handed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and four inner receivers registered in onCreate listen
 * for their local broadcasts. Those receivers update the current map, rebroadcast results under
 * the service's own actions, and count finished downloads down; when the count reaches zero, a
 * pending save runs and the foreground notification is dropped. Maps are kept in a static
 * name-to-map registry, and a load of a file that is being saved waits until that save ends.
 * Unsaved changes are found by comparing the time of the last change with the time of the last
 * confirmed save.
 */
package com.lannorex.aljafari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Static registry of maps keyed by cache file name, shared by every instance in the process.
     * registerCache creates it lazily, so it is null until the first registration, and findCache
     * returns null until then.
     */
    static private Map<String, AudioCacheMap> cachesByName = null;
    /**
     * Set in onCreate. Every broadcast and receiver registration in this service goes through it,
     * so these messages stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional listener set through setStatusListener. It gets each status change after the local
     * STATUS_CHANGE broadcast has been sent; null means there is no listener.
     */
    private AudioCacheProvider.StatusListener externalListener;
    /**
     * Number of downloads started with the foreground notification. Only
     * showForegroundNotification raises it; the completion, cancel and error handlers lower it and
     * clamp it at zero. Reaching zero triggers saveIfDirty and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. It is created lazily and reset to null each time it empties, so
     * null and empty both mean no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the current map belongs to. It stays empty until switchToCache sets
     * it. It is the default name for SAVE_CACHE and LOAD_CACHE, and startDownload stamps it on
     * every download request.
     */
    String currentFileName = "";
    /**
     * Name of the file a save is running for, or "" when none. startSaving refuses a second save
     * of the same name until the saver receiver clears it. It is null until onCreate registers the
     * saver receiver.
     */
    private String savingFileName;
    /**
     * Name of the file a load is running for, or "" when none. startLoading ignores a repeat
     * request for this name, and the loader receiver clears it when the load ends.
     */
    private String loadingFileName;
    /**
     * A load that was requested while the same file was being saved. The saver receiver starts it
     * once that save is saved, cancelled or fails.
     */
    private String pendingLoadFileName = "";
    /**
     * Millisecond time of the last SAVED broadcast for the file being saved. Both times start at
     * 0, so a new service reports no unsaved changes.
     */
    private long lastSavedTime;
    /**
     * Millisecond time of the last status change, load or merge. hasUnsavedChanges is true while
     * this time is later than lastSavedTime.
     */
    private long lastModifiedTime;

    private NotificationManager notificationManager;
    /**
     * One builder is reused for the first notification and every progress update. Text and
     * progress set on it therefore stay until they are overwritten, which is why startDownload
     * resets the content text to "".
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Declared before currentCache so that field's initializer sees it; Java runs field
     * initializers in order, and a later declaration would pass null. On success it broadcasts
     * DELETED with the file name and key; on failure it broadcasts ERROR with a message naming the
     * key.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String cacheFileName, String key, boolean success) {
            if (success)
                broadcastDeleted(cacheFileName, key);
            else
                broadcastError(cacheFileName,
                        getString(R.string.unable_to_delete_file, key));
        }
    };

    /**
     * Built in the constructor, before onCreate, and without a status listener; onCreate attaches
     * one. getDefaultCacheSize is static, so it can be called here.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);

    /**
     * Attached to each map that becomes current. Any item status change is broadcast locally as
     * the status enum name plus the cache file name, then passed on to externalListener.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String cacheFileName, CacheItem.Status status) {
            // Any status change marks the cache as unsaved, which saveIfDirty later turns into a save.
            lastModifiedTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.lannorex.aljafari.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILE", cacheFileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (externalListener != null)
                externalListener.onStatusChanged(cacheFileName, status);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Runs in onCreate, which always comes before onStartCommand or onBind. CacheAccess is
        // therefore initialised before startDownload or deleteCachedFile can check
        // CacheAccess.isAllowed.
        CacheAccess.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Before that, the builder's channel id is
        // ignored. Low importance with no lights, vibration or badge keeps progress updates
        // silent, and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally has already set a map. This replaces it only when it is
        // null or the shared EMPTY map, so items in an existing map are kept.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and nulls it, so a later onCreate registers them afresh rather than twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannorex.aljafari.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lannorex.aljafari.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lannorex.aljafari.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lannorex.aljafari.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lannorex.aljafari.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Registering the saver receiver also resets savingFileName to "", so no save appears to
        // be running and startSaving's name comparison works on a non-null value.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannorex.aljafari.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lannorex.aljafari.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lannorex.aljafari.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Same pattern for loader results; loadingFileName starts as "" so that no load is marked
        // as running.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannorex.aljafari.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lannorex.aljafari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lannorex.aljafari.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lannorex.aljafari.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Updater results report downloads that were written into a cache file other than the
        // current one; the updater receiver handles them.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannorex.aljafari.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lannorex.aljafari.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lannorex.aljafari.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }


    /**
     * Dispatches on the intent action; unknown actions are ignored. START_NOT_STICKY tells the
     * system not to recreate the service after it is killed, unless start intents are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM carry no work here: delivering the intent only starts the service,
        // which runs onCreate first if needed.
        if (action.equals("com.lannorex.aljafari.AudioCache.action.START")) {
        } else if (action.equals("com.lannorex.aljafari.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. For example, an intent
            // with no name while "lessons" is current saves "lessons". If both are empty,
            // startSaving receives an empty name and does nothing.
            if ((cacheFileName == null || cacheFileName.length() ==0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED false, or absent, the save always runs; with it true, the save
            // runs only when hasUnsavedChanges is true.
            if (!intent.getBooleanExtra("com.lannorex.aljafari.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        }
        else if (action.equals("com.lannorex.aljafari.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() ==0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // The same fallback applies here; startLoading then ignores an empty name or a name
            // that is already loading.
            startLoading(cacheFileName);
        }
        else if (action.equals("com.lannorex.aljafari.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.lannorex.aljafari.AudioCache.action.DOWNLOAD")) {
            // The source URI string is the item key used throughout. OVERWRITE and AUTOPLAY
            // default to false, and AUTOPLAY_INTENT is null when it is absent.
            String key = intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI");
            startDownload(key,
                    intent.getBooleanExtra("com.lannorex.aljafari.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lannorex.aljafari.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lannorex.aljafari.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.lannorex.aljafari.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call raises the download count and posts under the same notification id, so several
     * downloads share one notification. The service stays in the foreground until a receiver
     * counts down to zero.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName only when there are unsaved changes. It runs
     * when the last download ends and again in onDestroy.
     */
    private void saveIfDirty() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Saves the current map under the given name, whether or not it has changed. startSaving drops
     * a null or empty name.
     */
    final void saveCache(String cacheFileName) {
        startSaving(cacheFileName, currentCache);
    }

    /**
     * Nothing happens for an empty name, a null map, or a name whose save is already running. A
     * save of a different name can start while another runs, but savingFileName then tracks only
     * the newest save, so the receiver ignores results for the older one.
     */
    private void startSaving(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                cache != null && !cacheFileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so findCache can reach
            // it by that name. ContextCompat.startForegroundService uses startForegroundService on
            // API 26 and later and startService before that.
            registerCache(cacheFileName, cache);
            intent.putExtra("com.lannorex.aljafari.extra.FILENAME", cacheFileName);
            savingFileName = cacheFileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores empty names and a name that is already loading. For example, while "a" is being
     * saved, a load of "a" only sets pendingLoadFileName to "a" and returns; the saver receiver
     * calls startLoading("a") once the save ends.
     */
    final void startLoading(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                !cacheFileName.equals(loadingFileName)) {
            // A load of the file being saved waits for the save to end; the saver receiver
            // starts it then.
            if (cacheFileName.equals(savingFileName)) {
                pendingLoadFileName = cacheFileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lannorex.aljafari.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(intent);
            // Clears the deferred load once it really starts, so the saver receiver does not start
            // it a second time.
            if (cacheFileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Static, so it can be called without a service instance. A null map removes the entry, and a
     * null or empty name is ignored.
     */
    static public void registerCache(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<>();
            if (cachesByName != null) {
                if (cache != null)
                    cachesByName.put(cacheFileName, cache);
                else
                    cachesByName.remove(cacheFileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for a name that was
     * never registered.
     */
    static public AudioCacheMap findCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                cachesByName != null) {
            return cachesByName.get(cacheFileName);
        }
        return null;
    }

    /**
     * Makes the map registered under the name current and records the name. If the name is
     * unknown, a new empty map is registered and a load is started to fill it, whatever the flag
     * says. If the name is known, listeners are reattached, and when the flag is true the old
     * current map is merged into it before it replaces the current map.
     */
    final void switchToCache(String cacheFileName, boolean startLoading) {
        AudioCacheMap cache = findCache(cacheFileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(cacheFileName, currentCache);
            startLoading(cacheFileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Skipped when the found map already is the current one, so a map is never merged with
            // itself.
            if (startLoading && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = cacheFileName;
    }

    /**
     * For example, a change at 5000 after a save at 4000 gives true; a later SAVED that sets
     * lastSavedTime to 6000 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * ArraySet keeps one copy per key, so adding the same key twice is harmless.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * A null key is never reported as pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * Starts a download without overwrite or autoplay. It returns true when the key is already
     * pending, already cached with its file on disk, or queued now.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Built lazily. The channel id matches the channel created in onCreate, and the notification
     * is ongoing, so the user cannot swipe it away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true without starting anything when the key is already pending, or when it is cached
     * and its file exists; the item is then set READY and ALREADY_IN_CACHE is broadcast. An item
     * marked cached whose file is gone is downloaded again. Returns false for a null map, an empty
     * key, or when CacheAccess.isAllowed is false.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        if (isPendingDownload(key))
            return true;
        if (currentCache != null && key != null && key.length() > 0) {
            // if it is already cached, report it and don't start a download
            if (!overwrite && currentCache.isCached(key)) {
                String toPath = currentCache.getPath(key);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyCached(key, toPath);
                    return true;
                }
            }
            // Order of steps: status QUEUED first, which through statusListener marks the map
            // dirty and broadcasts; then the directory is created and the path is chosen and
            // stored. The item therefore has its path before the downloader starts.
            if (CacheAccess.isAllowed()) {
                // set status
                currentCache.setStatus(key, CacheItem.Status.QUEUED);

                // download the file
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                String toPath = currentCache.createPath(key);
                currentCache.setPath(key, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lannorex.aljafari.extra.FROM_URI", key);
                intent.putExtra("com.lannorex.aljafari.extra.TO_PATH", currentCache.getPath(key));
                intent.putExtra("com.lannorex.aljafari.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lannorex.aljafari.extra.AUTOPLAY", autoplay);
                // Stamping the current name lets the receiver tell, when the result arrives,
                // whether the download belongs to the map that is still current or to a file
                // swapped out since.
                intent.putExtra("com.lannorex.aljafari.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.lannorex.aljafari.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.lannorex.aljafari.extra.AUTOPLAY_INTENT", autoplayIntent);
                // Always false here; the overwrite parameter only bypasses the already-cached
                // check above.
                intent.putExtra("com.lannorex.aljafari.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lannorex.aljafari.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Posting the notification raises activeDownloads. This happens, together with
                // adding the key to the pending set, only after every check above has passed.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is cached and access is allowed. That includes an empty path,
     * where nothing is done, and a background delete that later fails. A missing file is marked
     * uncached and READY at once, with no broadcast. An existing file is deleted by
     * FileDeleteTask.
     */
    public final boolean deleteCachedFile(String key) {
        if (currentCache != null && key != null && key.length() > 0 && CacheAccess.isAllowed() && currentCache.isCached(key)) {
            final String path = currentCache.getPath(key);
            // delete the file in the background
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The listener runs after the task ends. On success, DELETED carries the key
                    // as FROM_URI and the path as TO_PATH; on failure, ERROR carries the key in
                    // its FILE extra.
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onFinished(boolean deleted) {
                            if (deleted) {
                                // Runs after the task finishes and acts on whatever map is current
                                // by then, if the service has not been destroyed.
                                if (currentCache != null) {
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                }
                                // broadcast event
                                broadcastDeleted(key, path);
                            } else {
                                broadcastError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Holds one external listener only; a new call replaces the old one, and null removes it.
     */
    public final void setStatusListener(AudioCacheProvider.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * This getter and those below fall back to a neutral value when there is no current map, for
     * example after onDestroy: "" for strings, false for checks, CacheItem.empty() for items. The
     * setters then do nothing.
     */
    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    /**
     * The key is passed straight to the map, so the result for an unknown key depends on
     * AudioCacheMap.getItem.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Unlike deleteCachedFile, this only changes the flag and touches no file.
     */
    public final void setItemFlag(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sets progress and status in one map call.
     */
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return true; // call onRebind() when a new client is bound
    }

    /**
     * Order matters. Receivers are unregistered first, so no late broadcast touches the map being
     * torn down. savingFileName is reset, so the final saveIfDirty is not blocked by a save still
     * running under the same name. The save must come before currentCache is nulled, because
     * startSaving skips a null map. Detaching the listeners stops a map still held in the static
     * registry from calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfDirty();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder around this instance. Because onUnbind returns true,
     * later clients that bind again get onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    // broadcasts

    final void broadcastDownloaded(String key, String path) {
        // Sent by the downloader receiver and the updater receiver once a download is finished,
        // with the key as FROM_URI and the file path as TO_PATH.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        // Sent only by startDownload, when a requested key is already cached and its file exists.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String cacheFileName) {
        // Sent after a load becomes current and after a merge-and-delete load is merged into the
        // current map.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String cacheFileName) {
        // Used for cancelled loads and for cancelled saves alike; only the FILENAME extra tells
        // them apart.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String cacheFileName, String key) {
        // The first argument goes into FROM_URI and the second into TO_PATH. deleteCachedFile
        // passes key and path, while deleteListener passes file name and key.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FROM_URI", cacheFileName);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.TO_PATH", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastGenericError() {
        // Carries an empty FILE extra and no ERROR_MESSAGE, for cases that have no message to
        // show.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError(String cacheFileName, String error) {
        // Used for delete failures; the FILE extra holds whatever first argument the caller gives.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILE", cacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader results. A result counts as its own when its stamped cache name
         * equals currentFileName, or when the current map holds the key. The current map is then
         * updated and the counter and pending set adjusted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.AUDIO_CACHE_FILENAME");
            // For example, a download stamped "a" that arrives after the service switched to "b"
            // gives false. The event still updates the current map if that map holds the key.
            final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.lannorex.aljafari.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    String path = intent.getStringExtra("com.lannorex.aljafari.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Records the key as pending even when another path started it, so
                    // isPendingDownload reports it from here on. The download count is not raised
                    // here.
                    addPendingDownload(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lannorex.aljafari.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.lannorex.aljafari.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // A separate if rather than else-if, but each action matches only one branch.
            if ("com.lannorex.aljafari.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.lannorex.aljafari.extra.TO_PATH");
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Sends the autoplay PendingIntent only when AUTOPLAY is true and the
                        // intent is present. A cancelled PendingIntent is ignored, and the
                        // download still counts as done.
                        if (intent.getBooleanExtra("com.lannorex.aljafari.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.lannorex.aljafari.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below. A download for the current file
                        // counts down even if its key is no longer pending.
                        boolean wasPendingDownload = isCurrentCache || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasPendingDownload) {
                            --activeDownloads;
                            // Clamped at zero so extra completions cannot drive the count
                            // negative. At zero, the dirty map is saved and stopForeground(true)
                            // also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs independently of the block above. A key that is in the current map but
                    // stamped with another file name updates both the current map and that other
                    // file.
                    if (!isCurrentCache) {
                        // this broadcast is destined to a cache other than the current one,
                        // so let a background service save the update to that cache file
                        String path = intent.getStringExtra("com.lannorex.aljafari.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent chainIntent = new Intent("com.lannorex.aljafari.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader broadcast first, including
                            // AUTOPLAY and its PendingIntent when present, then adds the cache
                            // name, key and path under the updater's own extra names.
                            chainIntent.putExtras(intent.getExtras());
                            chainIntent.putExtra("com.lannorex.aljafari.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            chainIntent.putExtra("com.lannorex.aljafari.extra.KEY", key);
                            chainIntent.putExtra("com.lannorex.aljafari.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, chainIntent);
                        }
                    }
                }
            }
            // Progress only refreshes the notification; it changes no map item and no counter.
            if ("com.lannorex.aljafari.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    long progress = intent.getLongExtra("com.lannorex.aljafari.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.lannorex.aljafari.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.lannorex.aljafari.extra.TO_PATH");
                    if (fileName != null) {
                        // Keeps only the file name, for example "/sdcard/audio/track.mp3" becomes
                        // "track.mp3". A backslash is looked for only when there is no slash, and
                        // a name with no separator is used whole.
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    } else {
                        fileName = "";
                    }
                    // Notifying under the id given to startForeground updates the foreground
                    // notification in place. setProgress takes ints, so both byte counts are
                    // narrowed; for example, 5000000 of 10000000 bytes shows the bar half full.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int)size, (int)progress, false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.lannorex.aljafari.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // The status is set for any matched key, but the pending set and the counter
                    // change only for the current file or a key that is still pending.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lannorex.aljafari.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // An error with a message is broadcast without a FILE extra; one without a
                    // message falls back to the generic error.
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    // broadcast the error message or a generic service error to trigger a warning
                    String message = intent.getStringExtra("com.lannorex.aljafari.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.lannorex.aljafari.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastGenericError();
                    }
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. A normal load of the current file makes the loaded map
         * current. A MERGE_AND_DELETE load folds another file's map into the current name and
         * removes that file. Results for other names only end the running load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lannorex.aljafari.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.lannorex.aljafari.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A name equal to currentFileName is never merged into itself; merged
                        // stays false and nothing is broadcast.
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                !cacheFileName.equals(currentFileName)) {
                            // find the other cache
                            AudioCacheMap otherCache = AudioCacheService.findCache(cacheFileName);
                            if (otherCache != null) {
                                // connect the other cache to listeners
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;
                                // merge the current cache into it, if needed
                                if (otherCache != currentCache && currentCache != null) {
                                    otherCache.merge(currentCache);
                                }
                                // replace the current cache
                                currentCache = otherCache;
                                // The current file name now maps to the merged map; the other name
                                // is removed from the registry below.
                                registerCache(currentFileName, currentCache);
                                // delete the source file
                                File file = getFileStreamPath(cacheFileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public final void onFinished(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // update the preferences file
                                markNotFound(AudioCacheService.this, cacheFileName);
                                // unregister other cache
                                if (cacheFileName != null && cacheFileName.length() > 0 &&
                                        cachesByName != null)
                                    cachesByName.remove(cacheFileName);
                                merged = true;
                            }
                            // if merge has not happened (because the other cache is not known)
                            // ignore this switch request
                        }
                        if (merged) {
                            // Marking the map dirty makes the next saveIfDirty write the merged
                            // items under the current file name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else if (cacheFileName.equals(currentFileName)) {
                        // Passing true merges items gathered in the current map during the load
                        // into the loaded map before it becomes current.
                        switchToCache(cacheFileName, true);
                        if (cacheFileName != null && cacheFileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // Marks the loaded map dirty, so the next saveIfDirty writes it back under
                        // its name.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingFileName = "";
                    }
                    // A load of another file leaves its map registered and ends the load.
                    else if (cacheFileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.lannorex.aljafari.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
                // Cancellations for a name other than the running load are ignored.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.lannorex.aljafari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
                // A merge source that is missing is only recorded in preferences. No error is
                // broadcast, and loadingFileName is left as it is.
                if (intent.getBooleanExtra("com.lannorex.aljafari.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                    return;
                }
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
            else if ("com.lannorex.aljafari.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
                // Errors while loading a merge source are dropped silently.
                if (intent.getBooleanExtra("com.lannorex.aljafari.extra.MERGE_AND_DELETE", false))
                    return;
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
        }
    }


    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver results for the save named in savingFileName; results for other
         * names are ignored. Each outcome ends the save and starts any load that was deferred
         * behind it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lannorex.aljafari.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // Only a confirmed save moves this time forward, so hasUnsavedChanges turns
                    // false.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lannorex.aljafari.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILENAME", cacheFileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before startLoading, because startLoading defers any load whose name
                    // equals savingFileName and would otherwise defer this one again.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.lannorex.aljafari.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSavedTime unchanged, so the map stays dirty and
                    // the next saveIfDirty tries again.
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.lannorex.aljafari.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A failed save also leaves the map dirty; only the generic error is
                    // broadcast, without the file name.
                    broadcastGenericError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }


    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads that were written into a cache file
         * other than the current one, keyed by the KEY and PATH extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lannorex.aljafari.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lannorex.aljafari.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lannorex.aljafari.extra.PATH");
                    // Sends the autoplay PendingIntent when AUTOPLAY is set, the same way the
                    // downloader receiver does.
                    if (intent.getBooleanExtra("com.lannorex.aljafari.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.lannorex.aljafari.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // True only if this service still tracks the key. When the downloader receiver
                    // already counted it down, because the key was also in the current map, the
                    // else branch only broadcasts.
                    boolean wasPendingDownload = isPendingDownload(key);
                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lannorex.aljafari.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lannorex.aljafari.extra.KEY");
                // Cancel and error outcomes act only on keys that are still pending. They release
                // the key and count down, but broadcast nothing.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.lannorex.aljafari.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lannorex.aljafari.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Writes "notfound_" plus the cache name as true into the private preferences file
     * "AudioCacheService". apply writes asynchronously, and a null or empty name writes nothing.
     */
    static private void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

}
