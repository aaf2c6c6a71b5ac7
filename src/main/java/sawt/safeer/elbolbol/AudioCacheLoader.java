/*
 * Runs on the IntentService worker thread: it opens the private file named by the request's
 * FILENAME extra, fills a new map of default capacity from it, and registers the map under that
 * name. It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The
 * broadcast echoes the file name and the MERGE_AND_DELETE flag, so the receiver knows what to do
 * next.
 */
package sawt.safeer.elbolbol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service that reads an audio cache map from the app's private file named by its key and
 * registers it under that key.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key=intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
        // No delete listener is set, so a file that is big enough to evict items while being read
        // deletes their cached files without notice.
        AudioCacheMap map=new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        String event;

        try (InputStream in=openFileInput(key))
        {
            map.read(in);
            AudioCacheService.registerMap(key, map);
            event="LOADED";
        }
        catch (FileNotFoundException e)
        {
            event="FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            event="ERROR";
        }

        Intent result=new Intent("sawt.safeer.elbolbol.AudioCacheLoader.broadcast."+event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("sawt.safeer.elbolbol.extra.FILENAME", key);
        result.putExtra("sawt.safeer.elbolbol.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("sawt.safeer.elbolbol.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
