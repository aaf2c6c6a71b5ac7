package sawt.safeer.elbolbol;

/**
 * Type of an audio cache owner
 */
public interface AudioCacheListener
{
}
