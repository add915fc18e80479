/*
 * Persists a registered cache map on a foreground IntentService worker thread. It looks the map up
 * by FILENAME through AudioCacheService.findCache, writes it with AudioCacheMap.write and reports
 * the outcome in a local broadcast that carries the file name. AudioCacheUpdater reuses the
 * notification built here for its own foreground start.
 */
package com.lannorex.aljafari;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name and reports SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it and the updater go to the foreground at once.
     */
    static Notification foregroundNotification(Context context) {
        // Uses channel "audio_cache" with the system download icon; each call builds a new
        // notification, so the saver and the updater each post one under their own id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate covers every queued intent, because onCreate runs
        // once before the first onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(cacheFileName);
        // ERROR is the default, so both an unregistered name and a failed write are reported as
        // ERROR.
        String action = "com.lannorex.aljafari.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.write(this, cacheFileName);
                action = "com.lannorex.aljafari.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILENAME", cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
