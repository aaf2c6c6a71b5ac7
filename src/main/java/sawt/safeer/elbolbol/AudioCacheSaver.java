/*
 * Writes the map registered under the request's FILENAME extra to the private file of that name,
 * on the IntentService worker thread, then broadcasts SAVED or ERROR with the name. It runs as a
 * foreground service and posts the notification from foregroundNotification, which
 * AudioCacheUpdater reuses.
 */
package sawt.safeer.elbolbol;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Service that writes a registered audio cache map to the app's private file named by its key.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Notification for the cache services that are started in the foreground
     */
    static Notification foregroundNotification(Context context)
    {
        // Uses the audio_cache notification channel. Both services post under the same
        // notification id, so they share one ongoing notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //Started as a foreground service, so it must go to the foreground at once
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key=intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
        AudioCacheMap map=AudioCacheService.findMap(key);
        // Stays ERROR when writing throws, or when no map is registered under the name, in which
        // case no file is opened.
        String event="ERROR";

        if (map!=null)
        {
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out=openFileOutput(key, MODE_PRIVATE))
            {
                map.write(out);
                event="SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent result=new Intent("sawt.safeer.elbolbol.AudioCacheSaver.broadcast."+event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("sawt.safeer.elbolbol.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
