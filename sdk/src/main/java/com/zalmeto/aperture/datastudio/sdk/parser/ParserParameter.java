package com.zalmeto.aperture.datastudio.sdk.parser;

import java.util.List;

/**
 * A parser setting passed between the server and a parser: an id and its value.
 */
public class ParserParameter {

    private final String id;
    /**
     * Not final: updateParameters changes it in place, so every list holding this object sees the
     * new value.
     */
    private Object value;

    public ParserParameter(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @param parameters The parameters to search, may be null
     * @param id         The id of the parameter
     * @return The value of the parameter with the given id, or null if there is none
     */
    public static Object getParameter(List<ParserParameter> parameters, String id) {
        // A null list is treated as empty.
        if (parameters != null) {
            for (ParserParameter parameter : parameters) {
                // Ids must match exactly, case included. The first match wins when ids repeat.
                if (parameter.getId().equals(id)) {
                    return parameter.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Replaces the value of the parameter with the given id, or adds a parameter if there is none.
     *
     * @param parameters The parameters to update
     * @param id         The id of the parameter
     * @param value      The new value
     */
    public static void updateParameters(List<ParserParameter> parameters, String id, Object value) {
        // Unlike getParameter, a null list throws NullPointerException here.
        for (ParserParameter parameter : parameters) {
            if (parameter.getId().equals(id)) {
                parameter.value = value;
                return;
            }
        }
        parameters.add(new ParserParameter(id, value));
    }

    /**
     * @param parameters The parameters to search, may be null
     * @param id         The id of the parameter
     * @return The value as a boolean, false if the parameter is missing
     */
    public static boolean getBooleanParameter(List<ParserParameter> parameters, String id) {
        return Boolean.TRUE.equals(getTristateParameter(parameters, id));
    }

    /**
     * @param parameters The parameters to search, may be null
     * @param id         The id of the parameter
     * @return The value as a Boolean, null if the parameter is missing or has no value
     */
    public static Boolean getTristateParameter(List<ParserParameter> parameters, String id) {
        Object value = getParameter(parameters, id);
        // Boolean.valueOf gives true only for "true" in any case, so "yes" or 1 gives FALSE, not
        // null.
        return (value == null) ? null : Boolean.valueOf(value.toString());
    }
}
