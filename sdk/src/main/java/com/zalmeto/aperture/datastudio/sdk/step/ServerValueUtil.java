package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Static access to the global {@link ServerValueGetter} instance, loaded through {@link ServiceLoader}.
 */

public final class ServerValueUtil {

    private ServerValueUtil() {
        // Throwing here stops instances from being created even through reflection.
        throw new IllegalStateException("Static utility class");
    }

    /**
     * The getter is loaded once, during class initialisation. If none is found, the first use
     * fails with ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
     */
    private static ServerValueGetter serverValueGetter = loadServerValueGetterInstance();


    /**
     * retrieves glossary constant using the name.
     *
     * @param name name to find relevant glossary constant
     * @return Optional value for the glossary constant
     */
    public static Optional<String> getGlossaryConstant(String name) {
        return serverValueGetter.getGlossaryConstant(name);
    }


    /**
     * Retrieves the server property accommodating for different property types.
     *
     * @param propertyName Server property name
     * @return Returns String or Number Object
     */
    public static Optional<Object> getServerProperty(String propertyName) {
        return serverValueGetter.getServerProperty(propertyName);
    }


    private static ServerValueGetter loadServerValueGetterInstance() {
        ServiceLoader<ServerValueGetter> serviceLoader = ServiceLoader.load(ServerValueGetter.class);
        if (!serviceLoader.iterator().hasNext()) {
            throw new IllegalStateException("No implementation of: " + ServerValueGetter.class.getName());
        }
        // When several implementations are registered, the first one the ServiceLoader finds is
        // used.
        return serviceLoader.iterator().next();
    }
}
