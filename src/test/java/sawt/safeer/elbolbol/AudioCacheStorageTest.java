/*
 * Tests how AudioCacheService writes its cache maps to app-private files and reads them back. The
 * read and write helpers use AudioCacheMap's stream format directly on openFileInput and
 * openFileOutput, so a test can check or seed the stored form without the service. The service
 * does the saving and loading by starting another service. host.run delivers that service while a
 * test awaits the SAVED, LOADED or ERROR broadcast.
 */
package sawt.safeer.elbolbol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheStorageTest
{
    private static final String EXTRA="sawt.safeer.elbolbol.extra.";

    private static final String BROADCAST="sawt.safeer.elbolbol.AudioCache.broadcast.";

    private final ServiceHost host=new ServiceHost();

    @After
    public void close()
    {
        host.close();
    }

    private Intent save(String key, boolean onlyIfChanged)
    {
        return new Intent("sawt.safeer.elbolbol.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA+"FILENAME", key).putExtra(EXTRA+"ONLY_IF_CHANGED", onlyIfChanged);
    }

    private AudioCacheMap read(String key) throws Exception
    {
        // A capacity of 10 leaves room for the one or two items these tests store.
        AudioCacheMap map=new AudioCacheMap(10, null);
        try (InputStream in=host.app.openFileInput(key))
        {
            map.read(in);
        }
        return map;
    }

    private void write(String key, String url) throws Exception
    {
        AudioCacheMap map=new AudioCacheMap(10, null);
        map.setFileName(url, "saved.mp3");
        // Seeds a file holding one cached item named saved.mp3, for a service that has not loaded
        // it yet.
        map.setCached(url, true);
        try (OutputStream out=host.app.openFileOutput(key, Context.MODE_PRIVATE))
        {
            map.write(out);
        }
    }

    @Test
    public void saveCacheWritesTheChangedItems() throws Exception
    {
        AudioCacheService service=host.service(AudioCacheService.class);
        service.currentMap.setFileName("http://127.0.0.1/a.mp3", "a.mp3");
        service.setItemFlag("http://127.0.0.1/a.mp3", true);
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);
        // b.mp3 has only a status and no file name, yet it is still written and read back.
        service.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.Status.QUEUED);

        host.start(save("saved", false));
        assertEquals("saved", host.await(BROADCAST+"SAVED").getStringExtra(EXTRA+"FILENAME"));

        AudioCacheMap saved=read("saved");
        assertTrue(saved.isCached("http://127.0.0.1/a.mp3"));
        assertEquals("a.mp3", saved.getFileName("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("http://127.0.0.1/a.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("http://127.0.0.1/b.mp3").status);

        host.start(save("saved", true));
        // Nothing changed since the last save, so with ONLY_IF_CHANGED the service starts no saver
        // and no started intent is pending.
        assertNull(shadowOf(host.app).getNextStartedService());

        // A change made after the saver wrote, but before its result arrived, is saved next time
        host.start(save("saved", false));
        // The saver is delivered by hand rather than through run, so the test can act while that
        // saver is still working.
        host.start(shadowOf(host.app).getNextStartedService());
        // The loop ends once the main looper has a task queued, meaning the saver has posted its
        // result back.
        while (shadowOf(Looper.getMainLooper()).isIdle())
        {
            Thread.sleep(1);
        }
        // The short sleep puts the change at a later millisecond than the saver's write.
        Thread.sleep(2);
        service.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.Status.DOWNLOADING);
        host.await(BROADCAST+"SAVED");
        // Clearing the record makes the next await wait for a new SAVED instead of returning the
        // old one at once.
        host.broadcasts.clear();
        host.start(save("saved", true));
        // peek leaves the intent in place so await below still delivers it; its presence shows the
        // late change counts as unsaved.
        assertNotNull(shadowOf(host.app).peekNextStartedService());
        host.await(BROADCAST+"SAVED");
        // The file now holds DOWNLOADING, so the second save did run.
        assertEquals(CacheItem.Status.DOWNLOADING, read("saved").getItem("http://127.0.0.1/b.mp3").status);
    }

    @Test
    public void switchCacheLoadsAnUnregisteredCache() throws Exception
    {
        AudioCacheService service=host.service(AudioCacheService.class);
        write("restarted", "http://127.0.0.1/saved.mp3");

        // "restarted" is not registered, so switching to it loads the file. The status set right
        // after, before LOADED arrives, survives the load.
        service.switchCache("restarted", true);
        service.setItemStatus("http://127.0.0.1/new.mp3", CacheItem.Status.QUEUED);
        assertEquals("restarted", host.await(BROADCAST+"LOADED").getStringExtra(EXTRA+"FILENAME"));

        assertTrue(service.isCached("http://127.0.0.1/saved.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://127.0.0.1/new.mp3").status);

        host.start(new Intent("sawt.safeer.elbolbol.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA+"FILENAME", "missing"));
        // Loading a file that does not exist ends in an ERROR broadcast rather than LOADED.
        assertEquals("", host.await(BROADCAST+"ERROR").getStringExtra(EXTRA+"FILE"));
    }

    @Test
    public void mergeAndDeleteJoinsTheLoadedCache() throws Exception
    {
        AudioCacheService service=host.service(AudioCacheService.class);
        service.setItemStatus("http://127.0.0.1/current.mp3", CacheItem.Status.QUEUED);
        write("child", "http://127.0.0.1/saved.mp3");
        // getFileStreamPath gives the File behind openFileOutput("child"), so its removal can be
        // checked.
        File file=host.app.getFileStreamPath("child");

        // With MERGE_AND_DELETE, the loaded items join the current map, the file is removed and no
        // map stays registered under "child".
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA+"FILENAME", "child").putExtra(EXTRA+"MERGE_AND_DELETE", true));
        assertEquals("child", host.await(BROADCAST+"LOADED").getStringExtra(EXTRA+"FILENAME"));
        // The file may be removed after LOADED is sent, so the test runs until it is gone.
        assertTrue(host.run(() -> !file.exists()));

        assertTrue(service.isCached("http://127.0.0.1/saved.mp3"));
        assertTrue(service.hasItem("http://127.0.0.1/current.mp3"));
        assertNull(AudioCacheService.findMap("child"));
    }
}
