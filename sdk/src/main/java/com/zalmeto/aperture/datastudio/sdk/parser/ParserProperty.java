package com.zalmeto.aperture.datastudio.sdk.parser;

/**
 * A setting of a parser that the user can change. Its id is the id of the {@link ParserParameter}
 * that carries the value.
 */
public class ParserProperty {

    private final ParserPropertyType type;
    private final String name;
    private final String description;
    private final String id;
    private final boolean required;

    /**
     * @param type        The type of the value
     * @param name        The name shown to the user
     * @param description The description shown to the user
     * @param id          The id of the parameter carrying the value
     * @param required    Whether a value must be given
     */
    public ParserProperty(ParserPropertyType type, String name, String description, String id, boolean required) {
        // Values are stored as given; none is checked for null.
        this.type = type;
        this.name = name;
        this.description = description;
        this.id = id;
        this.required = required;
    }

    /**
     * This must equal the ParserParameter id that parsers look up. JsonFileParser uses "IdField"
     * for both.
     */
    public String getId() {
        return id;
    }
}
