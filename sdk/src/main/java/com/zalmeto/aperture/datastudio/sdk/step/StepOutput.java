package com.zalmeto.aperture.datastudio.sdk.step;

import com.zalmeto.aperture.datastudio.sdk.exception.SDKException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Step class containing the step logic to produce output data. This class is initialised with the
 * user input values and the server callbacks, and is executed by the system.
 * <p> Data Streams requires an Output data definition to be defined. This permits inter-step dependency and data
 * scheme-based validation. </p>
 * <p> Output steps execute the data extraction from the data sources and model it according to the StepDefinition output
 * schema. Each column in the schema must have a name and an expected type. Ideally, the name of each column should
 * match the field names in the data sources. </p>
 * <p> The output must implement the {@link #getValueAt} method and may override the {@link #execute} method,
 * which gets called when executing data streams. </p>
 * <p> In some cases, data results can be very big, or execution can take a long time. To provide insight into
 * the progress of the step execution to end users, execute can call sendProgress regularly to report back % progress.
 * This value is shown on the screen to the user.</p>
 * <p> The schema can be dynamic. It may be based on dynamic steps name and type as well as on column names and types of the data
 * coming from the previous step. </p>
 */
public abstract class StepOutput {


    /**
     * Stays 0 until baseExecute stores the result of execute.
     */
    private long rowCount = 0;
    /**
     * baseInitialise appends to this list, so calling it twice accumulates arguments from both
     * configurations.
     */
    private List<String> argValues = new ArrayList<>();
    /**
     * Replaced by baseInitialise and may become null there. The accessors below treat null as no
     * inputs.
     */
    private List<StepOutput> inputs = new ArrayList<>();
    private ColumnManager columnManager;
    private BiFunction<String, String, List<Object>> getApertureObjectsByName;
    private Supplier<Boolean> isInteractive;
    private BiConsumer<String, Double> sendProgress;
    private Function<String, String> translateText;
    private Function<CacheConfiguration, Cache> getCache;
    /**
     * These two fields are package-private, unlike the other callbacks.
     */
    Function<String, Object> getServerProperty;
    BiFunction<String, String, List<String>> getServerObjects;


    /**
     * Callbacks and arguments are stored first, then default columns are set, and initialise runs
     * last. This order lets the subclass use all of them.
     */
    public final void baseInitialise(JSONObject userConfig,
                                     List<StepOutput> inputs,
                                     BiFunction<String, String, List<Object>> getApertureObjectsByName,
                                     Supplier<Boolean> isInteractive,
                                     BiConsumer<String, Double> sendProgress,
                                     Function<String, String> translateText,
                                     Function<CacheConfiguration, Cache> getCache,
                                     Function<String, Object> getServerProperty,
                                     BiFunction<String, String, List<String>> getServerObjects)
            throws SDKException {
        this.inputs = inputs;
        this.getApertureObjectsByName = getApertureObjectsByName;
        this.isInteractive = isInteractive;
        this.sendProgress = sendProgress;
        this.translateText = translateText;
        this.getCache = getCache;
        this.getServerProperty = getServerProperty;
        this.getServerObjects = getServerObjects;
        // A missing or non-array "args" entry leaves the step with no arguments. A null userConfig
        // throws NullPointerException.
        JSONArray array = userConfig.optJSONArray("args");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each element is converted with toString. A number such as 5 becomes "5", and a
                // JSON null becomes "null".
                this.argValues.add(i, array.get(i).toString());
            }
        }
        // default the output columns to those of the first input
        if (getColumnManager().getColumns().isEmpty() && getInput(0) != null) {
            getColumnManager().setColumnsFromInput(getInput(0));
        }
        // initialise runs after the default columns are set, so it can reorder or replace them.
        initialise();
    }

    //region To Be Implemented Methods
    /**
     * Method used to perform initialisation within your step. For example configuring file stores using the information input by the user
     *
     * @throws SDKException possible
     */
    public void initialise() throws SDKException {
        // no initialisation being done by default
    }

    //endregion


    //region Get Methods
    /**
     * @return The number of input arguments for this step
     */
    public final int getArgumentCount() {
        return argValues.size();
    }


    /**
     * Retrieves value of a given argument index. Index is 0 based for first argument.
     *
     * @param argumentIndex index of which the particular argument value will be returned
     * @return The argument value for the provided index
     */
    public final String getArgument(int argumentIndex) {
        // An index past the end returns null. A negative index passes the size check and throws
        // IndexOutOfBoundsException.
        return (argValues != null && argValues.size() >= argumentIndex + 1) ? argValues.get(argumentIndex) : null;
    }


    /**
     * Returns the number of inputs that are currently linked to this step.
     *
     * @return Number of inputs that are linked to this step.
     */
    public final int getInputCount() {
        // Null and empty inputs both count as 0.
        return (inputs == null || inputs.isEmpty()) ? 0 : inputs.size();
    }

    /**
     * Used to obtain the input of the parent step. The input defined will be an output object of
     * the parent step. You can only obtain the output of your direct input step.
     *
     * @param position The position in which the input is located.
     * @return The input step at the given position, or null if there is none.
     */
    public final StepOutput getInput(int position) {
        // A position past the end returns null. A negative position throws
        // IndexOutOfBoundsException.
        return (inputs == null || inputs.size() < position + 1) ? null : inputs.get(position);
    }

    //endregion

    //region Execute Methods

    /**
     * Called by the system to execute this step and return result estimate of this execution.
     *
     * @return an estimated output for this step.
     * @throws SDKException if an unanticipated exception occurs during this operation
     */
    public final long baseExecute() throws SDKException {
        // rowCount is stored before progress is reported, so getRowCount already holds the new
        // value when 100% is sent under the step name.
        rowCount = execute();
        sendProgress(100);
        return rowCount;
    }

    /**
     * @return the number of rows that will be produced by this transform.
     * @see #baseExecute()
     */
    public long execute() throws SDKException {
        // Defaults to the first input's row count. That count is 0 until the input itself has
        // executed, and 0 is also returned when there are no inputs.
        return (inputs != null && !inputs.isEmpty()) ? inputs.get(0).getRowCount() : 0;
    }

    /**
     * List of columns that will be produced by this transform.
     *
     * @return the calculated output columns for this step
     */
    public List<StepColumn> getColumns() {
        return getColumnManager().getColumns();
    }

    /**
     * Column manager holding the columns that will be produced by this step
     *
     * @return the column manager of this step
     */
    public final ColumnManager getColumnManager() {
        // Created lazily so getColumns never returns null, even before baseInitialise.
        if (this.columnManager == null) {
            this.columnManager = new ColumnManager();
        }
        return this.columnManager;
    }
    //endregion

    //region Other Methods

    /**
     * Returns the row count.
     *
     * @return Row count
     */
    public long getRowCount() {
        return this.rowCount;
    }

    /**
     * Retrieves and returns the current name of the step and appear on the canvas.
     *
     * @return The name of the current step being processed.
     */
    public abstract String getName();

    /**
     * Returns the value of given column index and current row.
     * This is called on the out column to retrieve values according to the
     * transformations defined.
     *
     * @param rowNum index to retrieve input value from. Column index with in the output column list
     * @param colNum index of column to be returned
     * @return A raw output value based on the input and configurations
     * @throws SDKException any exception during server operations
     */
    public abstract Object getValueAt(long rowNum, int colNum) throws SDKException;

    public final Optional<StepColumn> getInputColumn(int inputId, String columnName) {
        StepOutput step = this.getInput(inputId);
        if (step == null) {
            return Optional.empty();
        } else {
            // Returns the first case-insensitive match. Empty when the input or the column does
            // not exist.
            return step.getColumns().stream().filter(c -> c.getDisplayName().equalsIgnoreCase(columnName)).findFirst();
        }
    }

    /**
     * Values follow the input's column order. Column.getValue already turns SDKException into
     * null, so only other exceptions reach the wrap below and abort the whole row.
     */
    public final Object[] getInputRow(int inputId, long row) throws SDKException {
        StepOutput step = this.getInput(inputId);
        if (step == null) {
            throw new SDKException("Input not found");
        } else {
            List<StepColumn> columns = step.getColumns();
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                try {
                    values[i] = columns.get(i).getValue(row);
                } catch (Exception e) {
                    throw new SDKException(e);
                }
            }
            return values;
        }
    }

    /**
     * Method called when the system is finished with this object.
     * Use to close any files/connections etc...
     */
    public void close() {
        //nop
    }


    /**
     * @param name the name of the constant as it is displayed within the glossary
     * @return the value of the constant
     * @deprecated Use getGlossaryValues
     */
    @Deprecated
    public final Object getConstantByName(String name) {
        // Only the first element is returned. An empty list throws IndexOutOfBoundsException.
        List<Object> res = this.getApertureObjectsByName.apply("CONSTANT", name);
        return (res == null) ? null : res.get(0);
    }

    /**
     * Retrieves the object list of the given data type and name for the glossary.
     *
     * @param name The name of the data element as it is displayed in the glossary.
     * @return Object list with the values specified.
     */
    public final List<Object> getGlossaryValues(String name) {
        // The name is passed as the first argument with null as the second. getConstantByName
        // instead passes "CONSTANT" first and the name second.
        return this.getApertureObjectsByName.apply(name, null);
    }

    /**
     * Retrieves the server property accommodating for different property types.
     *
     * @param name name of the server property
     * @return the server property value
     */
    @Deprecated
    public final Object getServerProperty(String name) {
        // Returns the raw object. StepConfiguration.getServerProperty converts the value to a
        // string instead.
        return this.getServerProperty.apply(name);
    }


    /**
     * Returns whether the step is being run interactively.
     *
     * @return true if the step is run interactively
     */
    public final boolean isInteractive() {
        // This and the other callbacks below are used without null checks, so baseInitialise must
        // have run first.
        return this.isInteractive.get();
    }

    /**
     * Allows setting the progress of the step's execution which is displayed on the label on the top right of DS canvas.
     *
     * @param progress Progress: 0 - 100.
     */
    public final void sendProgress(double progress) {
        // The step name is used as the progress label.
        this.sendProgress.accept(getName(), progress);
    }

    /**
     * @param message  a detailed message for the progress
     * @param progress Progress: 0 - 100.
     */
    public final void sendProgress(String message, double progress) {
        // The message replaces the step name as the progress label.
        this.sendProgress.accept(message, progress);
    }

    /**
     * Translates the text using the provided key and returns an empty string in case the step doesn't have the translateText function.
     *
     * @param key The key for the respective value of the region
     * @return The value of the provided key for a region
     */
    public final String translateText(String key) {
        // Returns an empty string when no function is set. StepConfiguration.translateText returns
        // null in the same case.
        return this.translateText != null ? this.translateText.apply(key) : "";
    }

    /**
     * Gets an instance of {@link Cache} using the context of {@link CacheConfiguration }
     *
     * @param cacheName the name of the cache to be used
     * @return the new {@link Cache} instance
     */
    public final Cache getCache(String cacheName) {
        // The configuration built here has a name only and no time to live.
        return this.getCache.apply(CacheConfiguration.withName(cacheName));
    }


    /**
     * Gets an instance of {@link Cache} using the context of {@link CacheConfiguration }
     *
     * @param cacheConfig configuration of the cache to be used
     * @return the new {@link Cache} instance
     */
    public final Cache getCache(CacheConfiguration cacheConfig) {
        return this.getCache.apply(cacheConfig);
    }


    /**
     * Gets the properties for the given object type from aperture
     *
     * @param objectType     The object type without modification e.g. DATASTORE, VARIANT
     * @param objectProperty The property within object type whose values to get
     *                       e.g. dbType
     * @return List of retrieved values
     */
    public final List<String> getServerObjectProperties(String objectType, String objectProperty) {
        return this.getServerObjects.apply(objectType, objectProperty);
    }

    /**
     * Sets the translate function.
     *
     * @param translateFunction the function to use to be translated
     */
    public void setTranslateText(Function<String, String> translateFunction) {
        // Replaces the function given to baseInitialise.
        translateText = translateFunction;
    }

}
