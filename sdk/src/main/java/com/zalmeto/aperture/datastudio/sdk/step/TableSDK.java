package com.zalmeto.aperture.datastudio.sdk.step;

/**
 * A table (entity) of a {@link Datastore}. The server implements it.
 */
public interface TableSDK {
}
