/*
 * A mutable record of one cache entry. Only progress is left out when AudioCacheMap writes its
 * items.
 */
package sawt.safeer.elbolbol;

/**
 * One cached URL of an audio cache.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName="";

    public int size;

    public int progress;

    public Status status=Status.READY;

    public boolean cached;

    /**
     * The item for an unknown key
     * @return empty item
     */
    static CacheItem empty()
    {
        // Returns a new object on each call, so callers may change it freely.
        return new CacheItem();
    }
}
