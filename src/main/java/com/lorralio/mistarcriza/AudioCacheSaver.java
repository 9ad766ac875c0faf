package com.lorralio.mistarcriza;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under a file name into that file of the app's files. Answers SAVED
 * or ERROR with the extras of the request.
 */
public class AudioCacheSaver
        extends IntentService
{
    private static final String BROADCAST = "com.lorralio.mistarcriza.AudioCacheSaver.broadcast.";


    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }


    /**
     * The notification that the saver and the updater show while they work, since both are started
     * as foreground services.
     */
    static Notification buildNotification(Context context)
    {
        // Posts on the "audio_cache" channel; on Android 8 and later that channel must exist for
        // the notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }


    static void writeFile(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            cache.write(out);
        }
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs once per instance, before the first intent. Saver and updater use one notification
        // id, so they post the same notification.
        startForeground(R.id.audio_download_notification, buildNotification(this));
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a registered map is saved. An unknown name answers ERROR and leaves the file alone.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String answer = "ERROR";
        if (cache != null)
        {
            try
            {
                writeFile(this, filename, cache);
                answer = "SAVED";
            }
            catch (IOException e)
            {
                // answered as an error
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + answer).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
