/*
 * Tests AudioCacheService through its bound interface and its DELETE intent, as well as
 * AudioCacheMap's merging and file naming and NetworkChecker's offline check. Each service test
 * gets the service from a shared ServiceHost and seeds items with the cache helper. It then lets
 * host.run or host.await idle the main looper and deliver started intents until the expected local
 * broadcast is recorded. After each test, close destroys the created services and unregisters the
 * broadcast receiver.
 */
package sawt.safeer.elbolbol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host,
     * receiver and service controllers.
     */
    private final ServiceHost host=new ServiceHost();

    @After
    public void close()
    {
        host.close();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        AudioCacheService service=host.service(AudioCacheService.class);
        // The binder's generic type is erased at runtime, so the cast is unchecked; getService
        // hands back the same instance the host created.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    /**
     * Give the service a cached item whose file is on disk
     */
    private File cache(AudioCacheService service, String url, String fileName) throws Exception
    {
        // The file name is set first because getItemPath builds the path from it; setItemFlag then
        // marks the item as cached.
        service.currentMap.setFileName(url, fileName);
        service.setItemFlag(url, true);
        File file=new File(service.getItemPath(url));
        // The cache directory under filesDir may not exist yet in a fresh test run.
        file.getParentFile().mkdirs();
        // createNewFile returns false if a file already sits at that path, so a leftover file
        // fails the test here rather than later.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void boundServiceQueriesAndSetsItems() throws Exception
    {
        AudioCacheService service=bind();
        String url="http://127.0.0.1/a.mp3";
        assertFalse(service.hasItem(url));
        // An unknown URL still yields an item, in READY status, while hasItem stays false.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        service.setItemStatus(url, CacheItem.Status.QUEUED);
        service.setItemSize(url, 100);
        service.setItemProgress(url, 50, CacheItem.Status.DOWNLOADING);
        File file=cache(service, url, "a.mp3");
        // A condition that is always true makes run return after one pass, once every pending
        // started intent has been delivered and the main looper is idle. This puts the queued
        // STATUS_CHANGE broadcasts into the recorder.
        host.run(() -> true);

        CacheItem item=service.getItem(url);
        assertEquals(100, item.size);
        assertEquals(50, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(service.hasItem(url));
        assertTrue(service.isCached(url));
        assertEquals("a.mp3", service.getItemFileName(url));
        // The cache directory is filesDir/audio, and an item's path is that directory plus its
        // stored file name.
        assertEquals(new File(host.app.getFilesDir(), "audio").getAbsolutePath(), service.getCacheDirectory());
        assertEquals(file.getAbsolutePath(), new File(service.getCacheDirectory(), "a.mp3").getAbsolutePath());

        // last returns the most recent STATUS_CHANGE, so it reflects the final status set
        // (DOWNLOADING), not the earlier QUEUED one.
        Intent status=host.last("sawt.safeer.elbolbol.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", status.getStringExtra("sawt.safeer.elbolbol.extra.STATUS"));
        assertEquals(url, status.getStringExtra("sawt.safeer.elbolbol.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        AudioCacheService service=bind();
        String url="http://127.0.0.1/b.mp3";
        File file=cache(service, url, "b.mp3");

        host.start(new Intent("sawt.safeer.elbolbol.AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra("sawt.safeer.elbolbol.extra.FROM_URI", url));
        Intent deleted=host.await("sawt.safeer.elbolbol.AudioCache.broadcast.DELETED");

        assertNotNull(deleted);
        assertEquals(url, deleted.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra("sawt.safeer.elbolbol.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After deletion the item falls back to READY, and a second deleteItem finds nothing and
        // returns false.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.deleteItem(url));
    }

    @Test
    public void pastCapacityTheOldestFileIsDeleted() throws Exception
    {
        AudioCacheService service=bind();
        // A map with room for 2 items is registered under "small" and made current. Caching 1, 2
        // and then 3 pushes out 1, the oldest, while 2 stays on disk.
        AudioCacheService.registerMap("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);

        File oldest=cache(service, "http://127.0.0.1/1.mp3", "1.mp3");
        File second=cache(service, "http://127.0.0.1/2.mp3", "2.mp3");
        cache(service, "http://127.0.0.1/3.mp3", "3.mp3");
        Intent deleted=host.await("sawt.safeer.elbolbol.AudioCache.broadcast.DELETED");

        assertEquals("http://127.0.0.1/1.mp3", deleted.getStringExtra("sawt.safeer.elbolbol.extra.FROM_URI"));
        assertEquals(oldest.getAbsolutePath(), deleted.getStringExtra("sawt.safeer.elbolbol.extra.TO_PATH"));
        assertFalse(oldest.exists());
        assertTrue(second.exists());
        assertFalse(service.hasItem("http://127.0.0.1/1.mp3"));
    }

    @Test
    public void mergeLetsTheOtherMapWin()
    {
        AudioCacheMap map=new AudioCacheMap(10, null);
        map.setFileName("a", "old-a");
        map.setFileName("b", "b");
        AudioCacheMap other=new AudioCacheMap(10, null);
        other.setFileName("a", "new-a");
        other.setFileName("c", "c");

        // "a" is in both maps and takes other's value; "b", only in map, is kept; "c", only in
        // other, is added.
        map.merge(other);

        assertEquals("new-a", map.getFileName("a"));
        assertEquals("b", map.getFileName("b"));
        assertEquals("c", map.getFileName("c"));
    }

    @Test
    public void createFileNameAvoidsFilesAndItemNames() throws Exception
    {
        AudioCacheMap map=new AudioCacheMap(10, null);
        File directory=new File(map.getDirectory());
        directory.mkdirs();
        // The name comes from the last path segment with the query dropped, so
        // …/music/song.mp3?x=1 gives song.mp3.
        assertEquals("song.mp3", map.createFileName("http://127.0.0.1/music/song.mp3?x=1"));

        assertTrue(new File(directory, "song.mp3").createNewFile());
        map.setFileName("http://127.0.0.1/other", "song-1.mp3");
        // song.mp3 is taken on disk and song-1.mp3 by another item, so the next free numbered name
        // is song-2.mp3.
        assertEquals("song-2.mp3", map.createFileName("http://127.0.0.1/music/song.mp3"));
    }

    @Test
    public void noNetworkIsNotAvailable()
    {
        assertTrue(NetworkChecker.isAvailable());
        ConnectivityManager manager=(ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with an active network; clearing the active network info makes
        // isAvailable answer false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isAvailable());
    }
}
