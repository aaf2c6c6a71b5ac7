package sawt.safeer.elbolbol;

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
 * Service that manages audio cache and file downloads.
 */
public class AudioCacheService extends Service
        implements AudioCacheListener
{
    /**
     * Registry of audio cache maps by cache file name
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Time when the current map last changed
     */
    private long lastChangeTime;

    /**
     * Time when the cache was last saved
     */
    private long lastSaveTime;

    /**
     * Declared above currentMap on purpose, so it is already assigned when the currentMap
     * initializer passes it to the map constructor.
     */
    private AudioCacheMap.DeleteListener deleteListener=(key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        }
        else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Current audio cache map
     */
    AudioCacheMap currentMap=new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Current audio cache key
     */
    String currentKey="";

    /**
     * Audio cache saver broadcast receiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Key of the cache currently being saved
     */
    private String savingKey;

    /**
     * Time when the save of savingKey started
     */
    private long savingTime;

    /**
     * Audio cache loader broadcast receiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Key of the cache currently being loaded
     */
    private String loadingKey;

    /**
     * Audio cache updater broadcast receiver
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache key waiting to be loaded once the current save is done
     */
    private String pendingLoadKey="";

    /**
     * File downloader broadcast receiver
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Notification builder for progress display
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Notification manager
     */
    private NotificationManager notificationManager;

    /**
     * Concurrent active download count
     */
    private int activeDownloads;

    /**
     * Pending URLs
     */
    private Set<String> pendingUrls;

    /**
     * Listener for item status changes
     */
    private StatusListener listener;

    /**
     * Calls owner's status change listener and broadcasts changes
     */
    private StatusListener mapListener = (key, statusValue)-> {
        // Every status change stamps this, which is what saveIfChanged and the ONLY_IF_CHANGED
        // save check compare against.
        lastChangeTime = System.currentTimeMillis();

        //Notify anyone listening
        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.STATUS", statusValue.name());
        intent.putExtra("sawt.safeer.elbolbol.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

        if (listener!=null) {
            listener.onStatusChanged(key, statusValue);
        }
    };

    /**
     * Default audio cache capacity
     * @return capacity
     */
    static int defaultCapacity()
    {
        //Default cache capacity
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Keep a broadcast manager handy
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id must match the "audio_cache" id given to the
        // notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //Create default cache map
        if (currentMap==null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap=new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // The field initializer for currentMap runs before mapListener is assigned, since fields
        // initialise in textual order. The listener is therefore attached here, after
        // broadcastManager exists, which mapListener needs in order to send.
        currentMap.statusListener=mapListener;

        //Set up broadcast receiver for downloader messages
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("sawt.safeer.elbolbol.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("sawt.safeer.elbolbol.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("sawt.safeer.elbolbol.FileDownloader.broadcast.PROGRESS");
            filter.addAction("sawt.safeer.elbolbol.FileDownloader.broadcast.CANCELLED");
            filter.addAction("sawt.safeer.elbolbol.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        //Set up broadcast receiver for cache saver messages
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("sawt.safeer.elbolbol.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("sawt.safeer.elbolbol.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("sawt.safeer.elbolbol.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingKey="";
            }
        }

        //Set up broadcast receiver for cache loader messages
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingKey="";
            }
        }

        //Set up broadcast receiver for cache updater messages
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        //Unregister the download receiver
        if (downloaderReceiver !=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver =null;
        }

        //Unregister the saver receiver
        if (saverReceiver !=null)
        {
            //Unregister our receiver
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver =null;
            savingKey="";
        }

        //Unregister the loader receiver
        if (loaderReceiver !=null)
        {
            //Unregister our receiver
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver =null;
            loadingKey="";
        }

        if (updaterReceiver!=null)
        {
            //Unregister our receiver
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        //Preserve the map if it has changed
        saveIfChanged();

        //Destroy the cache
        if (currentMap!=null)
        {
            // A registered map stays in the static registry after this service is destroyed.
            // Detaching its listeners stops it from calling back into this instance.
            currentMap.statusListener=null;
            currentMap.deleteListener=null;
        }
        currentMap=null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        //To allow rebind
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Broadcast receiver for audio cache saver messages
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String                  action;

            action                  =intent.getAction();

            if ("sawt.safeer.elbolbol.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
                // Saver results for any other filename are ignored, so lastSaveTime only moves for
                // the save this service started. It takes the time that save started, so changes
                // made while it ran still count as unsaved. A pending load is started only after
                // the matching save ends, whether it was saved, cancelled or failed.
                if (fileName!=null && fileName.equals(savingKey))
                {
                    lastSaveTime=savingTime;

                    //Broadcast to whomever is listening
                    Intent newIntent = new Intent();
                    newIntent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("sawt.safeer.elbolbol.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(newIntent);

                    savingKey="";

                    //If a key to load is pending, load now
                    if (pendingLoadKey!=null && pendingLoadKey.length()>0)
                    {
                        // startLoading itself clears pendingLoadKey when the keys match. The
                        // assignment after it still clears the key when startLoading skipped it
                        // because that key is already loading.
                        startLoading(pendingLoadKey);
                        pendingLoadKey="";
                    }
                }
            }
            else if ("sawt.safeer.elbolbol.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingKey))
                {
                    //Notify listeners. This gives them a chance to react and show a notification (or not).
                    broadcastCancelled(fileName);
                    savingKey="";

                    //If a key to load is pending, load now
                    if (pendingLoadKey!=null && pendingLoadKey.length()>0)
                    {
                        startLoading(pendingLoadKey);
                        pendingLoadKey="";
                    }
                }
            }
            else if ("sawt.safeer.elbolbol.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingKey))
                {
                    //Notify anyone listening
                    broadcastError();
                    savingKey="";

                    //If a key to load is pending, load now
                    if (pendingLoadKey!=null && pendingLoadKey.length()>0)
                    {
                        startLoading(pendingLoadKey);
                        pendingLoadKey="";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache loader messages
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String                  action;

            action                  =intent.getAction();

            if ("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");

                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeChildren = intent.getBooleanExtra("sawt.safeer.elbolbol.extra.MERGE_AND_DELETE", false);
                    // MERGE_AND_DELETE path. The loaded map absorbs the current map, becomes
                    // current under the unchanged currentKey, and then the loaded key's file,
                    // registry entry and status are retired. A load of the current key itself is
                    // skipped here.
                    if (mergeChildren) {
                        //Merge the current map into the loaded map, then delete the loaded map's file
                        if (!fileName.equals(currentKey)){
                            AudioCacheMap parent = findMap(fileName);
                            if (parent != null) {
                                //Make sure the parent is mapped to current listeners
                                parent.deleteListener = deleteListener;
                                parent.statusListener = mapListener;
                                // Merging only distinct objects avoids folding the current map
                                // into itself.
                                if (parent != currentMap && currentMap!=null) {
                                    parent.merge(currentMap);
                                }
                                currentMap = parent;
                                // Re-point the registry at the object that is now current, so
                                // findMap(currentKey) and later saves see the merged map.
                                registerMap(currentKey, currentMap);

                                //Delete the parent map file
                                File source = getFileStreamPath(fileName);
                                String sourcePath = source.getAbsolutePath();
                                if (source.exists()) {
                                    // The delete result is not used. The key is retired whether or
                                    // not the file removal succeeds.
                                    new FileDeleteTask((boolean result)->{
                                    }).execute(sourcePath);
                                }
                                // Writes the "notfound_<key>" flag in the "AudioCacheService"
                                // preferences with apply(), which returns before the value reaches
                                // disk.
                                markNotFound(AudioCacheService.this, fileName);

                                //Remove from registry
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }

                                //Notify listeners
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentKey))
                    {
                        //Merge the current map into the one just loaded and switch
                        switchCache(fileName, true);

                        //The pending key has just been loaded
                        if (fileName.equals(pendingLoadKey)) {
                            pendingLoadKey="";
                        }

                        //Notify listeners
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingKey = "";
                    }
                }
            }
            else if ("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
                if (fileName!=null && fileName.equals(loadingKey))
                {
                    //Notify listeners. This gives them a chance to react and show a notification (or not).
                    broadcastCancelled(fileName);
                    loadingKey="";
                }
            }
            else if ("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
                boolean mergeChildren = intent.getBooleanExtra("sawt.safeer.elbolbol.extra.MERGE_AND_DELETE", false);

                // A missing file during a merge only records the not-found flag. It sends no error
                // and leaves loadingKey alone, as does the ERROR case below.
                if (mergeChildren)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName!=null && fileName.equals(loadingKey))
                {
                    //Notify listeners. This gives them a chance to react and show a notification (or not).
                    broadcastError();

                    loadingKey="";
                }
            }
            else if ("sawt.safeer.elbolbol.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
                boolean mergeChildren = intent.getBooleanExtra("sawt.safeer.elbolbol.extra.MERGE_AND_DELETE", false);
                if (!mergeChildren && fileName!=null && fileName.equals(loadingKey))
                {
                    //Notify anyone listening
                    broadcastError();

                    loadingKey="";
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache updater messages
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action                  =intent.getAction();

            if ("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("sawt.safeer.elbolbol.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("sawt.safeer.elbolbol.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("sawt.safeer.elbolbol.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A cancelled PendingIntent is ignored, and the download still completes
                        // normally.
                        PendingIntent pendingIntent = intent.getParcelableExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //Do nothing
                            }
                        }
                    }

                    //If we initiated this download then handle final wrapup
                    if (isPending(key))
                    {
                        //Remove from pending list
                        if (pendingUrls!=null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls=null;
                            }
                        }

                        //Notify listeners that file download completed
                        broadcastDownloaded(key, path);

                        //Cancel notification
                        activeDownloads--;
                        // Same wrap-up as endDownload, for downloads that the updater finished for
                        // keys this service still has pending.
                        if (activeDownloads<=0)
                        {
                            activeDownloads=0;

                            //Ensure caches are preserved
                            saveIfChanged();

                            //Remove notification
                            stopForeground(true);
                        }
                    }
                    else //Otherwise, just broadcast the result in case the download was started by someone else.
                    {
                        //Notification caller that file download completed
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("sawt.safeer.elbolbol.extra.KEY");
                if (key!=null && key.length()>0)
                {
                    //If we initiated this download then handle final wrapup
                    if (isPending(key))
                    {
                        //Remove from pending list
                        if (pendingUrls!=null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls=null;
                            }
                        }

                        //Cancel notification
                        activeDownloads--;
                        if (activeDownloads<=0)
                        {
                            activeDownloads=0;

                            //Ensure caches are preserved
                            saveIfChanged();

                            //Remove notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("sawt.safeer.elbolbol.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("sawt.safeer.elbolbol.extra.KEY");
                if (key!=null && key.length()>0)
                {
                    //If we initiated this download then handle final wrapup
                    if (isPending(key))
                    {
                        //Remove from pending list
                        if (pendingUrls!=null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls=null;
                            }
                        }

                        //Cancel notification
                        activeDownloads--;
                        if (activeDownloads<=0)
                        {
                            activeDownloads=0;

                            //Ensure caches are preserved
                            saveIfChanged();

                            //Remove notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for file downloader messages
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String                  action, cacheName, url, path;
            boolean                 isCurrentCache;

            action                  =intent.getAction();
            cacheName               =intent.getStringExtra("sawt.safeer.elbolbol.extra.AUDIO_CACHE_FILENAME");

            //Was the download requested for the current cache?
            isCurrentCache          =cacheName!=null && cacheName.equals(currentKey);

            if ("sawt.safeer.elbolbol.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                url = intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
                // An event is taken if it was requested for the current cache, or if the URL is
                // already an item of the current map. A download for another cache can therefore
                // still update a shared URL here.
                if (url!=null && url.length()>0 && (isCurrentCache || currentMap.contains(url)))
                {
                    path = intent.getStringExtra("sawt.safeer.elbolbol.extra.TO_PATH");
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(url);

                    //Notify anyone listening
                    Intent newIntent = new Intent();
                    newIntent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("sawt.safeer.elbolbol.extra.FROM_URI", url);
                    newIntent.putExtra("sawt.safeer.elbolbol.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            else if ("sawt.safeer.elbolbol.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                url = intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
                if (url!=null && url.length()>0)
                {
                    if (isCurrentCache || currentMap.contains(url))
                    {
                        path = intent.getStringExtra("sawt.safeer.elbolbol.extra.TO_PATH");
                        currentMap.setCached(url, true);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("sawt.safeer.elbolbol.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Do nothing
                                }
                            }
                        }

                        // Capture this before removePendingUrl, because removing the URL makes
                        // isPending false. endDownload must run only for downloads this service
                        // counted, so swapping the two lines would leak an active-download count
                        // and keep the notification up.
                        boolean wasPending = isCurrentCache || isPending(url);
                        removePendingUrl(url);

                        //Notify listeners that file download completed
                        broadcastDownloaded(url, path);

                        if (wasPending)
                        {
                            endDownload();
                        }
                    }

                    //Downloads for another cache are recorded by the updater
                    if (!isCurrentCache)
                    {
                        path = intent.getStringExtra("sawt.safeer.elbolbol.extra.TO_PATH");
                        startUpdater(cacheName, url, path, intent);
                    }
                }
            }
            else if ("sawt.safeer.elbolbol.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                url = intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
                if (url!=null && url.length()>0 && (isCurrentCache || currentMap.contains(url)))
                {
                    long progressBytes = intent.getLongExtra("sawt.safeer.elbolbol.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("sawt.safeer.elbolbol.extra.TOTAL_BYTES", 0L);
                    path = intent.getStringExtra("sawt.safeer.elbolbol.extra.TO_PATH");
                    String name = path!=null ? fileNameOf(path) : "";

                    //Update the progress notification
                    Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("sawt.safeer.elbolbol.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                url = intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
                if (url!=null && url.length()>0 && (isCurrentCache || currentMap.contains(url)))
                {
                    currentMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(url))
                    {
                        removePendingUrl(url);
                        endDownload();
                    }
                }
            }
            else if ("sawt.safeer.elbolbol.FileDownloader.broadcast.ERROR".equals(action))
            {
                url = intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
                if (url!=null && url.length()>0 && (isCurrentCache || currentMap.contains(url)))
                {
                    currentMap.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("sawt.safeer.elbolbol.extra.ERROR_MESSAGE");
                    if (message!=null && message.length()>0)
                    {
                        //Notify anyone listening
                        broadcastErrorMessage(url, message);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (isCurrentCache || isPending(url))
                    {
                        removePendingUrl(url);
                        endDownload();
                    }
                }
            }
        }
    }

    /**
     * Register the given AudioCacheMap with the given cache key name.
     * This can be undone by passing null as the value.
     * @param cacheKey Filename of cache to save to or load from
     * @param map Another AudioCacheMap object
     */
    public static void registerMap(String cacheKey, AudioCacheMap map)
    {
        // A null or empty key is ignored, and a null map unregisters the key. The registry is
        // static, so entries outlive any single service instance.
        if (cacheKey!=null && cacheKey.length()>0)
        {
            if (cacheRegistry==null)
            {
                cacheRegistry=new ConcurrentHashMap<>();
            }

            if (cacheRegistry!=null)
            {
                if (map!=null)
                {
                    cacheRegistry.put(cacheKey, map);
                }
                else
                {
                    cacheRegistry.remove(cacheKey);
                }
            }
        }
    }

    /**
     * Get a registered AudioCacheMap with the given cache key name or null if not found.
     * @param cacheKey Filename of cache to save to or load from
     * @return  AudioCacheMap object
     */
    public static AudioCacheMap findMap(String cacheKey)
    {
        AudioCacheMap            result;

        result=null;
        // Returns null for an empty key, before anything was ever registered, and for unknown
        // keys.
        if (cacheKey!=null && cacheKey.length()>0 && cacheRegistry!=null)
        {
            result=cacheRegistry.get(cacheKey);
        }
        return result;
    }

    /**
     * Mark a cache key as not found
     * @param context   Context
     * @param cacheKey  Filename of cache to save to or load from
     */
    private static void markNotFound(Context context, String cacheKey)
    {
        SharedPreferences sharedPreferences;

        if (cacheKey!=null && cacheKey.length()>0)
        {
            sharedPreferences =context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences !=null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Get the last part of a path, after the final '/' or, failing that, '\'
     * @param path  File path
     * @return file name
     */
    private static String fileNameOf(String path)
    {
        if (path==null)
        {
            return "";
        }

        // Takes the text after the last '/', or only when there is no '/' after the last '\'.
        // Example: "/a/b/song.mp3" gives "song.mp3", "C:\music\x.mp3" gives "x.mp3", and a path
        // ending in '/' gives "".
        int index=path.lastIndexOf('/');
        if (index<0)
        {
            index=path.lastIndexOf('\\');
        }
        if (index>=0)
        {
            path=path.substring(index+1);
        }
        return path;
    }

    private void showForegroundNotification(Notification notification)
    {
        // The count grows by one per call. It is brought back down by endDownload and by the
        // updater receiver, and the notification is removed only when it reaches zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        //Display a progress notification

        if (notificationBuilder==null)
        {
            //Build a Notification required for startForeground()
            int                 smallIcon;
            String              title;

            title=getString(R.string.status_downloading);
            smallIcon=android.R.drawable.stat_sys_download;

            // Built once and reused, which lets setOnlyAlertOnce keep progress updates silent.
            // Content text set for one update stays on the builder until someone sets it again.
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(smallIcon)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Save the current AudioCacheMap so it can be used during next load
     */
    private void saveIfChanged()
    {
        //Preserve the cache map if it has been changed since the last save
        if (hasChangedSinceSave())
        {
            //Run a background process to write the cache to disk
            saveCache(currentKey);
        }
    }

    final void broadcastDownloaded(String url, String path)
    {
        //Notification caller that file download completed

        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.FROM_URI", url);
        intent.putExtra("sawt.safeer.elbolbol.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheKey)
    {
        //Notify listeners. This gives them a chance to react and show a notification (or not).
        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.FILENAME", cacheKey);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        //Notify anyone listening
        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String message)
    {
        //Notify anyone listening
        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.ERROR_MESSAGE", message);
        intent.putExtra("sawt.safeer.elbolbol.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        //Notify anyone listening

        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.FROM_URI", url);
        intent.putExtra("sawt.safeer.elbolbol.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String url, String path)
    {
        //Notify anyone listening

        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.FROM_URI", url);
        intent.putExtra("sawt.safeer.elbolbol.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheKey)
    {
        Intent intent = new Intent();
        intent.setAction("sawt.safeer.elbolbol.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("sawt.safeer.elbolbol.extra.FILENAME", cacheKey);

        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave()
    {
        // Both times are wall-clock milliseconds starting at 0, so a fresh service reports no
        // change until the first status change. A change in the same millisecond as a save counts
        // as saved.
        return lastChangeTime>lastSaveTime;
    }

    final boolean isPending(String uri)
    {
        return pendingUrls!=null && uri!=null && pendingUrls.contains(uri);
    }

    private void addPendingUrl(String url)
    {
        if (pendingUrls==null)
        {
            pendingUrls=new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    private void removePendingUrl(String url)
    {
        //Remove from pending list
        if (pendingUrls!=null)
        {
            pendingUrls.remove(url);
            // An empty set is dropped to null. isPending treats null as "none pending", and
            // addPendingUrl recreates the set on demand.
            if (pendingUrls.isEmpty())
            {
                pendingUrls=null;
            }
        }
    }

    private void endDownload()
    {
        //Cancel notification
        activeDownloads--;
        // The count is clamped at zero so that extra end events cannot drive it negative. Reaching
        // zero saves any changed cache before dropping the foreground state.
        if (activeDownloads<=0)
        {
            activeDownloads=0;

            //Ensure caches are preserved
            saveIfChanged();

            //Remove notification
            stopForeground(true);
        }
    }

    /**
     * Ask the updater to record a download made for a cache other than the current one
     * @param cacheName Filename of the cache the download belongs to
     * @param key       Item key
     * @param path      Downloaded file path
     * @param source    Downloader broadcast whose extras are passed on
     */
    private void startUpdater(String cacheName, String key, String path, Intent source)
    {
        // All three values must be non-empty or nothing is sent. The downloader's extras are
        // copied first, carrying over AUTOPLAY and AUTOPLAY_INTENT, and then the cache name, key
        // and path are overwritten with the given values.
        if (cacheName!=null && !cacheName.isEmpty() && key!=null && !key.isEmpty() && path!=null && !path.isEmpty())
        {
            Intent intent=new Intent("sawt.safeer.elbolbol.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source!=null)
            {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("sawt.safeer.elbolbol.extra.AUDIO_CACHE_FILENAME", cacheName);
            intent.putExtra("sawt.safeer.elbolbol.extra.KEY", key);
            intent.putExtra("sawt.safeer.elbolbol.extra.PATH", path);
            // On Android O and later, a service started this way must call startForeground within
            // a few seconds or the system stops the app.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Save the current AudioCacheMap asynchronously to disk under the supplied cache key name.
     * @param cacheKey  Filename of cache to save to or load from
     */
    final void saveCache(String cacheKey)
    {
        startSaver(cacheKey, currentMap);
    }

    private void startSaver(String cacheKey, AudioCacheMap cacheMap)
    {
        Intent intent;

        // Refuses an empty key, a null map, or a key whose save is still running.
        if (cacheKey!=null && cacheKey.length()>0 && cacheMap!=null
                && !cacheKey.equals(savingKey))
        {
            intent=new Intent(this, AudioCacheSaver.class);
            // Registering first means findMap(cacheKey) returns this exact map object while the
            // save runs.
            registerMap(cacheKey, cacheMap);
            intent.putExtra("sawt.safeer.elbolbol.extra.FILENAME", cacheKey);

            //Start as a foreground service
            savingKey=cacheKey;
            savingTime=System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoading(String cacheKey)
    {
        // A second request for the key already loading is ignored until the loader reports back.
        if (cacheKey!=null && cacheKey.length()>0
                && !cacheKey.equals(loadingKey))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("sawt.safeer.elbolbol.extra.FILENAME", cacheKey);
            loadingKey=cacheKey;

            startService(intent);

            // Clears the pending key once its load has actually been started.
            if (cacheKey.equals(pendingLoadKey)) {
                pendingLoadKey="";
            }
        }
    }

    /**
     * An unknown key gets a fresh empty map that becomes current at once and is loaded in the
     * background. A known key takes over immediately, absorbing the old map when mergeCurrent is
     * set. currentKey is updated last in both cases.
     */
    final void switchCache(String cacheKey, boolean mergeCurrent)
    {
        AudioCacheMap       newMap;

        //See if we know about this cache
        newMap=findMap(cacheKey);
        if (newMap==null)
        {
            //First time using this cache, so start a load process
            newMap=new AudioCacheMap(defaultCapacity(), deleteListener);
            currentMap=newMap;

            //Listen to map changes
            newMap.statusListener = mapListener;

            //Make this map easy to find from now on
            registerMap(cacheKey, newMap);

            //Start loading
            startLoading(cacheKey);
        }
        else
        {
            //Listen to map changes
            newMap.deleteListener = deleteListener;
            newMap.statusListener = mapListener;

            //Already loaded.
            //Switch immediately, but preserve the current map
            if (mergeCurrent && currentMap!=null && newMap!=currentMap)
            {
                newMap.merge(currentMap);
            }

            currentMap=newMap;
        }

        currentKey=cacheKey;
    }

    public CacheItem getItem(String key)
    {
        CacheItem result;
        if (currentMap !=null)
        {
            result = currentMap.getItem(key);
        }
        else
        {
            result=CacheItem.empty();
        }
        return result;
    }

    public void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentMap !=null)
        {
            currentMap.setStatus(key, status);
        }
    }

    public void setItemSize(String key, int size)
    {
        if (currentMap !=null)
        {
            currentMap.setSize(key, size);
        }
    }

    /**
     * Set an item's progress and status
     * @param key       Item key (e.g. URL)
     * @param progress  Progress value
     * @param status    Item status
     */
    public void setItemProgress(String key, int progress, CacheItem.Status status)
    {
        if (currentMap !=null)
        {
            currentMap.setProgress(key, progress, status);
        }
    }

    public void setItemFlag(String key, boolean flag)
    {
        if (currentMap!=null)
        {
            currentMap.setCached(key, flag);
        }
    }

    public boolean hasItem(String key)
    {
        boolean result=false;
        if (currentMap !=null)
        {
            result = currentMap.contains(key);
        }

        return result;
    }

    public boolean isCached(String key)
    {
        boolean result=false;
        if (currentMap !=null)
        {
            result = currentMap.isCached(key);
        }

        return result;
    }

    public String getItemPath(String key)
    {
        String result="";
        if (currentMap !=null)
        {
            result = currentMap.getPath(key);
        }

        return result;
    }

    public String getItemFileName(String key)
    {
        String result="";
        if (currentMap!=null)
        {
            result=currentMap.getFileName(key);
        }
        return result;
    }

    /**
     * Get the cache directory for downloads
     * @return path
     */
    public String getCacheDirectory()
    {
        String result="";

        if (currentMap !=null)
        {
            result= currentMap.getDirectory();
        }

        return result;
    }

    public boolean download(String url)
    {
        return startDownload(url, false, false, null);
    }

    public boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
    {
        //Already pending?
        if (isPending(url))
        {
            // Returns early, so a repeat request neither re-queues the download nor increments
            // activeDownloads a second time.
            return true;
        }
        else
        {
            //Display progress as foreground notification
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
        }

        if (currentMap!=null && url!=null && url.length()>0)
        {
            //Unless overwriting, reuse a cached item whose file is still on disk
            if (!overwrite && currentMap.isCached(url))
            {
                String path=currentMap.getPath(url);
                if (new File(path).exists())
                {
                    currentMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    endDownload();
                    return true;
                }
            }

            if (NetworkChecker.isAvailable())
            {
                //Set item status
                currentMap.setStatus(url, CacheItem.Status.QUEUED);

                //Ensure the target directory exists
                File parent = new File(currentMap.getDirectory());
                parent.mkdirs();

                //Figure out a filename
                String filename = currentMap.createFileName(url);
                currentMap.setFileName(url, filename);

                Intent newIntent = new Intent(this, FileDownloader.class);

                //Specify what to download and where to write it
                newIntent.putExtra("sawt.safeer.elbolbol.extra.FROM_URI", url);
                newIntent.putExtra("sawt.safeer.elbolbol.extra.TO_PATH", currentMap.getPath(url));

                //We only want audio
                newIntent.putExtra("sawt.safeer.elbolbol.extra.ACCEPT_HEADER", "audio/*");

                //If requested, autoplay the content
                newIntent.putExtra("sawt.safeer.elbolbol.extra.AUTOPLAY", autoPlay);

                //Preserve the cache name so we can signal completion later
                newIntent.putExtra("sawt.safeer.elbolbol.extra.AUDIO_CACHE_FILENAME", currentKey);

                //Record when the request was made
                newIntent.putExtra("sawt.safeer.elbolbol.extra.TIMESTAMP", System.currentTimeMillis());

                //Assign intent to run when the download is done
                if (autoplayIntent != null) {
                    newIntent.putExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                //Control overwrite
                newIntent.putExtra("sawt.safeer.elbolbol.extra.OVERWRITE", false);

                //Control accepted content-types
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                newIntent.putStringArrayListExtra("sawt.safeer.elbolbol.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(newIntent);

                // The URL is also added when DOWNLOADING arrives. Because the pending list is a
                // set, the second add changes nothing.
                addPendingUrl(url);
                return true;
            }
        }

        endDownload();
        return false;
    }

    public boolean deleteItem(String url)
    {
        if (currentMap!=null)
        {
            // Returns false for an empty URL or when no network is available, before the map is
            // consulted.
            if (url==null || url.length()<=0 || !NetworkChecker.isAvailable())
            {
                return false;
            }

            //Search the map for this item
            if (!currentMap.isCached(url))
            {
                //Item isn't cached
                return false;
            }

            //Item was found
            final String path=currentMap.getPath(url);
            // With no recorded path, nothing is deleted and the map entry is left as it is.
            if (path==null || path.length()<=0)
            {
                //No path to the item, nothing to delete
                return true;
            }

            //It's still on disk?
            File file=new File(path);
            // The file is already gone, so only the map is brought back in line.
            if (!file.exists())
            {
                //Erase the map reference (file was already deleted)
                currentMap.setCached(url, false);
                currentMap.setStatus(url, CacheItem.Status.READY);

                return true;
            }

            //The item is cached and on disk, so delete the filesystem copy in the background
            new FileDeleteTask((boolean deleted)->{

                if (deleted)
                {
                    //Erase the map reference
                    currentMap.setCached(url, false);
                    currentMap.setStatus(url, CacheItem.Status.READY);

                    //Let others know
                    broadcastDeleted(url, path);
                }
                else
                {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);

            return true;
        }

        return false;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        int             result;
        String          action, filename, url;
        boolean         onlyIfChanged, autoplay, overwrite;
        PendingIntent   autoplayIntent;

        action=intent.getAction();
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        result = START_NOT_STICKY;

        if (action.equals("sawt.safeer.elbolbol.AudioCache.action.START"))
        {
            //Nothing to do here
        }
        else if (action.equals("sawt.safeer.elbolbol.AudioCache.action.SAVE_CACHE"))
        {
            filename = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
            // An empty filename falls back to the current key. If both are empty, saveCache does
            // nothing.
            if ((filename==null || filename.length()==0) && currentKey!=null && currentKey.length()>0)
            {
                filename=currentKey;
            }

            onlyIfChanged = intent.getBooleanExtra("sawt.safeer.elbolbol.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs, unless the same key is already being
            // saved.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("sawt.safeer.elbolbol.AudioCache.action.LOAD_CACHE"))
        {
            filename = intent.getStringExtra("sawt.safeer.elbolbol.extra.FILENAME");
            if ((filename==null || filename.length()==0) && currentKey!=null && currentKey.length()>0)
            {
                filename=currentKey;
            }

            startLoading(filename);
        }
        else if (action.equals("sawt.safeer.elbolbol.AudioCache.action.SET_ITEM"))
        {
            //Nothing to do here
        }
        else if (action.equals("sawt.safeer.elbolbol.AudioCache.action.DOWNLOAD"))
        {
            url = intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("sawt.safeer.elbolbol.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("sawt.safeer.elbolbol.extra.AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra("sawt.safeer.elbolbol.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);

        }
        else if (action.equals("sawt.safeer.elbolbol.AudioCache.action.DELETE"))
        {
            url = intent.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI");
            deleteItem(url);
        }

        return result;
    }

}
