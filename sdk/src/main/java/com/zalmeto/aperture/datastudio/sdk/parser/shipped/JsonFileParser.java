package com.zalmeto.aperture.datastudio.sdk.parser.shipped;

import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserParameter;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserProperty;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserPropertyType;
import com.zalmeto.aperture.datastudio.sdk.step.Column;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/* JSON file parser
 *  can extract a stream of generic objects from a JSON file
 *  which contains a collection of independent records
 * 
 * It supports numeric, string and boolean column types
 * 
 *  It will also support a limited ability to extract data
 *  from a more hierarchical structure, such as one
 *  master file containing generic information,
 *  plus one or more information files linked back to the
 *  master
 */

public class JsonFileParser extends CustomParser {

    /**
     * Shared by parse and the iterator it returns. A new parse on this instance resets currentRow
     * and replaces the rows, so an earlier iterator from the same instance then reads the new
     * data.
     */
    private int currentRow = 0;
    /**
     * Running count of nested arrays met while pulling rows. It is compared with the requested
     * output index to decide which rows to keep.
     */
    private int outputReached = 0;

    private static String[] allowableFileTypes = {
        "json"
    };

    private static final String DEFAULT_ID_NAME = "Data Studio Link";
    private static final String ID_FIELD = "IdField";
    private List<Object[]> rowsRetrieved;

    private Map<String, ParserProperty> properties = new HashMap<>();

    public JsonFileParser() {
        super("Json Parser", "Parses Json files");

        ParserProperty property = new ParserProperty(
            ParserPropertyType.STRING,
            "Id field name",
            "The name of the ID field which links to the sub-tables",
            ID_FIELD,
            false
        );
        properties.put(property.getId(), property);
    }

    /**
     * Attempts to parse the file referenced by inputStream to see if this parser is able to parse the file, and if so
     * what potential outputs may be created.
     *
     * @param inputStream               To read the contents of the file from.
     * @param filename                  To attempt to parse.
     * @param parameterConfiguration    For parsing as returned from previous call to attemptParse.
     * @return The parse result including a structure of the possible output files that can be parsed by a
     * subsequent call to parse.
     * @throws CustomParseException If there is a problem executing the parse method on the input stream.
     */
    @Override
    public final ParseResult attemptParse(Supplier<InputStream> inputStream, String filename, List<ParserParameter> parameterConfiguration) throws CustomParseException {
        ParseResult result = new ParseResult();
        String simpleName;
        int index;
        boolean parsable = false;
        List<ParserParameter> localParameters = new ArrayList<>();
        simpleName = filename;
        if (parameterConfiguration != null) {
            //NB previous parameters passed in for information only
            localParameters.addAll(parameterConfiguration);
        }
        List<ParseOutput> outputs = new ArrayList<>();
        // index > 0 skips names with no dot and names whose only dot is first, such as ".json", so
        // those fail the extension check. For "data.json" index is 4, chopped is "json" and
        // simpleName becomes "data".
        index = filename.lastIndexOf('.');
        if (index > 0) {
            //remove the file extension
            String chopped = filename.substring(index + 1);

            for (int i = 0; i < allowableFileTypes.length && !parsable; i++) {
                parsable = chopped.equalsIgnoreCase(allowableFileTypes[i]);
            }
            simpleName = filename.substring(0, index);
        }
        // Stays the Error column title when the extension is wrong. An exception replaces it with
        // the exception text.
        String error = getTranslateFunction().apply("NO_DATA_LOADED");

        if (parsable) {
            JSONParser parser = new JSONParser();

            // The supplier is called once, and the stream it gives is closed by this block.
            try (InputStream thisStream = inputStream.get()) {
                if (thisStream != null) {
                    try (InputStreamReader inputStreamReader = new InputStreamReader(thisStream)) {
                        Object obj = getTopLevelJson(parser, inputStreamReader);

                        // A top-level scalar fails this cast, and the catch below reports it as a
                        // parse error.
                        JSONObject jsonObject = (JSONObject) obj;

                        HashMap<String, Object> toBeWorkedOn = castToTypedHashMap(jsonObject);

                        buildHeadings(filename, simpleName, toBeWorkedOn, outputs, localParameters);
                    }
                } else {
                    // This is thrown inside the try, so the catch below turns it into a result
                    // error rather than passing it to the caller.
                    throw new CustomParseException("File not loaded");
                }
            } catch (Exception ex) {
                parsable = false;
                result.addError("Could not parse file");
                //We'll put (the beginning of) this in the header name as well
                error = ex.toString();
                result.addError(error);
            }

        } else {
            result.addError("Incorrect extension; .json expected");
        }

        // On failure the result still holds one output, named after the file, with a single column
        // titled by the error text, so the error shows where headings are shown.
        if (!parsable) {
            List<Column> columns = new ArrayList<>();
            Column column = new Column(null, 0, error, error);
            columns.add(column);
            ParseOutput output = new ParseOutput(new File(simpleName).getName(), "Error");
            output.setEstimatedSize(1L);
            output.setColumns(columns);
            outputs.add(output);
        }

        result.setOutputs(outputs);
        result.setStatus(parsable ? ParseStatus.PARSED : ParseStatus.POSSIBLY_PARSABLE);
        result.setParameters(localParameters);

        return result;
    }

