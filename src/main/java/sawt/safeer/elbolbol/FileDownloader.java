/*
 * Handles one download per request on the IntentService worker thread. It checks the target path,
 * connects, rejects codes outside 2xx and unwanted content types, then copies the body to the file
 * while broadcasting progress. Each outcome is a local broadcast whose action ends in ERROR,
 * DOWNLOADING, PROGRESS, CANCELLED or DOWNLOADED. Every broadcast carries the request's URL, path,
 * cache name and autoplay extras, so receivers can tell requests apart. Destroying the service
 * stops a running copy at its next chunk.
 */
package sawt.safeer.elbolbol;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Service that downloads files over HTTP(S), one request at a time, off the main thread, and
 * reports through local broadcasts.
 */
public class FileDownloader extends IntentService
{
    /**
     * Least time between two progress broadcasts, in milliseconds
     */
    private static final long PROGRESS_INTERVAL=500;

    /**
     * Set when the service is destroyed, which stops a running download
     */
    private volatile boolean destroyed;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // The worker thread reads this after each chunk; volatile makes the change visible to it.
        destroyed=true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url=intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
        String path=intent.getStringExtra("sawt.safeer.elbolbol.extra.TO_PATH");
        File file=new File(path);

        // An existing file is kept unless OVERWRITE is true; the check comes before any connection
        // is made.
        if (file.exists() && !intent.getBooleanExtra("sawt.safeer.elbolbol.extra.OVERWRITE", false))
        {
            broadcastError(intent, "File already exists: "+path);
            return;
        }

        HttpURLConnection connection=null;
        try
        {
            connection=(HttpURLConnection) new URL(url).openConnection();
            String accept=intent.getStringExtra("sawt.safeer.elbolbol.extra.ACCEPT_HEADER");
            if (accept!=null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code=connection.getResponseCode();
            // Only 2xx codes go on; a 404, for example, sends ERROR with the message HTTP 404
            // followed by the server's reason phrase.
            if (code<200 || code>=300)
            {
                broadcastError(intent, "HTTP "+code+" "+connection.getResponseMessage());
                return;
            }

            String contentType=connection.getContentType();
            ArrayList<String> unacceptable=intent.getStringArrayListExtra("sawt.safeer.elbolbol.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, with parameters stripped and lowercased:
            // audio/MPEG; charset=x becomes audio/mpeg. List entries must therefore be lowercase
            // to match.
            if (contentType!=null && unacceptable!=null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                broadcastError(intent, "Unacceptable content type: "+contentType);
                return;
            }

            broadcast(intent, "DOWNLOADING");

            // This is -1 when the server gives no length, and it is passed on as is in
            // TOTAL_BYTES.
            long total=connection.getContentLengthLong();
            long count=0;
            // Starting at 0 means the first chunk always sends PROGRESS. After that at most one is
            // sent every 500 ms: chunks at 0, 200 and 600 ms after the first send two.
            long lastProgress=0;
            byte[] buffer=new byte[8192];
            try (InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(file))
            {
                int read;
                while ((read=in.read(buffer))>=0)
                {
                    // The check comes after a read and before the write, so the chunk just read is
                    // dropped; the partial file is closed before it is deleted.
                    if (destroyed)
                    {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }

                    out.write(buffer, 0, read);
                    count+=read;
                    if (System.currentTimeMillis()-lastProgress>=PROGRESS_INTERVAL)
                    {
                        lastProgress=System.currentTimeMillis();
                        Intent progress=createBroadcast(intent, "PROGRESS");
                        progress.putExtra("sawt.safeer.elbolbol.extra.PROGRESS_BYTES", count);
                        progress.putExtra("sawt.safeer.elbolbol.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Sent after the streams are closed, so the file is complete by the time receivers see
            // it.
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // Any I/O failure, from opening the connection to writing, deletes the file at the
            // path before the ERROR broadcast with the exception text.
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            // Runs on every exit, including the early returns after an error broadcast.
            if (connection!=null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast that carries the request's URL, path, cache name and autoplay extras
     */
    private Intent createBroadcast(Intent request, String event)
    {
        Intent intent=new Intent("sawt.safeer.elbolbol.FileDownloader.broadcast."+event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras missing from the request are put as null, so every broadcast has the same extra
        // names.
        for (String name : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
        {
            intent.putExtra("sawt.safeer.elbolbol.extra."+name, request.getStringExtra("sawt.safeer.elbolbol.extra."+name));
        }
        intent.putExtra("sawt.safeer.elbolbol.extra.AUTOPLAY", request.getBooleanExtra("sawt.safeer.elbolbol.extra.AUTOPLAY", false));
        Parcelable autoplayIntent=request.getParcelableExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT");
        intent.putExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private void broadcast(Intent request, String event)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, event));
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent=createBroadcast(request, "ERROR");
        intent.putExtra("sawt.safeer.elbolbol.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
