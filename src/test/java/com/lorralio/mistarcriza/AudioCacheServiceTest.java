/*
 * Exercises the audio cache service end to end under Robolectric against a local HTTP server on a
 * free port. The server sends a fixed byte pattern for any path beginning with /song, an HTML page
 * at /page and a 404 for everything else. Each test delivers intents through AppStart, lets the
 * queued work settle, and then checks the broadcast actions, the item statuses, the files on disk
 * and any saved cache files. The service is started once in the setup, and tests also call it
 * directly or through a bound control.
 */
package com.lorralio.mistarcriza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Expected audio body, 100000 bytes, refilled in the setup before every test and compared byte
     * for byte with the downloaded file.
     */
    private static final byte[] SONG = new byte[100000];

    /**
     * Extra that names a cache file for the save, load and loader intents, written out as a
     * literal here.
     */
    private static final String EXTRA_FILENAME = "com.lorralio.mistarcriza.extra.FILENAME";

    /**
     * Delivers intents, keeps every broadcast in its list and settles pending work; all the
     * helpers below go through it.
     */
    private final AppStart start = new AppStart();

    private HttpServer server;

    private String song;

    private AudioCacheService service;


    @Before
    public void serve() throws Exception
    {
        // The cast keeps only the low eight bits, so index 37 gives 259 and stores 3; this
        // repeating pattern lets a byte-by-byte compare catch shifted or cut-off content.
        for (int i = 0; i < SONG.length; i++)
        {
            SONG[i] = (byte)(i * 7);
        }
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Any path starting with /song is served, so /song2.mp3 works as a second song in the
            // save test.
            boolean found = exchange.getRequestURI().getPath().startsWith("/song");
            boolean html = exchange.getRequestURI().getPath().equals("/page");
            // Every response except /page is labelled audio/mpeg, even the 404, so the
            // missing-file case fails on its status code and not on its content type.
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends no body, so the HTML page and the 404 both arrive empty; only
            // the song has a fixed length.
            exchange.sendResponseHeaders((found || html) ? 200 : 404, found ? SONG.length : -1);
            try (OutputStream body = exchange.getResponseBody())
            {
                if (found)
                {
                    body.write(SONG);
                }
            }
        });
        server.start();
        // The full URL serves both as the download source and as the cache key.
        song = url("/song.mp3");
        // deliver returns the service instance, which is kept so the tests can query its cache
        // directly.
        service = (AudioCacheService)start.deliver(intent(AudioCacheService.ACTION_START));
    }


    @After
    public void stop()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }


    private String url(String path)
    {
        // Builds the URL from the port the server actually bound to.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }


    private Intent intent(String action)
    {
        return new Intent(action, null, start.app, AudioCacheService.class);
    }


    private Intent download(String key)
    {
        return intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, key);
    }


    // runs the intents and returns the broadcasts' actions, without STATUS_CHANGE
    private List<String> run(Intent... intents)
    {
        // Broadcasts from earlier calls are dropped, so each result holds only this call's
        // answers.
        start.broadcasts.clear();
        for (Intent intent : intents)
        {
            start.deliver(intent);
        }
        start.settle();
        List<String> answers = new ArrayList<>();
        for (Intent broadcast : start.broadcasts)
        {
            if (!broadcast.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE))
            {
                // Removes the shared action prefix, leaving names such as DOWNLOADED.
                answers.add(broadcast.getAction().substring("com.lorralio.mistarcriza.AudioCache.broadcast.".length()));
            }
        }
        return answers;
    }


    private AudioCacheMap readCacheFile(String filename) throws Exception
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(start.app.getFileStreamPath(filename)))))
        {
            // Reads the map back from the app's private files, in the same format the service
            // saves.
            return AudioCacheMap.read(in);
        }
    }


    @Test
    public void downloadsAFileIntoTheCacheOnceAndPlaysIt() throws Exception
    {
        // A broadcast with the action "play" shows whether autoplay fired; it is immutable because
        // no extras need to be filled in.
        PendingIntent autoplay = PendingIntent.getBroadcast(start.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"),
                run(download(song).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay)));

        String path = service.getFilePath(song);
        assertTrue(service.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The first broadcast the shadow recorded is the autoplay intent.
        assertEquals("play", shadowOf(start.app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a key already cached is answered at once and starts nothing
        assertEquals(List.of("ALREADY_IN_CACHE"), run(download(song)));
        // start.broadcasts is not filtered, so the ALREADY_IN_CACHE answer sits at index 1, behind
        // one status change.
        assertEquals(path, start.broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());

        // an overwrite downloads the file anew and deletes the old one
        assertEquals(List.of("DELETED", "DOWNLOADING", "DOWNLOADED"),
                run(download(song).putExtra(AudioCacheService.EXTRA_OVERWRITE, true)));
        // The old path is gone while the current one exists, so the overwrite stored the file
        // under a new path.
        assertFalse(new File(path).exists());
        assertTrue(new File(service.getFilePath(song)).exists());
    }


    @Test
    public void aRefusedOrMissingDownloadEndsInErrorWithNoFile() throws Exception
    {
        String page = url("/page");
        String missing = url("/missing.mp3");

        // /page answers 200 but with text/html, and /missing.mp3 answers 404; each first reports
        // DOWNLOADING and then ERROR.
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), run(download(page), download(missing)));

        for (String key : new String[] {page, missing})
        {
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertFalse(service.isCached(key));
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        // For the refused page, the error message names the content type it got.
        assertTrue(start.broadcasts.stream().anyMatch(broadcast ->
                String.valueOf(broadcast.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)).contains("text/html")));
    }


    @Test
    public void deletesACachedFile() throws Exception
    {
        run(download(song));
        String path = service.getFilePath(song);

        assertEquals(List.of("DELETED"), run(intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song)));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(song));
        // A delete keeps the item but sets it back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(song).status);

        // a file that is gone already only leaves the cache
        run(download(song));
        // The file is removed behind the service's back, yet delete still succeeds and only drops
        // the entry.
        assertTrue(new File(service.getFilePath(song)).delete());
        assertTrue(service.delete(song));
        assertFalse(service.isCached(song));

        // a file that can't be deleted is reported
        run(download(song));
        path = service.getFilePath(song);
        // A non-empty directory in place of the file makes File.delete fail.
        assertTrue(new File(path).delete() && new File(path, "inside").mkdirs());
        assertEquals(List.of("ERROR"), run(intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song)));
        assertEquals("Unable to delete file " + path,
                start.broadcasts.get(start.broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // When the delete fails, the entry stays cached.
        assertTrue(service.isCached(song));
        // Removes the directory's content so nothing is left behind.
        assertTrue(new File(path, "inside").delete());
    }


    @Test
    public void savesTheCacheToAFileWhenAskedOrChanged() throws Exception
    {
        run(download(song));

        assertEquals(List.of("SAVED"), run(intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(EXTRA_FILENAME, "songs.cache")));
        AudioCacheMap saved = readCacheFile("songs.cache");
        // The saved file holds the entry together with the same path the service reports.
        assertTrue(saved.isCached(song));
        assertEquals(service.getFilePath(song), saved.getPath(song));

        // nothing changed since the save
        assertEquals(List.of(), run(intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(EXTRA_FILENAME, "songs.cache")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)));

        // the end of the last download saves the current cache file
        run(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "songs.cache"));
        // With songs.cache loaded as the current cache, finishing the last download saves it again
        // without being asked.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), run(download(url("/song2.mp3"))));
        assertTrue(readCacheFile("songs.cache").isCached(url("/song2.mp3")));
    }


    @Test
    public void loadsACacheFileAsTheCurrentCache() throws Exception
    {
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(song, "/music/song.mp3");
        cache.setPinned(song, true);
        // Writes the cache file directly, so the load below is the only thing that can put the
        // entry into the service.
        AudioCacheSaver.writeFile(start.app, "songs.cache", cache);

        assertEquals(List.of("LOADED"), run(intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(EXTRA_FILENAME, "songs.cache")));
        assertTrue(service.isCached(song));
        assertEquals("/music/song.mp3", service.getFilePath(song));

        // A cache file that does not exist is answered with ERROR.
        assertEquals(List.of("ERROR"), run(intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(EXTRA_FILENAME, "missing.cache")));
    }


    @Test
    public void aMergeAndDeleteLoadFoldsTheCurrentCacheInAndDropsTheFile() throws Exception
    {
        run(download(song));
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("other", "/music/other.mp3");
        other.setPinned("other", true);
        AudioCacheSaver.writeFile(start.app, "old.cache", other);

        // The loader is addressed by its class, and its merge-and-delete extra is written as a
        // literal.
        assertEquals(List.of("LOADED"), run(new Intent(start.app, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "old.cache")
                .putExtra("com.lorralio.mistarcriza.extra.MERGE_AND_DELETE", true)));

        assertTrue(service.isCached("other"));
        assertTrue(service.isCached(song));
        // The merge leaves both entries in the current cache and deletes the old file.
        assertFalse(start.app.getFileStreamPath("old.cache").exists());
        // The deleted file is also remembered as not found.
        assertTrue(AudioCacheService.wasMarkedNotFound(start.app, "old.cache"));
    }


    @Test
    public void aBoundClientControlsTheCache()
    {
        // A bind intent with no action returns a local binder that hands out the service's control
        // interface.
        @SuppressWarnings("unchecked")
        AudioCacheControl control = ((LocalBinder<AudioCacheControl>)service.onBind(intent(null))).getService();

        control.setStatus("key", CacheItem.Status.QUEUED);
        control.setProgress("key", 40);
        // Settling delivers the status broadcast that setStatus queued.
        start.settle();

        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, start.broadcasts.get(0).getAction());
        assertEquals("QUEUED", start.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertTrue(control.contains("key"));
        assertEquals(40, control.getItem("key").progress);
        assertFalse(control.isCached("key"));
    }


    @Test
    public void aDownloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception
    {
        AudioCacheSaver.writeFile(start.app, "first.cache", new AudioCacheMap(null));
        run(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "first.cache"));

        // the download is started for first.cache, then the service moves to second.cache
        start.deliver(download(song));
        start.deliver(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "second.cache"));
        // once for the current cache, once more when the updater has recorded it
        assertEquals(2, Collections.frequency(run(), "DOWNLOADED"));
        // The first file gets the entry because the download was started while that file was
        // current.
        AudioCacheMap recorded = readCacheFile("first.cache");
        assertTrue(recorded.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(song).status);
        assertEquals(service.getFilePath(song), recorded.getPath(song));
    }


    @Test
    public void aCacheRegisteredUnderAFileBecomesCurrentWithoutALoad()
    {
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPinned("key", true);
        // Registered in the static registry, so setCurrentCache finds this very object instead of
        // reading a file.
        AudioCacheService.registerCache("registered.cache", cache);

        service.setCurrentCache("registered.cache", false);

        assertSame(cache, AudioCacheService.findCache("registered.cache"));
        assertTrue(service.contains("key"));
        // Switching to a registered cache sends no broadcast.
        assertTrue(start.broadcasts.isEmpty());
    }
}