    /**
     * A top-level array is wrapped as {"values": [...]}, so it is handled like an object holding
     * one array, with "values" as its outer key.
     */
    private Object getTopLevelJson(JSONParser parser, InputStreamReader inputStreamReader) throws IOException, ParseException {
        //In case it has no label at the top
        //wrap it in an object
        Object obj = parser.parse(inputStreamReader);

        if (obj instanceof JSONArray) {
            JSONObject newObject = new JSONObject();
            newObject.put("values", obj);
            obj = newObject;
        }
        return obj;
    }

    private void buildHeadings(String fullFilename, String filename, HashMap<String, Object> toBeWorkedOn, List<ParseOutput> outputs, List<ParserParameter> parameterConfiguration) {

        String idName = (String) ParserParameter.getParameter(parameterConfiguration, ID_FIELD);
        if (idName == null) {
            idName = DEFAULT_ID_NAME;
        }

        final String testName = idName;
        // Looks in the first element of each top-level array for a key matching the configured id
        // name, ignoring case and underscores. For example "Customer_Id" matches "customerid". The
        // first array with a match wins, in HashMap order. Empty arrays and arrays whose first
        // element is not an object are skipped.
        for (Entry<String, Object> values : toBeWorkedOn.entrySet()) {
            try {

                JSONArray columnData = (JSONArray) values.getValue();

                HashMap<String, Object> nextLevel = castToTypedHashMap((JSONObject) columnData.get(0));

                idName = nextLevel.keySet().stream()
                    .filter((k) -> k.replace("_", "").equalsIgnoreCase(testName.replace("_", "")))
                    .findFirst().orElse(null);
                if (idName != null) {
                    break;
                }
            } catch (ClassCastException | IndexOutOfBoundsException | NullPointerException ex) {
                //Not an array of objects, try the next one
            }
        }

        List<Column> columns = new ArrayList<>();

        // Null here means an array was examined and nothing matched, so the default name is used.
        if (idName == null) {
            idName = DEFAULT_ID_NAME;
        }

        // Column 0 of the primary output is always the link column, whatever id name was found.
        addHeader(columns, "Primary", DEFAULT_ID_NAME);
        // The matched key, spelled as found in the file, is written back so later calls receive
        // it.
        ParserParameter.updateParameters(parameterConfiguration, ID_FIELD, idName);
        String shortName = new File(filename).getName();
        // The primary output is added first, so it is always output index 0. Sub-outputs follow in
        // the order first met.
        ParseOutput output = new ParseOutput(shortName, "Sub-file");
        output.setEstimatedSize(100L);
        outputs.add(output);

        // Scalar keys of object elements in every top-level array become columns of the primary
        // output, and their array values become sub-outputs. Top-level values that are not arrays,
        // null among them, are skipped by the catch.
        for (Entry<String, Object> value : toBeWorkedOn.entrySet()) {

            try {
                JSONArray columnData = (JSONArray) value.getValue();

                for (Object data : columnData) {
                    HashMap<String, Object> nextLevel = castToTypedHashMap((JSONObject) data);

                    innerProcess(fullFilename, shortName, outputs, columns, value.getKey(), nextLevel, true, idName);
                }
            } catch (ClassCastException | NullPointerException ex) {
                //Not really cause worry
            }

        }
        output.setColumns(columns);
    }

    private void innerProcess(String fullFilename, String filename, List<ParseOutput> outputs, List<Column> columns, String outerKey, HashMap<String, Object> nextLevel, boolean addIdField, String idName) {
        for (Entry<String, Object> innerValue : nextLevel.entrySet()) {

            // Arrays become or extend a sub-output. Any other value, including a nested object, is
            // one column.
            if (innerValue.getValue() instanceof JSONArray) {
                buildNewOutput(fullFilename, filename, outputs, outerKey, (JSONArray) innerValue.getValue(), innerValue.getKey(), addIdField, idName);
            } else {
                addHeader(columns, outerKey, innerValue.getKey());
            }
        }
    }

