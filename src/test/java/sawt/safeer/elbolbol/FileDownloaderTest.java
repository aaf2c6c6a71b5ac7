/*
 * Tests the DOWNLOAD path of AudioCacheService against the JDK's built-in HTTP server on the
 * loopback address. Each test starts download intents and lets ServiceHost deliver the services
 * those intents start. It then waits for DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcasts and
 * checks the file on disk, the item status, the foreground state and the notification.
 */
package sawt.safeer.elbolbol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String EXTRA="sawt.safeer.elbolbol.extra.";

    private static final String BROADCAST="sawt.safeer.elbolbol.AudioCache.broadcast.";

    private final ServiceHost host=new ServiceHost();

    private final HttpServer server;

    public FileDownloaderTest() throws Exception
    {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 asks for
        // the system default.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path=exchange.getRequestURI().getPath();
            // The body is the request path itself, so /a.mp3 is served as the 6 bytes "/a.mp3" and
            // each file's content shows which URL it came from.
            byte[] body=path.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Paths ending in .mp3 are served as audio/mpeg and others as text/html; paths
            // starting with /missing get 404, with the body length as content length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out=exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void close()
    {
        host.close();
        // stop(0) closes the server at once without waiting for exchanges still open.
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:"+server.getAddress().getPort()+path;
    }

    private Intent download(String url)
    {
        return new Intent("sawt.safeer.elbolbol.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA+"FROM_URI", url);
    }

    private long count(String action)
    {
        // Unlike ServiceHost.last, this counts every recorded broadcast with the action, so it can
        // wait for two separate results.
        return host.broadcasts.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    @Test
    public void downloadCachesTheFiles() throws Exception
    {
        AudioCacheService service=host.service(AudioCacheService.class);
        // Only the /a.mp3 request carries AUTOPLAY, so the "autoplay" broadcast is expected
        // exactly once.
        PendingIntent autoplay=PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(url("/a.mp3")).putExtra(EXTRA+"AUTOPLAY", true).putExtra(EXTRA+"AUTOPLAY_INTENT", autoplay));
        host.start(download(url("/music/b.mp3")));
        // The two downloads may finish in either order; the test waits until both DOWNLOADED
        // broadcasts are recorded.
        assertTrue(host.run(() -> count(BROADCAST+"DOWNLOADED")==2));

        for (String path : new String[] {"/a.mp3", "/music/b.mp3"})
        {
            String url=url(path);
            File file=new File(service.getItemPath(url));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(path.getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.isCached(url));
        }
        assertEquals(service.getItemPath(url("/music/b.mp3")),
                host.last(BROADCAST+"DOWNLOADED").getStringExtra(EXTRA+"TO_PATH"));
        // Once no download is left, the service has left the foreground and its download
        // notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications=(NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream()
                .filter(intent -> "autoplay".equals(intent.getAction())).count());

        // A second download of a cached URL answers ALREADY_IN_CACHE with the existing path and
        // leaves the service out of the foreground.
        host.start(download(url("/a.mp3")));
        Intent already=host.await(BROADCAST+"ALREADY_IN_CACHE");
        assertEquals(service.getItemPath(url("/a.mp3")), already.getStringExtra(EXTRA+"TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception
    {
        AudioCacheService service=host.service(AudioCacheService.class);
        String page=url("/page");
        // /page is served as text/html, so the download ends in ERROR, the message names the type
        // and no file is left.
        host.start(download(page));
        Intent error=host.await(BROADCAST+"ERROR");

        assertEquals(page, error.getStringExtra(EXTRA+"FILE"));
        assertTrue(error.getStringExtra(EXTRA+"ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());

        String missing=url("/missing.mp3");
        host.start(download(missing));
        // The first ERROR is still recorded, so the test waits for a count of 2; last then returns
        // the 404 error.
        assertTrue(host.run(() -> count(BROADCAST+"ERROR")==2));
        assertTrue(host.last(BROADCAST+"ERROR").getStringExtra(EXTRA+"ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(new File(service.getItemPath(missing)).exists());

        ConnectivityManager manager=(ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network, startDownload refuses at once, returns false and starts no
        // service.
        assertFalse(service.startDownload(url("/c.mp3"), false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception
    {
        AudioCacheService service=host.service(AudioCacheService.class);
        service.switchCache("first", false);
        String url=url("/first.mp3");
        assertTrue(service.download(url));
        // The download began while "first" was current. Switching to "second" before it ends must
        // still record the result in the saved "first" file.
        service.switchCache("second", false);

        Intent downloaded=host.await(BROADCAST+"DOWNLOADED");

        assertEquals(url, downloaded.getStringExtra(EXTRA+"FROM_URI"));
        // Reads the saved "first" file the way the service stores it, to check the item status and
        // the downloaded bytes.
        AudioCacheMap first=new AudioCacheMap(10, null);
        try (InputStream in=host.app.openFileInput("first"))
        {
            first.read(in);
        }
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertArrayEquals("/first.mp3".getBytes("UTF-8"), Files.readAllBytes(new File(first.getPath(url)).toPath()));
    }
}
