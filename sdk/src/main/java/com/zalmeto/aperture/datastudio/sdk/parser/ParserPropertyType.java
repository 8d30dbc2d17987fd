package com.zalmeto.aperture.datastudio.sdk.parser;

/**
 * The type of value a {@link ParserProperty} takes.
 */
public enum ParserPropertyType {
    BOOLEAN,
    /**
     * JsonFileParser's id field property uses STRING.
     */
    STRING
}
