/*
 * Checks two small parts of the step SDK: a cache configuration that starts with only a name and
 * refuses a non-positive time-to-live or a missing unit, and the static lookups of glossary
 * constants and server properties. Those lookups are expected to answer from the getter that the
 * tests fill in.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CacheAndServerValuesTest {

    @Test
    void configuresACacheTimeToLive() {
        CacheConfiguration configuration = CacheConfiguration.withName("rates");
        assertEquals(Arrays.asList("rates", null, null),
            Arrays.asList(configuration.getCacheName(), configuration.getTtl(), configuration.getTtlTimeUnit()));

        configuration.withTtl(1, TimeUnit.HOURS);
        // Zero counts as invalid, so the lowest accepted time-to-live is one.
        assertThrows(IllegalArgumentException.class, () -> configuration.withTtl(0, TimeUnit.SECONDS));
        assertThrows(IllegalArgumentException.class, () -> configuration.withTtl(30, null));
        // a refused call keeps the old values
        assertEquals(Arrays.asList(1L, TimeUnit.HOURS), Arrays.asList(configuration.getTtl(), configuration.getTtlTimeUnit()));
    }

    @Test
    void readsServerValuesThroughTheRegisteredGetter() {
        // These maps are static and shared, so the entries stay set for any later test in the same
        // run.
        MapServerValueGetter.CONSTANTS.put("VAT", "0.2");
        MapServerValueGetter.PROPERTIES.put("port", 8080);

        assertEquals(Optional.of("0.2"), ServerValueUtil.getGlossaryConstant("VAT"));
        assertTrue(ServerValueUtil.getGlossaryConstant("Unknown").isEmpty());
        assertEquals(Optional.of(8080), ServerValueUtil.getServerProperty("port"));
    }
}
