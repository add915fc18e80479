package com.lannorex.aljafari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download finished for a cache other than the current one: marks KEY cached and
 * DOWNLOADED at PATH in that cache, writes its file and reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lannorex.aljafari.extra.KEY");
        String path = intent.getStringExtra("com.lannorex.aljafari.extra.PATH");
        Intent broadcastIntent = new Intent("com.lannorex.aljafari.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.findCache(cacheFileName);
            if (cache == null)
                cache = AudioCacheMap.read(this, cacheFileName);
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, cacheFileName);
            broadcastIntent.setAction("com.lannorex.aljafari.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as the start intent had them.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
