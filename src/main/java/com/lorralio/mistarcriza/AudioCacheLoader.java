package com.lorralio.mistarcriza;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files and registers its map under the file's name. Answers
 * LOADED, FILE_NOT_FOUND or ERROR with the extras of the request.
 */
public class AudioCacheLoader
        extends IntentService
{
    private static final String BROADCAST = "com.lorralio.mistarcriza.AudioCacheLoader.broadcast.";


    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }


    /**
     * Shared with AudioCacheUpdater. The caller handles a missing file (FileNotFoundException) and
     * an unknown status name (IllegalArgumentException).
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException
    {
        try (DataInputStream in =
                     new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            return AudioCacheMap.read(in);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR unless the file was both read and registered.
        String answer = "ERROR";
        try
        {
            // Only a fully read map reaches registerCache; a read that throws registers nothing.
            AudioCacheService.registerCache(filename, readFile(this, filename));
            answer = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            answer = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e)
        {
            // a damaged file or an unknown status name
        }
        // The request's extras come back with the answer, so a receiver can match it to its
        // filename.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + answer).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
