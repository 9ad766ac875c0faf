package com.lorralio.mistarcriza;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each key, the URL of a file, with its CacheItem. The service changes it on the
 * main thread while the loader, saver and updater read and write it on their own threads.
 *
 * A cache file holds an int count, then for each entry its key, path and status name as UTF
 * strings, its progress as an int and its pinned flag as a boolean.
 */
public class AudioCacheMap
{
    public interface CacheDeleteCallback
    {
        void onDeleted(String key, String pathname, boolean deleted);
    }


    /**
     * Shared by every holder; a setter called on it adds entries that all of them then see.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);


    volatile StatusListener statusCallback;

    volatile CacheDeleteCallback deleteCallback;

    /**
     * Other threads read and write it, hence the concurrent map. It takes no null key, so a setter
     * needs a key that is not null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();


    public AudioCacheMap(CacheDeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }


    public boolean contains(String key)
    {
        return (key != null) && items.containsKey(key);
    }


    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // A missing key gets a fresh item that is not in the map, never null. Changing that item
        // does not change the cache.
        return (item != null) ? item : CacheItem.empty();
    }


    public String getPath(String key)
    {
        return getItem(key).path;
    }


    public boolean isCached(String key)
    {
        CacheItem item = getItem(key);
        // Cached means pinned and with a path; a DOWNLOADED status alone does not count.
        return item.pinned && (item.path.length() > 0);
    }


    private CacheItem obtainItem(String key)
    {
        // Creates and stores a default item on first use, so a setter on an unknown key adds it.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }


    public void setStatus(String key, CacheItem.Status status)
    {
        obtainItem(key).status = status;
        // Read once into a local, since another thread may clear the field between the check and
        // the call.
        StatusListener listener = statusCallback;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }


    public void setProgress(String key, int progress)
    {
        obtainItem(key).progress = progress;
    }


    public void setPinned(String key, boolean pinned)
    {
        obtainItem(key).pinned = pinned;
    }


    /**
     * An older file of the key at another path is deleted, and the delete callback told.
     */
    public void setPath(String key, String path)
    {
        CacheItem item = obtainItem(key);
        String oldPath = item.path;
        item.path = path;
        // An empty old path means no file yet. The same path is never deleted, so setting it again
        // keeps the file.
        if ((oldPath.length() > 0) && !oldPath.equals(path))
        {
            File oldFile = new File(oldPath);
            if (oldFile.exists())
            {
                // The callback learns whether the delete worked; an old file that is already gone
                // is not reported.
                boolean deleted = oldFile.delete();
                CacheDeleteCallback callback = deleteCallback;
                if (callback != null)
                {
                    callback.onDeleted(key, oldPath, deleted);
                }
            }
        }
    }


    /**
     * The folder "audio" in the temporary folder, which Android sets to the app's cache folder.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }


    public String allocatePath(String key)
    {
        // A random name, so two downloads of one key never share a file. The folder is not created
        // here.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }


    /**
     * The other map's entries overwrite this one's.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Items are shared, not copied, so a later change to one shows in both maps.
        items.putAll(other.items);
    }


    public void write(DataOutputStream out) throws IOException
    {
        // Copied first, so the count written matches the entries that follow even while other
        // threads add keys.
        Map<String, CacheItem> snapshot = Map.copyOf(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            // Stored by name, so renaming or removing a Status value makes older files fail to
            // read with IllegalArgumentException.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.pinned);
        }
    }


    public static AudioCacheMap read(DataInputStream in) throws IOException
    {
        // A read map has no delete or status callback.
        AudioCacheMap map = new AudioCacheMap(null);
        // A negative count reads as an empty map.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.path = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.pinned = in.readBoolean();
            map.items.put(key, item);
        }
        return map;
    }
}
