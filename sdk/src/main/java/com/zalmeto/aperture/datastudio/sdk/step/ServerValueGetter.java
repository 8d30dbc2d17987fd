package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.Optional;

/**
 * Interface for retrieving server values.
 */

public interface ServerValueGetter {

    /**
     * Retrieves glossary constant value for the given name
     *
     * @param constantName Cached constant name
     * @return Glossary Constant
     */
    Optional<String> getGlossaryConstant(String constantName);


    /**
     * Retrieves the server property accommodating for different property types.
     *
     * @param propertyName Server property name
     * @return Returns String or Number Object
     */
    Optional<Object> getServerProperty(String propertyName);
}
