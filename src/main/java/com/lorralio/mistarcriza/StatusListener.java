/*
 * AudioCacheMap.setStatus calls it with the key and its newly set status.
 */
package com.lorralio.mistarcriza;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
