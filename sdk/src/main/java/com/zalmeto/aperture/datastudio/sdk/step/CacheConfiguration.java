package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.concurrent.TimeUnit;

/**
 * Configuration of a cache: its name and an optional time to live.
 **/
public class CacheConfiguration {
    private final String cacheName;
    /**
     * ttl and ttlTimeUnit stay null until withTtl succeeds. Null in both means no time to live was
     * given.
     */
    private Long ttl = null;
    private TimeUnit ttlTimeUnit = null;

    private CacheConfiguration(String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * Create CacheConfiguration with cache name.
     *
     * @param cacheName cache name
     * @return cache configuration object for given cache name
     */
    public static CacheConfiguration withName(String cacheName) {
        return new CacheConfiguration(cacheName);
    }

    public String getCacheName() {
        return cacheName;
    }

    public Long getTtl() {
        return ttl;
    }

    public TimeUnit getTtlTimeUnit() {
        return ttlTimeUnit;
    }

    /**
     * Add Cache Time to live parameters into CacheConfiguration object.
     *
     * @param ttl      cache time to live value
     * @param timeUnit time unit for cache time to live
     * @return cache configuration object for given cache name
     */
    public CacheConfiguration withTtl(long ttl, TimeUnit timeUnit) {
        // Validation runs before assignment, so a rejected call leaves the previous ttl and unit
        // unchanged.
        validateTimeAndUnit(ttl, timeUnit);
        // This mutates and returns the same instance, so calling withTtl on a shared configuration
        // changes it for every holder.
        this.ttl = ttl;
        this.ttlTimeUnit = timeUnit;
        return this;
    }

    private static void validateTimeAndUnit(long ttl, TimeUnit timeUnit) {
        // Zero and negative values are rejected; 1 is the smallest accepted ttl.
        if (ttl < 1) {
            throw new IllegalArgumentException("ttl value must be greater than 0");
        }
        if (timeUnit == null) {
            throw new IllegalArgumentException("timeUnit must not be null");
        }
    }
}
