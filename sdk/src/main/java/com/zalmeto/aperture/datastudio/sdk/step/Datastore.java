package com.zalmeto.aperture.datastudio.sdk.step;

import com.zalmeto.aperture.datastudio.sdk.exception.SDKException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A datastore is the logical definition of a particular datastore in the context of a {@link StepDefinition}.
 * It represents a location where schema definitions and/or data are stored. Output steps will need to
 * reference a datastore in order to store data.
 * <p> Each datastore has its own set of properties which are stored in the datastore. These properties can be modified
 * using the {@link #getProperties()} method</p>
 * <p> A datastore step definition MUST implement this class, wrapping the properties and logic required to perform operations on the datastore.</p>
 * <p> Datastores can contain 1 or more tables, depending on the type.</p>
 */

public interface Datastore {

    /**
     * This is a numeric id. getExternalName, not this, is documented as the unique name of the
     * datastore.
     */
    long getId();

    /**
     * Retrieves and returns the name/label of the datastore.
     *
     * @return Human readable name of the datastore as the user entered in the Datastores screen.
     */
    String getDisplayName();

    /**
     * Retrieves and returns a name to uniquely identify this datastore.
     *
     * @return Name of the external/secret name datastore, used to uniquely identify this datastore.
     */
    String getExternalName();

    /**
     * Retrieves and returns the description of this datastore .
     *
     * @return Description of the datastore as the user entered in the Datastores screen.
     */
    String getDescription();

    /**
     * Retrieves and returns the type of the datastore, for example GM, file....
     *
     * @return Type of the datastore.
     */
    String getDatastoreType();

    /**
     * Returns whether the datastore is an import/upload datastore.
     * If true it will appear when creating an input source step.
     *
     * @return true iff datastore import functionality needs to be enabled when creating a new input source
     */
    boolean isImport();

    /**
     * Retrieves the properties for the datastore.
     *
     * @return Returns datastore properties
     */
    Map<String, String> getProperties();

    /**
     * When accessed will trigger the datastore update.
     * If was implemented using synchronous method, the UI not accessible until the update checks and table properties reset will be completed.
     * If was implemented using asynchronous method, the UI not blocked and available immediately.
     * Shall be overridden if {@link #refreshSynchronous()} overridden.
     */
    void refresh();

    /**
     * When accessed will trigger the datastore update.
     * Waits until the update checks and table properties reset are completed.
     */
    void refreshSynchronous();

    /**
     * Retrieves and returns list of tables (entities) which are in the datastore.
     *
     * @param userId current user.
     * @return List of tables in the datastore.
     */
    List<TableSDK> getTables(long userId);


    /**
     * Called when the user wants to create a new table in this datastore
     *
     * @param tableName Name of the new file within the new datastore
     * @return Table which user will use to upload the data.
     * The returned file/table will be sent back to this step in updateTable method.
     * @throws SDKException Possible neediness of user interaction to accept the created output
     */
    File createNewTable(String tableName) throws SDKException;
}