    private void buildNewOutput(String fullFilename, String filename, List<ParseOutput> outputs, String outerKey, JSONArray values, String key, boolean addIdField, String idName) {
        // Base "orders" and key "items" give "orders items". Deeper arrays use the same base, so
        // names are not chained.
        String name = String.format("%s %s", filename, key);
        List<Column> columns;

        // Reuses an output of the same name, so the same array key met in many rows or at
        // different depths merges into one output.
        ParseOutput output = outputs.stream()
            .filter(o -> o.getName().equals(name))
            .findFirst().orElse(null);
        if (output == null) {

            output = new ParseOutput(name, "Main file");
            output.setEstimatedSize(100L);
            columns = new ArrayList<>();
            if (addIdField) {
                // Sub-outputs start with the link column, marked Foreign, which carries the parent
                // row's id.
                addHeader(columns, "Foreign", DEFAULT_ID_NAME);
            }
            output.setColumns(columns);
            outputs.add(output);
        } else {
            columns = output.getColumns();
        }

        // Object elements recurse with this output's columns. A scalar element becomes one column
        // named after the array key.
        for (Object eachObject : values) {
            if (eachObject instanceof JSONObject) {
                HashMap<String, Object> nextLevel = castToTypedHashMap((JSONObject) eachObject);
                innerProcess(fullFilename, filename, outputs, columns, outerKey, nextLevel, addIdField, idName);
            } else {
                addHeader(columns, outerKey, key);
            }
        }
    }

    /**
     * Duplicates are matched by display name ignoring case, so the same key under different outer
     * keys gives one column, built from the first outer key seen. The index is the current size,
     * so columns are numbered 0, 1, 2 in the order added.
     */
    private void addHeader(List<Column> columns, String outerKey, String key) {

        if (columns.stream().noneMatch((c) -> (c.getDisplayName().equalsIgnoreCase(key)))) {
            Column column = new Column(null, columns.size(), key, key + " (" + outerKey + ")");
            columns.add(column);
        }
    }

    /**
     *
     * @param input                         Input file
     * @param fileName                      File name
     * @param outputIndex                   Output index
     * @param parameterConfiguration        Parameter configuration to parse with
     * @param maxRows                       Maximum rows to return (not used by this parser)
     * @return An iterator over the rows of the selected output.
     * @throws CustomParseException If no parameters are supplied or the file cannot be read or parsed.
     */

    @Override
    public final Iterator<Object[]> parse(InputStream input, String fileName, final int outputIndex, List<ParserParameter> parameterConfiguration, int maxRows) throws CustomParseException {

        if (parameterConfiguration == null) {
            throw new CustomParseException("No parameters supplied.");
        } else {
            currentRow = 0;

            final JSONParser parser = new JSONParser();
            rowsRetrieved = new ArrayList<>();

            try (InputStreamReader inputStreamReader = new InputStreamReader(input)) {

                Object obj = getTopLevelJson(parser, inputStreamReader);
                //Ok all good so far, this is a valid file
                JSONObject jsonObject = (JSONObject) obj;

                HashMap<String, Object> toBeWorkedOn = castToTypedHashMap(jsonObject);
                List<ParseOutput> outputs = new ArrayList<>();

                int index = fileName.lastIndexOf('.');
                // buildHeadings writes the id name into this copy, not into the caller's list.
                List<ParserParameter> localParameters = new ArrayList<>(parameterConfiguration);

                String filename = fileName;
                if (index > 0) {
                    filename = fileName.substring(0, index);
                }
                // Rebuilds the same outputs as attemptParse so that outputIndex selects the same
                // output. This holds only while the file content is the same for both calls.
                buildHeadings(fileName, filename, toBeWorkedOn, outputs, localParameters);

                // Row cells are placed by their key's position in this list.
                List<String> headings = outputs.get(outputIndex).getColumns().stream().map((c) -> c.getDisplayName()).collect(Collectors.toList());

                // The whole selected output is collected into rowsRetrieved before the iterator is
                // returned, and maxRows is not applied.
                pullOutput(toBeWorkedOn, headings, outputIndex, parameterConfiguration);
            } catch (IOException | ParseException ex) {
                throw new CustomParseException(ex);
            }
        }

        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                // Determine whether more data is available for streaming
                return currentRow < rowsRetrieved.size();
            }

