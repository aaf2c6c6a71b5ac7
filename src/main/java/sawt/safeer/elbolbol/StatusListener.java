/*
 * AudioCacheMap calls this outside its lock after each status or progress change.
 */
package sawt.safeer.elbolbol;

/**
 * Listener for item status changes
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
