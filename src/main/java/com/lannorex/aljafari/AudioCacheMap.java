package com.lannorex.aljafari;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key, least recently used first. Past its size the oldest item is
 * dropped and its cached file deleted. The service changes it on the main thread while the saver,
 * loader and updater read or write it on their own, hence the synchronized methods.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String cacheFileName, String key, boolean success);
    }

    /**
     * A marker for "no map"; the service never attaches listeners to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheProvider.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size)
                    return false;
                CacheItem item = eldest.getValue();
                File file = new File(item.path);
                if (item.cached && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleted(item.key, item.path, deleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getDirectory() {
        return CacheAccess.getDirectory();
    }

    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * A new path in getDirectory() named after the key's last path segment, numbered where a file
     * or another item already has that name.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || hasPath(file.getPath()); ++i)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getPath();
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path))
                return true;
        }
        return false;
    }

    /**
     * The other map's items join this one, replacing items with the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values())
                items.put(item.key, item);
        }
    }

    /**
     * Writes every item to the app's file of that name.
     */
    synchronized void write(Context context, String cacheFileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads the app's file of that name into a new map; a missing file throws
     * FileNotFoundException, a broken one IOException.
     */
    static AudioCacheMap read(Context context, String cacheFileName) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(cacheFileName)));
        try {
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                cache.items.put(item.key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return cache;
    }
}
