/*
 * The contract a bound client uses to work with cache items keyed by their remote URI: per-key
 * queries and setters, plus requests to download or delete an item's file.
 */
package com.lannorex.aljafari;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService gets through ServiceBinder.getService().
 */
public interface AudioCacheProvider {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this with the item's key as the first argument.
         */
        void onStatusChanged(String cacheFileName, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setItemFlag(String key, boolean cached);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    String getItemPath(String key);

    String getItemFileName(String key);
}
