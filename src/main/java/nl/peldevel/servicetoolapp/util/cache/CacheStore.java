package nl.peldevel.servicetoolapp.util.cache;

/**
 * A byte-array cache keyed by uid. Reading an entry that is not cached gives an empty array, never
 * null.
 */
public interface CacheStore {

    /**
     * Reads the cached content stored under the given uid.
     * @param uid The uid of the cached content
     * @return filled byte array, or an empty array if nothing is cached
     */
    byte[] readCache(String uid);

    /**
     * Clear the cache
     */
    void clearCache();

    /**
     * Stores the given content with the given uid as a the cached result
     * @param uid   The uid of the cached content
     * @param value The result to store in cache
     */
    void writeCache(String uid, byte[] value);
}
