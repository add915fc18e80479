package com.lannorex.aljafari;

/**
 * One audio file of a cache: its key (the remote URI), local path, cached flag, download progress
 * and status. AudioCacheMap owns and changes the items it holds.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key;
    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item for an unknown key: no path, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
