/*
 * Answers glossary constants and server properties from two static maps that tests fill directly;
 * a missing key gives an empty Optional.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The server's values as a test sets them; registered with ServiceLoader under src/test/resources.
 */
public class MapServerValueGetter implements ServerValueGetter {

    /**
     * Shared by all instances and never cleared here, so entries outlive the test that set them.
     */
    static final Map<String, String> CONSTANTS = new HashMap<>();
    static final Map<String, Object> PROPERTIES = new HashMap<>();

    @Override
    public Optional<String> getGlossaryConstant(String constantName) {
        return Optional.ofNullable(CONSTANTS.get(constantName));
    }

    @Override
    public Optional<Object> getServerProperty(String propertyName) {
        return Optional.ofNullable(PROPERTIES.get(propertyName));
    }
}
