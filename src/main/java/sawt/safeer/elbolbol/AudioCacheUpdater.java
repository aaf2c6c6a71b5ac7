/*
 * Records a finished download under its key in the cache named by AUDIO_CACHE_FILENAME and writes
 * that cache to its private file, on the IntentService worker thread in the foreground. If the
 * cache has a registered map, that map is changed, so its listeners see the update; otherwise the
 * cache is read from its file or started empty. A SAVED broadcast hands back the path and the
 * autoplay extras so playback can go on, while ERROR carries only the key.
 */
package sawt.safeer.elbolbol;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service that records a finished download in a cache other than the current one and saves
 * that cache's file.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //Started as a foreground service, so it must go to the foreground at once
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheName=intent.getStringExtra("sawt.safeer.elbolbol.extra.AUDIO_CACHE_FILENAME");
        String key=intent.getStringExtra("sawt.safeer.elbolbol.extra.KEY");
        String path=intent.getStringExtra("sawt.safeer.elbolbol.extra.PATH");
        Intent result;

        try
        {
            //The cache's registered map, else its file, else a new map
            AudioCacheMap map=AudioCacheService.findMap(cacheName);
            if (map==null)
            {
                map=new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                // Checking first means a missing file starts an empty cache instead of failing. A
                // file that exists but cannot be read sends ERROR and is not rewritten.
                if (getFileStreamPath(cacheName).exists())
                {
                    try (InputStream in=openFileInput(cacheName))
                    {
                        map.read(in);
                    }
                }
            }

            // Only the last path part is kept, e.g. song-1.mp3 from a path ending in
            // audio/song-1.mp3, because getPath rebuilds paths from getDirectory; a file saved
            // elsewhere is not found that way. Status is set last, so its listener sees the name
            // and the cached flag already in place.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out=openFileOutput(cacheName, MODE_PRIVATE))
            {
                map.write(out);
            }

            result=new Intent("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("sawt.safeer.elbolbol.extra.PATH", path);
            result.putExtra("sawt.safeer.elbolbol.extra.AUTOPLAY",
                    intent.getBooleanExtra("sawt.safeer.elbolbol.extra.AUTOPLAY", false));
            Parcelable autoplayIntent=intent.getParcelableExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT");
            result.putExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result=new Intent("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.ERROR");
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("sawt.safeer.elbolbol.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
