/*
 * Tests the playlist manager service's LOAD, EXPAND, SAVE and CANCEL requests and its busy checks.
 * Requests are intents named from the manager's action prefix and delivered by ServiceHost.
 * Results arrive as local broadcasts under that prefix, and the current playlist is read back
 * through the manager's static getter. The tests expect that playlist to be the same object as
 * AudioService.playlist. Status is kept in SharedPreferences, where readStatus and the busy checks
 * read it.
 */
package sawt.safeer.elbolbol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final Class<Audioplayer_1580482735_18ca161f7f_PlaylistManager> MANAGER=
            Audioplayer_1580482735_18ca161f7f_PlaylistManager.class;

    /**
     * await only sees these broadcasts if this prefix matches the sender name ServiceHost
     * registers for this class.
     */
    private static final String BROADCAST=Audioplayer_1580482735_18ca161f7f_PlaylistManager.getActionPrefix()+"broadcast.";

    private final ServiceHost host=new ServiceHost();

    @After
    public void close()
    {
        host.close();
    }

    private String path(String name)
    {
        // Files go under filesDir by absolute path, since the load and save requests take full
        // paths.
        return new File(host.app.getFilesDir(), name).getAbsolutePath();
    }

    private Intent request(String action)
    {
        return new Intent(Audioplayer_1580482735_18ca161f7f_PlaylistManager.getActionPrefix()+"action."+action, null, host.app, MANAGER);
    }

    private String saved(String name) throws Exception
    {
        // The four arrays are parallel, giving one track's file, title, description and type.
        Playlist playlist=new Playlist.PlaylistExpander("id-1", "Songs")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"The a"}, new String[] {"audio"}).build();
        new Playlist.PlaylistFile(playlist).save(host.app, path(name));
        return path(name);
    }

    private String status(Intent intent)
    {
        return intent.getStringExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception
    {
        String file=saved("list");
        host.start(Audioplayer_1580482735_18ca161f7f_PlaylistManager.createLoadIntent(host.app, file));
        Intent loaded=host.await(BROADCAST+"PLAYLIST_LOADED");

        assertEquals("id-1", loaded.getStringExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current=Audioplayer_1580482735_18ca161f7f_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", current.name);
        assertEquals("The a", current.tracks.get(0).description);
        assertSame(current, AudioService.playlist);
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1580482735_18ca161f7f_PlaylistManager.readStatus(host.app));

        // Waiting 5 ms makes the playlist older than the 1 ms max age of the next request, so that
        // load answers STALE.
        Thread.sleep(5);
        host.start(Audioplayer_1580482735_18ca161f7f_PlaylistManager.createLoadIntent(host.app, file)
                .putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status(host.await(BROADCAST+"PLAYLIST_NOT_LOADED")));

        // Clearing the record stops the next await from returning the STALE broadcast at once.
        host.broadcasts.clear();
        host.start(Audioplayer_1580482735_18ca161f7f_PlaylistManager.createLoadIntent(host.app, path("missing")));
        assertEquals("NOT_FOUND", status(host.await(BROADCAST+"PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void expandBuildsAndSavesThePlaylist() throws Exception
    {
        // EXPAND fills the "Stub" playlist from four parallel resource arrays while keeping its id
        // and name.
        Audioplayer_1580482735_18ca161f7f_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id-2", "Stub").build());
        String file=path("expanded");
        host.start(request("EXPAND")
                .putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_FILENAME, file)
                .putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("id-2", host.await(BROADCAST+"PLAYLIST_EXPANDED")
                .getStringExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded=Audioplayer_1580482735_18ca161f7f_PlaylistManager.getCurrentPlaylist();
        String[] titles=host.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.playlist);
        // SAVE_AFTER_EXPANDING writes the result to the given file, and PLAYLIST_SAVED carries
        // that file name.
        assertEquals(file, host.await(BROADCAST+"PLAYLIST_SAVED")
                .getStringExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_FILENAME));

        Playlist.PlaylistFile loader=new Playlist.PlaylistFile();
        loader.load(host.app, file);
        // Reads the file back and compares each track by its four fields joined together, so any
        // field that differs fails the check.
        Playlist back=new Playlist(loader, host.app);
        assertEquals("Stub", back.name);
        for (int i=0; i<titles.length; i++)
        {
            Playlist.Track track=expanded.tracks.get(i);
            Playlist.Track loaded=back.tracks.get(i);
            assertEquals(track.file+track.title+track.description+track.trackType,
                    loaded.file+loaded.title+loaded.description+loaded.trackType);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception
    {
        Audioplayer_1580482735_18ca161f7f_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id-3", "Saved").build());
        host.start(request("SAVE").putExtra(Audioplayer_1580482735_18ca161f7f_PlaylistManager.EXTRA_FILENAME, path("saved")));
        host.await(BROADCAST+"PLAYLIST_SAVED");
        assertTrue(new File(path("saved")).exists());

        // SAVE without a file name ends in ERROR with status ERROR_SAVING.
        host.start(request("SAVE"));
        assertEquals("ERROR_SAVING", status(host.await(BROADCAST+"ERROR")));
    }

    @Test
    public void cancelStopsALaterLoad() throws Exception
    {
        String file=saved("list");
        // The CANCEL comes before the load, and it still stops that later load, leaving
        // CANCELLED_LOADING stored.
        host.start(request("CANCEL"));
        host.start(Audioplayer_1580482735_18ca161f7f_PlaylistManager.createLoadIntent(host.app, file));

        assertEquals("CANCELLED_LOADING", status(host.await(BROADCAST+"ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1580482735_18ca161f7f_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void busyChecksAnswerFromTheStoredStatus()
    {
        // The preference file name and the "STATUS" key must match what the manager writes, or the
        // busy checks read nothing.
        SharedPreferences preferences=host.app.getSharedPreferences(
                "sawt.safeer.elbolbol.Audioplayer_1580482735_18ca161f7f.PlaylistManager", Context.MODE_PRIVATE);
        String[] statuses={"EXPANDING", "LOADING", "SAVING", "FRESH"};
        // The columns are isLoading, isSaving and isExpanding: EXPANDING counts as all three,
        // LOADING and SAVING only as themselves, and FRESH as none.
        boolean[][] answers={{true, true, true}, {true, false, false}, {false, true, false}, {false, false, false}};
        for (int i=0; i<statuses.length; i++)
        {
            preferences.edit().putString("STATUS", statuses[i]).commit();
            // The status string is the assertion message, so a failure names the row it came from.
            assertEquals(statuses[i], answers[i][0], Audioplayer_1580482735_18ca161f7f_PlaylistManager.isLoading(host.app));
            assertEquals(statuses[i], answers[i][1], Audioplayer_1580482735_18ca161f7f_PlaylistManager.isSaving(host.app));
            assertEquals(statuses[i], answers[i][2], Audioplayer_1580482735_18ca161f7f_PlaylistManager.isExpanding(host.app));
        }
    }
}
