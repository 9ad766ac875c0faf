/*
 * Tracks which audio files are downloaded, pinned or failed for one named cache file at a time,
 * and keeps that map in step with helper services that download, load, save and update caches. A
 * download request goes through startDownload, which starts FileDownloader, counts the download in
 * activeDownloads and pendingDownloads, and puts the service in the foreground. The nested
 * receivers take the helpers' local broadcasts, update the current map, release the count, and
 * re-broadcast the outcome under this service's own actions. When the count drops back to zero,
 * unsaved changes are written through AudioCacheSaver and the foreground notification is removed.
 * The static cachesByName registry lets maps be found by file name across loads, saves and service
 * instances. onCreate must run before any broadcast helper or receiver, because it sets
 * localBroadcastManager and registers every receiver.
 */
package com.lorralio.mistarcriza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service through the actions in onStartCommand and as a bound service through
 * the LocalBinder returned by onBind, so a bound client can call the AudioCacheControl methods
 * near the end of the class directly.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheControl
{

    /**
     * Static, so it outlives one service instance and findCache works without one. Keys are cache
     * file names. Because a ConcurrentHashMap holds no null values, registerCache removes the
     * entry when it is given a null map instead of storing null.
     */
    private static Map<String, AudioCacheMap> cachesByName;


    // Keys of the downloads started by this service that have not finished yet
    private Set<String> pendingDownloads;


    /**
     * Incremented in startDownload just before startForeground, and decremented by the receivers
     * when a counted download finishes, is cancelled or fails. Example: two downloads started
     * gives 2; the first DOWNLOADED gives 1 and the service stays in the foreground; the second
     * gives 0, which triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;


    /**
     * Handles the replies of AudioCacheUpdater, which records downloads that belonged to another
     * cache file (see the forwarding branch of FileDownloaderReceiver). Its keys arrive in the KEY
     * extra, not in EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // SAVED means the updater has written the path into the other cache file. The
            // forwarded intent copied all the downloader's extras, so the autoplay flag and
            // pending intent are still present here.
            if (("com.lorralio.mistarcriza.AudioCacheUpdater.broadcast.SAVED".equals(action)))
            {
                String key = intent.getStringExtra("com.lorralio.mistarcriza.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path =
                            intent.getStringExtra("com.lorralio.mistarcriza.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent piAutoplay =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (piAutoplay != null)
                        {
                            // A cancelled PendingIntent only means nothing is played; the
                            // bookkeeping below still runs.
                            try
                            {
                                piAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException ignore)
                            {
                            }
                        }
                    }
                    // Only a key this service counted releases pendingDownloads and
                    // activeDownloads. An uncounted key still produces a DOWNLOADED broadcast, so
                    // listeners learn of it, but the counter stays unchanged.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                // An emptied set is dropped to null; isPending treats null as
                                // empty, and addPendingDownload creates a new set on the next
                                // start.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamping at zero keeps repeated end broadcasts for one key from driving
                        // the count negative. Only when the last counted download ends are the
                        // changes saved and the foreground notification removed, because
                        // stopForeground(true) also clears the notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lorralio.mistarcriza.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update only releases the counted download. Unlike SAVED, nothing is
                // broadcast to listeners.
                String key = intent.getStringExtra("com.lorralio.mistarcriza.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.lorralio.mistarcriza.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // An updater error is handled like a cancellation: the count is released silently
                // and no error broadcast is sent.
                String key = intent.getStringExtra("com.lorralio.mistarcriza.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * The set is created on first use. Adding a key that is already present keeps one entry, so
     * the DOWNLOADING broadcast and startDownload can both add the same key.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * A generic error with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, so listeners must
     * handle a missing message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Used when a specific key failed; the message is a ready-to-show string, such as the
     * unable-to-delete text built in deleteCallback.
     */
    final void broadcastErrorFor(String filename, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * The url argument is the cache key, sent as EXTRA_FROM_URI; path is the local file it was
     * stored at.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * The status is sent as the enum constant's name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy; the null check
     * there keeps registration to one per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Both hold System.currentTimeMillis values and start at 0, so a new instance counts as
     * unchanged until the first change. lastSaveTime is set only when the saver confirms the file
     * being saved; lastChangeTime is set by statusCallback and the loader receiver.
     */
    private long lastSaveTime;
    private long lastChangeTime;


    /**
     * With no registered map for filename, an empty map is created, registered and filled by
     * starting the loader. Otherwise the existing map gets this instance's callbacks and, when
     * notify is set, is merged with the map that was current until now. Example: items queued
     * under a temporary map while "a.json" loads are passed to mergeFrom once the loaded map for
     * "a.json" becomes current.
     */
    final void setCurrentCache(String filename, boolean notify)
    {
        AudioCacheMap cache = findCache(filename);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusCallback = statusCallback;

            registerCache(filename, currentCache);
            loadFile(filename);
        }
        else
        {
            cache.deleteCallback = deleteCallback;

            cache.statusCallback = statusCallback;

            if (notify)
            {
                AudioCacheMap oldCache = currentCache;
                if ((oldCache != null) && (cache != oldCache))
                {
                    cache.mergeFrom(oldCache);
                }
            }
            currentCache = cache;
        }
        // Set in both branches, so later saves, downloads and loader replies all refer to this
        // name.
        currentFilename = filename;
    }

    final void saveFile(String filename)
    {
        startSave(filename, currentCache);
    }


    /**
     * Empty names are ignored, and so is a second request for the file whose save is still
     * running; savingFilename is cleared by the saver receiver. The map is registered under the
     * name first, since the saver intent carries only the file name.
     */
    private void startSave(String filename, AudioCacheMap mapToSave)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if ((mapToSave != null) && (!filename.equals(savingFilename)))
            {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, mapToSave);

                saverIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // ContextCompat calls startForegroundService on API 26 and later and startService
                // below it.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }


    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSave(currentFilename, currentCache);
        }
    }


    /**
     * Example: a change at 1000 ms and the last save at 900 ms gives true; a save at 1200 ms
     * afterwards gives false.
     */
    private boolean isChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }


    /**
     * Skips empty names and a file whose load is already running. A load started here also clears
     * nextFilename if that file was queued, so the saver receiver does not start it a second time.
     */
    final void loadFile(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (!filename.equals(loadingFilename))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loaderIntent);

                if (filename.equals(nextFilename))
                {
                    nextFilename = "";
                }
            }
        }
    }


    /**
     * An empty string or null means no save is running; it holds the file name until the saver
     * answers.
     */
    private String savingFilename;

    /**
     * The file the loader is working on; loader replies for other names are ignored in the
     * CANCELLED, FILE_NOT_FOUND and ERROR cases.
     */
    private String loadingFilename;

    /**
     * A load waiting for the running save to end; each saver outcome starts it and clears it.
     */
    private String nextFilename = "";


    /**
     * An empty or null name is ignored; a null map removes the entry for that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cachesByName == null)
            {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cache != null)
            {
                cachesByName.put(filename, cache);
            }
            else
            {
                cachesByName.remove(filename);
            }
        }
    }


    /**
     * Returns null for an empty name, an empty registry or an unknown name, so callers must check
     * the result.
     */
    public static AudioCacheMap findCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cachesByName != null)
            {
                return cachesByName.get(filename);
            }
        }
        return null;
    }


    /**
     * Applies FileDownloader's broadcasts to the current map. processCache is true when the
     * broadcast names the current cache file; a broadcast for another file is still applied when
     * the current map already contains the key.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String intentFilename =
                intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: with currentFilename "a.json", a broadcast for "b.json" or without the
            // extra gives false.
            boolean processCache =
                (intentFilename != null)
                    && (intentFilename.equals(currentFilename));
            if (("com.lorralio.mistarcriza.FileDownloader.broadcast.DOWNLOADING".equals(action)))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    // DOWNLOADING marks the key as counted through addPendingDownload, so its
                    // later end broadcast releases the count.
                    if (processCache || currentCache.contains(key))
                    {
                        String pathname =
                                intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, pathname);
                    }
                }
            }
            if (("com.lorralio.mistarcriza.FileDownloader.broadcast.DOWNLOADED".equals(action)))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (processCache || currentCache.contains(key))
                    {
                        String pathname =
                            intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The file is pinned before the status changes, so anything reacting to
                        // DOWNLOADED already sees it pinned.
                        currentCache.setPinned(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay =
                            intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            PendingIntent piAutoplay =
                                intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (piAutoplay != null)
                            {
                                try
                                {
                                    piAutoplay.send();
                                }
                                catch (PendingIntent.CanceledException ignore)
                                {
                                }
                            }
                        }
                        // Computed before the key is removed below, because afterwards isPending
                        // would return false and the count would never be released.
                        boolean decrement = processCache || isPending(key);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, pathname);
                        if (decrement)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!processCache)
                    {
                        // The download belongs to another cache file: let the updater record it there
                        String pathname =
                                intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // All three strings must be non-empty. The updater intent copies every
                        // original extra first, then sets the cache file name and the KEY and PATH
                        // extras that AudioCacheUpdaterReceiver reads back.
                        if ((intentFilename != null) && (!intentFilename.isEmpty())
                             && (key != null) && (!key.isEmpty())
                             && (pathname != null) && (!pathname.isEmpty()))
                        {
                            Intent updaterIntent =
                                    new Intent("com.lorralio.mistarcriza.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                               getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intentFilename);
                            updaterIntent.putExtra("com.lorralio.mistarcriza.extra.KEY", key);
                            updaterIntent.putExtra("com.lorralio.mistarcriza.extra.PATH", pathname);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if (("com.lorralio.mistarcriza.FileDownloader.broadcast.PROGRESS".equals(action)))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (processCache || currentCache.contains(key))
                    {
                        // The long byte counts are narrowed to int for
                        // NotificationCompat.Builder.setProgress.
                        int progressBytes =
                            (int)intent.getLongExtra("com.lorralio.mistarcriza.extra.PROGRESS_BYTES", 0);
                        int totalBytes =
                            (int)intent.getLongExtra("com.lorralio.mistarcriza.extra.TOTAL_BYTES", 0);
                        String filename =
                            intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Only the last path component is shown, trying '/' before '\\'. Example:
                        // "/data/audio/song.mp3" shows "song.mp3"; a missing path shows empty
                        // text.
                        if (filename == null)
                        {
                            filename = "";
                        }
                        else
                        {
                            int index = filename.lastIndexOf('/');
                            if (index < 0)
                            {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0)
                            {
                                filename = filename.substring(index + 1);
                            }
                        }
                        // The one shared builder is reused and posted under the id used by
                        // startForeground, so the foreground notification is updated in place
                        // rather than duplicated.
                        Notification note =
                            getNotificationBuilder().setContentText(filename)
                                .setProgress(totalBytes, progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            else if (("com.lorralio.mistarcriza.FileDownloader.broadcast.CANCELLED".equals(action)))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (processCache || currentCache.contains(key))
                    {
                        // The status is set even for a key this service did not count, but the
                        // counter is released only for counted keys.
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean decrement = processCache || isPending(key);
                        if (decrement)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.lorralio.mistarcriza.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (processCache || currentCache.contains(key))
                    {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        String message =
                            intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is passed on; otherwise
                        // listeners get the generic error without a message.
                        if ((message != null) && (message.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        boolean decrement = processCache || isPending(key);
                        if (decrement)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Attached to every map this service makes current. It stamps lastChangeTime, which makes
     * saveIfChanged write the file, broadcasts the status, and forwards it to statusListener when
     * one is set.
     */
    private StatusListener statusCallback =
        new StatusListener()
        {

            @Override
            public void onStatusChanged(String key, CacheItem.Status status)
            {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChanged(key, status);
                if (statusListener != null)
                {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };


    /**
     * Turns a map's delete outcome into either a DELETED broadcast or an error carrying the
     * formatted unable-to-delete message.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback =
        new AudioCacheMap.CacheDeleteCallback()
        {
            @Override
            public void onDeleted(String key, String pathname, boolean deleted)
            {
                if (deleted)
                {
                    broadcastDeleted(key, pathname);
                }
                else
                {
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, pathname));
                }
            }
        };


    final void broadcastDownloading(String key, String pathname)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, pathname);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Applies AudioCacheLoader's replies. A normal load installs the map for the current file,
     * while a merge-and-delete load folds a loaded file into the current cache and removes that
     * file.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean mergeAndDelete =
                         intent.getBooleanExtra("com.lorralio.mistarcriza.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merge the loaded cache into the current one, then drop its file
                        if ((filename != null) && (filename.length() > 0)
                            && (!filename.equals(currentFilename)))
                        {
                            AudioCacheMap cache = findCache(filename);
                            if (cache != null)
                            {
                                cache.deleteCallback = deleteCallback;

                                cache.statusCallback = statusCallback;

                                // The current map is merged into the loaded one, which then
                                // becomes current and is registered under currentFilename, so the
                                // combined data is saved under the current name.
                                if ((cache != currentCache)
                                    && (currentCache != null))
                                {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;

                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the outcome of deleting it is not used.
                                File file = getFileStreamPath(filename);
                                String pathname = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean deleted)
                                        {
                                        }
                                    }).execute(pathname);
                                }
                                // The merged file is marked as not found in preferences, so
                                // wasMarkedNotFound reports true for it later, and its registry
                                // entry is dropped. Stamping lastChangeTime makes the next
                                // saveIfChanged write the merged data.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)
                                    && (cachesByName != null))
                                {
                                    cachesByName.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A plain load is applied only if its file is still the current one; a
                        // reply for a file that has since been replaced is ignored.
                        if (filename.equals(currentFilename))
                        {
                            // findCache in setCurrentCache returns the map registered under this
                            // name, and with notify true, the map used while loading is merged
                            // into it.
                            setCurrentCache(filename, true);
                            if (filename.equals(nextFilename))
                            {
                                nextFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress is reported as cancelled; a reply for any other name
                // is ignored.
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.lorralio.mistarcriza.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only recorded in preferences and
                // nothing is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.lorralio.mistarcriza.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are dropped; only the current load reports an
                // error.
                if (!mergeAndDelete)
                {
                    if ((filename != null) && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * Applies AudioCacheSaver's replies for the save in progress. Each outcome clears
     * savingFilename and then starts any load queued in nextFilename.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorralio.mistarcriza.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Only a confirmed save moves lastSaveTime; cancelled or failed saves leave
                    // the changes counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0))
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.lorralio.mistarcriza.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0))
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.lorralio.mistarcriza.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastError();
                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0))
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }


    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Name of the private SharedPreferences file holding the not-found markers.
     */
    private static final String PREFS_KEY_AUDIO_CACHE_SERVICE = "AudioCacheService";

    /**
     * Marker keys are this prefix plus the cache file name, for example "notfound_cache.json".
     */
    private static final String PREFS_KEY_NOT_FOUND_PREFIX = "notfound_";


    /**
     * filename must not be null, since its length is read without a check. An empty name returns
     * false without opening preferences, and so does a name that was never marked.
     */
    static boolean wasMarkedNotFound(Context ctx, String filename)
    {
        boolean marked = false;

        if (filename.length() > 0)
        {
            SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_KEY_AUDIO_CACHE_SERVICE, MODE_PRIVATE);
            if (prefs != null)
            {
                marked =
                    prefs.getBoolean(PREFS_KEY_NOT_FOUND_PREFIX + filename, false);
            }

        }

        return marked;
    }


    private static void markNotFound(Context ctx, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_KEY_AUDIO_CACHE_SERVICE, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor =
                    prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(PREFS_KEY_NOT_FOUND_PREFIX + filename, true);

                    // apply writes the preferences in the background without reporting failure,
                    // unlike commit.
                    editor.apply();
                }

            }
        }
    }


    /**
     * Empty until a load or setCurrentCache names a file; save and load requests without a file
     * name fall back to it.
     */
    String currentFilename = "";


    /**
     * localBroadcastManager is set first, because every registration below and every broadcast
     * helper uses it. The channel id "audio_cache" matches the one in getNotificationBuilder, and
     * it is created only on API 26 and later, where channels exist.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                new NotificationChannel("audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map created by the field initializer is kept unless it is null or the shared EMPTY
        // instance, which is replaced so this service never writes into it.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
        {
            currentCache = new AudioCacheMap(deleteCallback);
        }
        currentCache.statusCallback = statusCallback;
        // Each receiver is registered only when its field is null and only with the local manager,
        // so it hears broadcasts from this process alone.
        if (downloaderReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.lorralio.mistarcriza.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorralio.mistarcriza.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorralio.mistarcriza.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorralio.mistarcriza.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorralio.mistarcriza.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorralio.mistarcriza.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorralio.mistarcriza.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorralio.mistarcriza.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorralio.mistarcriza.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver , filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.lorralio.mistarcriza.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorralio.mistarcriza.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorralio.mistarcriza.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }


    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }


    /**
     * Each bind returns a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }


    /**
     * Built once and shared. Callers change the content text and progress on it before build, so
     * each notification reflects only the last values set.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }


    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;


    /**
     * ACTION_START and ACTION_SET_ITEM change nothing. START_NOT_STICKY keeps the system from
     * restarting the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        String action = intent.getAction();
        if (!action.equals(ACTION_START))
        {
            if (action.equals(ACTION_SAVE_CACHE))
            {
                // With no file name in the intent, the current file is used; if both are empty,
                // startSave ignores the request.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || (filename.length() == 0))
                {
                    if ((currentFilename != null) && (currentFilename.length() > 0))
                    {
                        filename = currentFilename;
                    }
                }
                boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // Example: with ONLY_IF_CHANGED set, a last change at 500 ms and a last save at
                // 700 ms, no save starts; without the flag it always starts.
                boolean doSave = (!onlyIfChanged) || isChangedSinceSave();
                if (doSave)
                {
                    saveFile(filename);
                }
            }
            else if (action.equals(ACTION_LOAD_CACHE))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || (filename.length() == 0))
                {
                    if ((currentFilename != null) && (currentFilename.length() > 0))
                    {
                        filename = currentFilename;
                    }
                }
                // The named file becomes current first, so the loader's answer is applied.
                currentFilename = filename;
                loadFile(filename);
            }
            else if (action.equals(ACTION_SET_ITEM))
            {
            }
            else if (action.equals(ACTION_DOWNLOAD))
            {
                // The autoplay pending intent is passed on to the downloader and fired by the
                // receivers once the file is stored.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent piAutoplay =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                startDownload(key,
                              overwrite,
                              autoplay,
                              piAutoplay);
            }
            else if (action.equals(ACTION_DELETE))
            {
                // The boolean result of delete is not reported back to the starter of this intent.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                delete(key);
            }
        }

        return Service.START_NOT_STICKY;
    }


    /**
     * Receivers are unregistered first, so no late broadcast touches the state being torn down.
     * Then any unsaved change is saved while currentCache is still set, and the map's callbacks
     * are cleared so it no longer calls back into this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null)
        {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }


    /**
     * Broadcast actions this service sends through the local broadcast manager for its listeners.
     */
    public static final String BROADCAST_SAVED = "com.lorralio.mistarcriza.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_LOADED = "com.lorralio.mistarcriza.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED = "com.lorralio.mistarcriza.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR = "com.lorralio.mistarcriza.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_DELETED = "com.lorralio.mistarcriza.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_DOWNLOADED = "com.lorralio.mistarcriza.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DOWNLOADING = "com.lorralio.mistarcriza.AudioCache.broadcast.DOWNLOADING";

    /**
     * Sent by startDownload when the key's file already exists and no overwrite was asked for.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lorralio.mistarcriza.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_STATUS_CHANGE = "com.lorralio.mistarcriza.AudioCache.broadcast.STATUS_CHANGE";


    /**
     * Extras shared with the helper services and with listeners of the broadcasts above.
     */
    static final String EXTRA_FILENAME = "com.lorralio.mistarcriza.extra.FILENAME";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.lorralio.mistarcriza.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_FROM_URI = "com.lorralio.mistarcriza.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.lorralio.mistarcriza.extra.TO_PATH";


    public static final String EXTRA_FILE = "com.lorralio.mistarcriza.extra.FILE";

    public static final String EXTRA_STATUS = "com.lorralio.mistarcriza.extra.STATUS";

    public static final String EXTRA_AUTOPLAY = "com.lorralio.mistarcriza.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT = "com.lorralio.mistarcriza.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_OVERWRITE = "com.lorralio.mistarcriza.extra.OVERWRITE";

    /**
     * Names the cache file a download belongs to, so FileDownloaderReceiver can tell downloads of
     * the current file from those of other files.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorralio.mistarcriza.extra.AUDIO_CACHE_FILENAME";

    static final String EXTRA_ERROR_MESSAGE = "com.lorralio.mistarcriza.extra.ERROR_MESSAGE";


    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_START = "com.lorralio.mistarcriza.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE = "com.lorralio.mistarcriza.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE = "com.lorralio.mistarcriza.AudioCache.action.LOAD_CACHE";

    private static final String ACTION_SET_ITEM = "com.lorralio.mistarcriza.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD = "com.lorralio.mistarcriza.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE = "com.lorralio.mistarcriza.AudioCache.action.DELETE";


    private StatusListener statusListener;


    /**
     * Java runs field initializers in order, and deleteCallback is declared earlier, so the map
     * gets a non-null callback here; statusCallback is attached in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);


    /**
     * This and the accessors below tolerate a null currentCache, which onDestroy leaves behind:
     * they return false, an empty item or an empty path, or do nothing.
     */
    public final boolean contains(String key)
    {
        return (currentCache != null) && currentCache.contains(key);
    }


    public final CacheItem getItem(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }


    public final String getFilePath(String key)
    {
        return (currentCache != null)
                ? currentCache.getPath(key)
                : "";
    }


    public final boolean isCached(String key)
    {
        return (currentCache != null)
                && currentCache.isCached(key);
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(key, status);
        }
    }


    public final void setProgress(String key, int progress)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(key, progress);
        }
    }

    
    public final void setPinned(String key, boolean pinned)
    {
        if (currentCache != null)
        {
            currentCache.setPinned(key, pinned);
        }
    }


    /**
     * Returns true when the key is already pending, already cached with its file present (after an
     * ALREADY_IN_CACHE broadcast), or newly started. Returns false for a null or empty key, a null
     * current map, or no network. Example: a cached key whose file was removed from disk is
     * downloaded again even without overwrite.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                 PendingIntent piAutoplay)
    {
        if (isPending(key))
        {
            return true;
        }
        else
        {
            if (currentCache != null)
            {
                if ((key != null) && (key.length() > 0))
                {
                    boolean doDownload = true;

                    if ((!overwrite) && currentCache.isCached(key))
                    {
                        String path = currentCache.getPath(key);
                        // The cache entry alone is not trusted; the file must exist on disk for
                        // the download to be skipped.
                        doDownload = !(new File(path).exists());
                        if (!doDownload)
                        {
                            currentCache.setStatus(key, CacheItem.Status.READY);

                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FROM_URI, key);
                            intent.putExtra(EXTRA_TO_PATH, path);
                            localBroadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }
                    if (doDownload)
                    {
                        // When offline, nothing is changed and false is returned, so callers can
                        // report that no download started.
                        if (NetworkUtils.isOnline())
                        {
                            currentCache.setStatus(key, CacheItem.Status.QUEUED);
                            // mkdirs returns false when the directory already exists; the result
                            // is not checked.
                            File dir = new File(currentCache.getDirectory());
                            dir.mkdirs();
                            // The path is allocated and stored before the downloader starts, so
                            // getFilePath answers for this key while it downloads.
                            String path = currentCache.allocatePath(key);
                            currentCache.setPath(key, path);
                            Intent intent =
                                    new Intent(this, FileDownloader.class);
                            intent.putExtra(EXTRA_FROM_URI, key);
                            intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(key));

                            // The downloader is asked for audio and told to reject HTML, and
                            // overwrite is always sent as false because the existing file was
                            // already checked above.
                            intent.putExtra("com.lorralio.mistarcriza.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                            intent.putExtra("com.lorralio.mistarcriza.extra.TIMESTAMP", System.currentTimeMillis());

                            if (piAutoplay != null)
                            {
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, piAutoplay);
                            }
                            intent.putExtra(EXTRA_OVERWRITE, false);
                            ArrayList<String> list = new ArrayList<>();

                            list.add("text/html");

                            intent.putStringArrayListExtra("com.lorralio.mistarcriza.extra.UNACCEPTABLE_MIME_TYPES", list);
                            // Only a download really started is counted and keeps the service in
                            // the foreground, until it finishes, is cancelled or fails.
                            Notification note =
                                    getNotificationBuilder().setContentText("")
                                            .build();
                            activeDownloads++;
                            startForeground(R.id.audio_download_notification, note);
                            startService(intent);
                            // Added after the downloader starts; the DOWNLOADING broadcast adds
                            // the same key again, which the set keeps only once.
                            addPendingDownload(key);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    LocalBroadcastManager localBroadcastManager;


    /**
     * Requires a current map, a non-empty key and a network connection, and returns true for any
     * cached key. An existing file is deleted in the background with the result broadcast later; a
     * missing file only resets the item.
     */
    public final boolean delete(final String key)
    {
        if ((currentCache != null)
            && (key != null)
            && (key.length() > 0)
            && (NetworkUtils.isOnline()))
        {
            if (currentCache.isCached(key))
            {
                final String path = currentCache.getPath(key);
                if ((path != null) && (path.length() > 0))
                {
                    if ((new File(path)).exists())
                    {
                        // Kept for the callback, which may run after onDestroy has released
                        // currentCache.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                        {
                            @Override
                            public void onResult(boolean deleted)
                            {
                                if (deleted)
                                {
                                    cache.setPinned(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                    else
                    {
                        // The file is already gone, so the item is just unpinned and set READY,
                        // without a DELETED broadcast.
                        currentCache.setPinned(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }


    /**
     * Safe to call when pendingDownloads is null or key is null; both give false.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null)
                && (key != null)
                && pendingDownloads.contains(key);
    }


    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean download(String key)
    {
        return startDownload(key,
            false, false, null);
    }

}
