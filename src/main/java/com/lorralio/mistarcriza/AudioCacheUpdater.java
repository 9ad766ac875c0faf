package com.lorralio.mistarcriza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the service's current one: the key gets its path, is pinned and DOWNLOADED, and the file is
 * written again. Answers SAVED or ERROR with the extras of the request (key, path, autoplay).
 */
public class AudioCacheUpdater
        extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.lorralio.mistarcriza.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST = "com.lorralio.mistarcriza.AudioCacheUpdater.broadcast.";


    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or any other action is dropped, with no answer broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        // Reads EXTRA_AUDIO_CACHE_FILENAME, not the EXTRA_FILENAME that the loader and saver read.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.lorralio.mistarcriza.extra.KEY");
        String answer = "ERROR";
        try
        {
            // the registered map is the one in use; otherwise the file holds the cache
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null)
            {
                // A missing file throws FileNotFoundException and answers ERROR; no new file is
                // made.
                cache = AudioCacheLoader.readFile(this, filename);
            }
            // The path is set first, so an older file at another path is deleted before the key is
            // pinned and marked DOWNLOADED.
            cache.setPath(key, intent.getStringExtra("com.lorralio.mistarcriza.extra.PATH"));
            cache.setPinned(key, true);
            // A map read from the file has no listener. A registered map may call its listener
            // here, on this worker thread.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written back, including the entries not touched here.
            AudioCacheSaver.writeFile(this, filename, cache);
            answer = "SAVED";
        }
        catch (IOException | IllegalArgumentException e)
        {
            // a missing or damaged cache file
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + answer).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
