package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration step. This class is for editing/setting the step definition
 * properties. It always needs a name and a description.
 * Abstract class to be extended and user config set in {@link StepOutput}
 * <p> Data Streams tool uses the Step Definitions to create steps for the end user.
 * A step definition must have a defined name, description and type.
 * This name will be displayed to users when choosing a step.
 * Step Definitions should be unique. You should search for existing names during development. </p>
 * <p> Data Streams requires a method to retrieve an output for this Step. The output is defined as a
 * class, which extends the {@link StepOutput} class.</p>
 * <p> StepDefinition information, properties, behaviours and actions can be configured in this class. It is recommended that
 * business logic is not included here. All business logic should be implemented in the class
 * extending the {@link StepOutput} class.</p>
 */

public abstract class StepConfiguration {


    /**
     * Logger that can be used by objects to log messages with the system.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These placeholders are shown until a subclass calls the matching setters.
     */
    private String stepDefinitionName = "name undefined";
    private String stepDefinitionDescription = "description undefined";
    private String stepDefinitionIcon = "ERROR";
    private String stepDefinitionType = "DATA";
    /**
     * These are server-supplied callbacks and stay null until the setters below are called.
     */
    private Function<String, Object> getServerProperty;
    private Function<String, String> translateText;
    /**
     * Zero until setUserId is called.
     */
    private long userId;


    /**
     * Allows setting the displayed name for this StepDefinition of this particular Step.
     *
     * @param stepDefinitionName Name of this Step definition.
     */
    protected void setStepDefinitionName(String stepDefinitionName) {
        this.stepDefinitionName = stepDefinitionName;
    }

    /**
     * Retrieve the name of the Step that is assigned in the respective method.
     *
     * @return Name of this step.
     */
    public String getStepDefinitionName() {
        return stepDefinitionName;
    }

    /**
     * Allows setting the displayed description for this StepDefinition of this particular Step.
     *
     * @param stepDefinitionDescription Description of this Step definition.
     */
    protected void setStepDefinitionDescription(String stepDefinitionDescription) {
        this.stepDefinitionDescription = stepDefinitionDescription;
    }

    /**
     * Retrieve the description of the Step that is assigned in the respective method, it displays on the tool tip when hovering the step icon in the Data Streams Canvas.
     *
     * @return Description of this step.
     */
    public String getStepDefinitionDescription() {
        return stepDefinitionDescription;
    }

    /**
     * Sets the definition's icon
     *
     * @param icon name of the icon
     */
    protected void setStepDefinitionIcon(String icon) {
        stepDefinitionIcon = icon;
    }

    /**
     * @return Returns the definition's icon
     */
    public String getStepDefinitionIcon() {
        return stepDefinitionIcon;
    }

    /**
     * Specifies the definition's sub type to help identify the step icon shape.
     *
     * @param type subType of the step definition.
     *             Valid values are: DATA, TRANSFORMATION, FLOW_CONTROL.
     */
    protected void setStepDefinitionType(String type) {
        this.stepDefinitionType = type;
    }

    /**
     * @return Returns the definition's sub type
     */
    public String getStepDefinitionType() {
        return stepDefinitionType;
    }

    /**
     * Set the {@link StepOutput} that gets called by the system when the step is going to be executed
     *
     * @param stepOutput The Step output
     */
    protected void setStepOutput(StepOutput stepOutput) {
        // The output is stored in the field declared further down this class.
        this.mStepOutput = stepOutput;
    }

    /**
     * Retrieve the {@link StepOutput} instance
     *
     * @return The instance of the step output
     */
    public StepOutput getStepOutput() {
        return this.mStepOutput;
    }

    private StepOutput mStepOutput;
    private List<StepProperty> stepProperties = new ArrayList<>();
    /**
     * getTables calls this provider without a null check, so it must be set before getTables is
     * used. getDatastores instead falls back to an empty list.
     */
    BiFunction<String, Long, List<TableSDK>> tableProvider;
    Function<Long, List<Datastore>> datastoreProvider;

    /**
     * Get all the configured properties for this Step in an arrayList of properties.
     *
     * @return All defined properties of this Step.
     */
    public List<StepProperty> getStepProperties() {
        // Returns the live list. Additions or removals change this configuration.
        return stepProperties;
    }

    /**
     * Adds the given properties to the defined properties of this Step. Use it in the constructor to predefined properties.
     *
     * @param stepProperties A List object containing StepProperty objects.
     * @see StepProperty Class.
     */
    protected void setStepProperties(List<StepProperty> stepProperties) {
        // Appends to the existing properties rather than replacing them; call clearStepProperties
        // first to replace. A null argument throws NullPointerException.
        this.stepProperties.addAll(stepProperties);
    }