            @Override
            public Object[] next() {
                // Return the next row from the data stream
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return rowsRetrieved.get(currentRow++);
            }
        };

    }

    private void pullOutput(HashMap<String, Object> toBeWorkedOn, List<String> headings, int whichOffset, List<ParserParameter> parameterConfiguration) {

        String idField = (String) ParserParameter.getParameter(parameterConfiguration, ID_FIELD);

        if (idField == null) {
            idField = DEFAULT_ID_NAME;
        }
        for (Entry<String, Object> values : toBeWorkedOn.entrySet()) {

            // Each top-level array starts its nested-array count at 0, the primary output's index.
            outputReached = 0;
            try {
                JSONArray columnData = (JSONArray) values.getValue();

                loopTheRows(0, headings, whichOffset, columnData, null, idField);
            } catch (ClassCastException | NullPointerException ex) {
                //Not an array, nothing to pull
            }
        }

    }

    private void loopTheRows(int outputReached, List<String> headings, int whichDepth, JSONArray columnData, Object idField, String idFieldName) {

        List<Object[]> allRows = new ArrayList<>();

        // 1-based row number within this array, so the third row gets 3.
        long fakeId = 0L;
        for (Object rowData : columnData) {
            //A fake id for use when embedded

            fakeId++;
            // Reset for each row so that every row's nested arrays are numbered from the same
            // starting depth.
            this.outputReached = outputReached;

            final Object showId;
            final Object fixedId;

            // A null idField marks a top-level array. The row number goes in the link column,
            // while the row's own id value, or the row number if it has none, is passed down as
            // the link for nested rows. In nested arrays both are the parent's id.
            if (idField == null) {
                showId = fakeId;
                HashMap<String, Object> innerRow = castToTypedHashMap((JSONObject) rowData);
                Object rowIdObject = innerRow.get(idFieldName);
                if (rowIdObject == null) {
                    //no Id field here
                    rowIdObject = fakeId;
                }

                fixedId = rowIdObject;
            } else {
                fixedId = idField;
                showId = fixedId;
            }

            innerPullOutput(headings, outputReached, whichDepth, rowData, allRows, fixedId, showId);
        }

        // Rows are built at every depth but kept only for the array whose number equals the
        // requested output index.
        if (outputReached == whichDepth) {
            rowsRetrieved.addAll(allRows);
        }
    }

    private void innerPullOutput(List<String> headings, int outputReached, int whichOffset, Object rowData, List<Object[]> allRows, final Object fixedId, final Object showId) {

        // Cells with no value stay as empty strings.
        Object[] response = new Object[headings.size()];
        for (int i = 0; i < response.length; i++) {
            response[i] = "";
        }

        int simpleOffset = 0;

        // At the requested depth the link value fills column 0, matching the link column placed
        // first by buildHeadings and buildNewOutput.
        if (outputReached == whichOffset) {
            response[simpleOffset++] = showId;
        }

        if (rowData instanceof JSONObject) {

            HashMap<String, Object> nextLevel = castToTypedHashMap((JSONObject) rowData);

            for (Entry<String, Object> innerValues : nextLevel.entrySet()) {
                if (innerValues.getValue() instanceof JSONArray) {
                    // Each nested array takes the next number from the shared counter before
                    // recursing, in the order met. This lines up with the output order from
                    // buildHeadings when every row has the same nested arrays.
                    loopTheRows(++this.outputReached, headings, whichOffset, (JSONArray) innerValues.getValue(), fixedId, null);
                } else if (outputReached == whichOffset) {
                    int offset = headings.indexOf(innerValues.getKey());
                    response[offset] = innerValues.getValue();
                }
            }
        } else if (outputReached == whichOffset) {
            // A scalar array element fills the column after the link.
            response[simpleOffset] = rowData;
        }

        allRows.add(response);
    }

    @Override
    public final List<ParserProperty> getProperties() {
        // A new list on each call, so callers cannot change the stored map through it.
        return new ArrayList<>(properties.values());
    }

    @Override
    public final List<String> getSupportedFileExtensions() {
        return Arrays.asList(allowableFileTypes);
    }

    /**
     * Purely to stop the warnings flagging up, we know that JSONObject has a HashMap as a base!
     * @param uncastObject The JSON object to copy, may be null
     * @return A map of the object's String keys to their values
     */
    private HashMap<String, Object> castToTypedHashMap(JSONObject uncastObject) {
        // A null object gives an empty map. Keys that are not Strings are dropped, and values are
        // put in as the same objects.
        HashMap<String, Object> result = new HashMap<>();

        if (uncastObject != null) {
            for (Object key : uncastObject.keySet()) {
                if (key instanceof String) {
                    result.put((String) key, uncastObject.get(key));
                }

            }
        }

        return result;
    }
}
