/*
 * Keyed operations on the audio cache: lookups of an entry, its file path and cached state,
 * setters of status, progress and pin, and calls that start, download or delete a key's file.
 */
package com.lorralio.mistarcriza;

import android.app.PendingIntent;

/**
 * What a client bound to the AudioCacheService may ask of it.
 */
public interface AudioCacheControl
{
    boolean contains(String key);

    CacheItem getItem(String key);

    String getFilePath(String key);

    boolean isCached(String key);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setPinned(String key, boolean pinned);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent piAutoplay);

    boolean delete(String key);

    boolean download(String key);
}
