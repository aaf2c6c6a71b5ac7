/*
 * Holds a least-recently-used cache's items by key behind the map's own lock. Setters create an
 * item on first use through item, so any setter can evict the eldest item and delete its file.
 * Lookups through get also refresh recency, while contains does not. write and read share a
 * tab-separated line format, so the cache services can save and restore a map, and merge copies
 * items across maps. Only status and progress changes reach the StatusListener.
 */
package sawt.safeer.elbolbol;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache, keyed by URL. It keeps at most its capacity: one more item drops the
 * least recently used one and deletes its cached file.
 */
public class AudioCacheMap
{
    /**
     * Map that stands for no map
     */
    static final AudioCacheMap EMPTY=new AudioCacheMap(0, null);

    /**
     * Listener for cached files deleted when their item is dropped
     */
    public interface DeleteListener
    {
        /**
         * path is the absolute path of the dropped item's file; deleted is true when the file was
         * removed or was already gone.
         */
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Listener for item status changes
     */
    StatusListener statusListener;

    /**
     * Listener for dropped items' files
     */
    DeleteListener deleteListener;

    /**
     * Most items kept
     */
    private final int capacity;

    /**
     * Items in access order, so the eldest is the least recently used
     */
    private final LinkedHashMap<String, CacheItem> items=new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        // LinkedHashMap calls this after each insertion, so it drops at most one item per put.
        // With capacity 0, as in EMPTY, every added item is dropped at once.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if (size()<=capacity)
            {
                return false;
            }

            // Only items marked cached have a file to delete; the item is dropped either way.
            if (eldest.getValue().cached)
            {
                File file=new File(getDirectory(), eldest.getValue().fileName);
                // A file that is already missing counts as deleted, so the listener hears false
                // only when the file still exists after delete.
                boolean deleted=file.delete() || !file.exists();
                if (deleteListener!=null)
                {
                    deleteListener.onDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity=capacity;
        this.deleteListener=deleteListener;
    }

    /**
     * containsKey does not count as an access, so checking a key leaves the eviction order
     * unchanged.
     */
    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * get moves a found item to the most recently used end. For an unknown key the caller gets a
     * fresh item that is not in the map, so changing it changes nothing here.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item=items.get(key);
        return item!=null ? item : CacheItem.empty();
    }

    /**
     * The item is changed under the lock but the listener is called outside it, so listener code
     * never runs while holding the map's lock.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).status=status;
        }

        // The field is read once into a local, so another thread clearing it between the check and
        // the call cannot lead to a call on null.
        StatusListener listener=statusListener;
        if (listener!=null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).cached=cached;
    }

    /**
     * An unknown key counts as not cached and, unlike in the setters, is not added.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item=items.get(key);
        return item!=null && item.cached;
    }

    public synchronized void setSize(String key, int size)
    {
        item(key).size=size;
    }

    /**
     * The progress is stored first, then setStatus runs, so every progress update also notifies
     * the status listener.
     */
    public void setProgress(String key, int progress, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).progress=progress;
        }
        setStatus(key, status);
    }

    /**
     * Returns "" for an unknown key, which getPath takes to mean there is no file.
     */
    public synchronized String getFileName(String key)
    {
        CacheItem item=items.get(key);
        return item!=null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName=fileName;
    }

    /**
     * @return the path of the item's file, or "" when it has no file name
     */
    public String getPath(String key)
    {
        String fileName=getFileName(key);
        return fileName.length()>0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * @return the folder that downloads go to
     */
    public String getDirectory()
    {
        // Depends on AudioApplication having run onCreate, since its context supplies the files
        // folder; the audio folder itself is not created here.
        return new File(AudioApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A file name from the URL's last path segment that clashes with no file in the directory and
     * no item's file name
     */
    public synchronized String createFileName(String url)
    {
        // For a URL whose path ends in /a/song.mp3 the last segment is song.mp3; a URL with no
        // path falls back to audio.
        String name=Uri.parse(url).getLastPathSegment();
        if (name==null || name.length()==0)
        {
            name="audio";
        }

        // Because the test is dot>0, a leading dot stays in the base, so .mp3 gets no extension
        // and becomes .mp3-1 when taken.
        int dot=name.lastIndexOf('.');
        String base=dot>0 ? name.substring(0, dot) : name;
        String extension=dot>0 ? name.substring(dot) : "";
        File directory=new File(getDirectory());
        // Tries song.mp3, then song-1.mp3, song-2.mp3 and so on, until neither the folder nor any
        // item uses the name. The name is not recorded here, so until setFileName stores it
        // another call can return the same name.
        for (int i=1; isTaken(directory, name); i++)
        {
            name=base+"-"+i+extension;
        }
        return name;
    }

    /**
     * Called only from createFileName, which holds the lock that iterating items needs.
     */
    private boolean isTaken(File directory, String name)
    {
        if (new File(directory, name).exists())
        {
            return true;
        }
        for (CacheItem item : items.values())
        {
            if (name.equals(item.fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Add the other map's items; for a key in both, the other's item wins
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> added;
        // The other map's entries are copied under its lock and then added under this one, never
        // holding both locks, so merges in opposite directions cannot deadlock. Afterwards both
        // maps share the same CacheItem objects.
        synchronized (other)
        {
            added=new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            // putAll inserts entries one by one, so if the total exceeds capacity the eldest
            // items, this map's included, are dropped and their files deleted.
            items.putAll(added);
        }
    }

    /**
     * Write the items, eldest first, a line each: key, file name, size, status and cached flag,
     * separated by tabs
     */
    synchronized void write(OutputStream stream) throws IOException
    {
        // The stream is flushed but not closed, since the caller owns it. Iterating entries does
        // not change access order. progress is not saved, and keys and file names must hold no tab
        // or newline, or read will reject or split the line.
        Writer writer=new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item=entry.getValue();
            writer.write(entry.getKey()+"\t"+item.fileName+"\t"+item.size+"\t"+item.status.name()+"\t"+item.cached+"\n");
        }
        writer.flush();
    }

    /**
     * Read items that write wrote
     */
    synchronized void read(InputStream stream) throws IOException
    {
        // Items are added to those already present and replace any with the same key. Since write
        // saves them eldest first, they come back in the same recency order.
        BufferedReader reader=new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line=reader.readLine())!=null)
        {
            // The -1 limit keeps trailing empty fields, so a line whose last fields are empty
            // still splits into five.
            String[] fields=line.split("\t", -1);
            if (fields.length!=5)
            {
                // Lines read before a rejected one stay in the map.
                throw new IOException("Not an audio cache line: "+line);
            }

            CacheItem item=new CacheItem();
            item.fileName=fields[1];
            try
            {
                // NumberFormatException is an IllegalArgumentException, as is the error for an
                // unknown status name, so both become an IOException.
                item.size=Integer.parseInt(fields[2]);
                item.status=CacheItem.Status.valueOf(fields[3]);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Not an audio cache line: "+line, e);
            }
            // Any text but true, in any letter case, reads as false without error; progress stays
            // 0.
            item.cached=Boolean.parseBoolean(fields[4]);
            items.put(fields[0], item);
        }
    }

    /**
     * Get the key's item, adding a new one if there is none
     */
    private CacheItem item(String key)
    {
        // Callers hold the lock. Adding a new key can evict the least recently used item, so a
        // setter called on an unknown key may delete another item's file.
        CacheItem item=items.get(key);
        if (item==null)
        {
            item=new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
