package com.lorralio.mistarcriza;

/**
 * One entry of the audio cache: where its file is, how its download stands and whether it is
 * kept.
 */
public class CacheItem
{
    public enum Status
    {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }


    /**
     * An empty path means no file. isCached and setPath call length() on it, so it must not be
     * null.
     */
    public volatile String path = "";

    public volatile Status status = Status.READY;

    public volatile int progress;

    public volatile boolean pinned;


    /**
     * A fresh item for a key that the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
