/*
 * Runs each download request on the IntentService worker thread: it checks the HTTP status and
 * content type, streams the body into the target file and sends local broadcasts so listeners can
 * follow along. Every answer carries the request's extras, letting a receiver match it to its
 * download.
 */
package com.lorralio.mistarcriza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the URL of EXTRA_FROM_URI into the file of EXTRA_TO_PATH. Broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR, each with the extras of the request; a failed download leaves no
 * file behind.
 */
public class FileDownloader
        extends IntentService
{
    private static final String BROADCAST = "com.lorralio.mistarcriza.FileDownloader.broadcast.";

    private static final String EXTRA_PREFIX = "com.lorralio.mistarcriza.extra.";

    // bytes between two progress broadcasts
    private static final long PROGRESS_STEP = 64 * 1024;


    public FileDownloader()
    {
        super("FileDownloader");
    }


    private void broadcast(Intent answer)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }


    private static Intent answer(Intent request, String event)
    {
        // The action is the prefix plus the event, as in ...broadcast.PROGRESS; receivers must
        // list CATEGORY_DEFAULT in their filter to match it.
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }


    private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
    {
        // TOTAL_BYTES comes from getContentLengthLong, which is -1 when the server sends no
        // length.
        broadcast(answer(request, "PROGRESS")
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Sent before connecting, so it also comes before an ERROR for an unreachable host.
        broadcast(answer(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException and takes the common error
            // path.
            if ((code < 200) || (code > 299))
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the case lowered first: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg", so the refused list must hold lowercase types.
            if ((type != null) && (refused != null)
                && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long reportedBytes = 0;
            // Both streams close before the final broadcasts, so DOWNLOADED follows a fully
            // written, closed file.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With full 8192-byte reads, a PROGRESS goes out every eighth read, at 65536
                    // bytes, then 131072 and so on.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP)
                    {
                        reportedBytes = progressBytes;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // A closing PROGRESS reports the exact total, even for a file smaller than one step.
            broadcastProgress(intent, progressBytes, totalBytes);
            broadcast(answer(intent, "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Removes any partial file; the message extra is e.toString(), the exception class and
            // its message.
            file.delete();
            broadcast(answer(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
