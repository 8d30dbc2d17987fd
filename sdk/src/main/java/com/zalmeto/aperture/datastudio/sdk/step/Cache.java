package com.zalmeto.aperture.datastudio.sdk.step;

/**
 * Represents a mechanism through which shared data can be cached and store it persistently.
 */
public interface Cache {

    /**
     * When accessed within the {@link StepOutput#execute()} method will execute a read from the cache using the specified key.
     *
     * @param key key of the cached value
     * @return value from the cache
     * @throws Exception if the read fails
     */
    String read(String key) throws Exception;

    /**
     * When accessed within the {@link StepOutput#execute()} method will execute a write to the cache value relating to the specified key.
     *
     * @param key   key of the cached value
     * @param value value to store
     * @throws Exception if the write fails
     */
    void write(String key, String value) throws Exception;

    /**
     * When accessed within the {@link StepOutput#execute()} method will return the value with the given key and remove it from the cache.
     * If the key is not found in the cache, return empty string.
     *
     * @param key key of the cached value
     * @return value that has been removed from the cache
     */
    default String remove(String key) {
        // This default removes nothing and returns an empty string, the same result as a missing
        // key. A caller cannot tell a miss from an unsupported remove, so an implementation that
        // stores values must override this.
        return "";
    }

    /**
     * When accessed within {@link StepOutput#execute()} will remove all entries in the input cache immediately.
     */
    default void clear() {
        // default to no-op
    }

    /**
     * Retrieves the creation time of the cache in milliseconds.
     *
     * @return the creation time of the cache in milliseconds
     */
    long getCreateTime();

    /**
     * Retrieves the last modified time for the cache in milliseconds.
     *
     * @return the last modified time for the cache in milliseconds
     */
    long getModifiedTime();

    /**
     * When accessed will return true if the cache exist and valid and false if new SDK session is required which will result creation of a new cache.
     *
     * @return true if cache is valid or false otherwise
     */
    boolean isValid();

    /**
     * When accessed will close the cache, the cache exist but will not be accessible for reading or writing.
     *
     * @throws Exception if closing fails
     */
    void close() throws Exception;

    /**
     * Deletes the cache.
     *
     * @throws Exception if deleting fails
     */
    void delete() throws Exception;
}