    /**
     * Set the user id.
     *
     * @param userId the id of the user who enabled the current step
     */
    public final void setUserId(long userId) {
        // The user id is held by this configuration and passed explicitly to getTables and
        // getDatastores.
        this.userId = userId;
    }

    /**
     * Get the user id.
     *
     * @return the id of the user who enabled the current step
     */
    public final long getUserId() {
        return userId;
    }

    /**
     * Allows clearing the set properties of this Step.
     */
    protected void clearStepProperties() {
        getStepProperties().clear();
    }


    /**
     * Returns if the step is finished and can be executed.
     * This function is only relevant for UI.
     *
     * @return true iff this step definition does not require an interaction with the user and can be executed. Return null if no configuration settings have changed
     */
    public Boolean isComplete() {
        // The result has three states. True means complete, false means incomplete, and null means
        // no setting has changed. The default is null.
        return null;
    }

    /**
     * By default, the step definition is visible and can be used.
     *
     * @return whether this step definition is visible for a step
     */
    public boolean isVisible() {
        return true;
    }


    /**
     * Log message to client and server console.
     *
     * @param message message to be be logged
     */
    public void log(String message) {
        if (LOGGER != null) {
            // Messages go to the class logger at INFO level; logError uses ERROR.
            LOGGER.info(message);
        }
    }

    /**
     * Log an error to the client and server console.
     *
     * @param error message to be logged
     */
    public void logError(String error) {
        if (LOGGER != null) {
            LOGGER.error(error);
        }
    }

    /**
     * Sets the function to use for translating text
     *
     * @param translateFunction Function given by server which performs the translate functionality
     */
    public final void setTranslateFunction(Function<String, String> translateFunction) {
        this.translateText = translateFunction;
    }

    /**
     * Translates the text using certain locale
     *
     * @param key label to search and retrieve the translation from
     * @return Localised string, or null if no translate function is set
     */
    public final String translateText(String key) {
        if (translateText != null) {
            // Returns null when no function is set. StepOutput.translateText returns an empty
            // string in the same case.
            return translateText.apply(key);
        } else {
            return null;
        }
    }

    /**
     * Sets the function that will receive the server property name and return the server property value
     *
     * @param getServerProperty Function given by server which will perform the server property value retrieval
     */
    public final void setServerProperty(Function<String, Object> getServerProperty) {
        this.getServerProperty = getServerProperty;
    }

    /**
     * Get the given server Property value
     *
     * @param propertyName server property name to retrieve the value from
     * @return a server property value
     */
    public final String getServerProperty(String propertyName) {
        if (getServerProperty != null) {
            // The value is converted with toString, so a numeric property comes back as its
            // decimal text. A null result from the function throws NullPointerException.
            return getServerProperty.apply(propertyName).toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the formatted step description.
     * For example returns tabled parameters.
     *
     * @return Formatted description string or null if not set
     */
    public String getDescriptionForDocument() {
        return null;
    }

    /**
     * Sets the function to use for retrieving tables from a particular datastore
     *
     * @param provider Function given by server which will performs the retrieval of tables
     */
    public final void setEntitiesProvider(BiFunction<String, Long, List<TableSDK>> provider) {
        this.tableProvider = provider;
    }

    /**
     * Gets the tables for a particular datastore
     * @param datastoreName datastore name to retrieve tables from
     * @param userId id for the current user from where the tables will retrieved
     * @return All available tables for a datastore
     */
    public final List<TableSDK> getTables(String datastoreName, Long userId) {
        // The datastore is selected by name here. The user id is passed on unchanged.
        return this.tableProvider.apply(datastoreName, userId);
    }

    /**
     * Allows setting the function to use for retrieving all datastores.
     * @param provider A function performing the actual retrieval
     */
    public final void setDatastoreProvider(Function<Long, List<Datastore>> provider) {
        this.datastoreProvider = provider;
    }

    /**
     * Retrieves all the datastores, or an empty list if no provider is set.
     *
     * @param userId id of the user used for retrieving all resources
     * @return Whole definition of datastores
     */
    public final List<Datastore> getDatastores(Long userId) {
        // Collections.emptyList is immutable, so callers must not add to the fallback list.
        return (datastoreProvider != null) ? datastoreProvider.apply(userId) : Collections.emptyList();
    }
}
