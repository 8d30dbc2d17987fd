package com.zalmeto.aperture.datastudio.sdk.parser;

import com.zalmeto.aperture.datastudio.sdk.step.Column;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Base class of the file parsers that the server loads as plug-ins. The server first calls
 * {@link #attemptParse} to learn whether a file can be read and which outputs it offers, then
 * {@link #parse} for the rows of one of those outputs.
 */
public abstract class CustomParser {

    private final String name;
    private final String description;
    /**
     * Set by the server. Until then keys are returned unchanged.
     */
    private Function<String, String> translateFunction = key -> key;
    /**
     * Set by the server. 0 means no debug logging.
     */
    private int loggingLevel = 0;

    /**
     * @param name        The name of the parser
     * @param description The description of the parser
     */
    protected CustomParser(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Attempts to parse the file to see if this parser is able to parse it, and if so what outputs may be created.
     *
     * @param inputStream            To read the contents of the file from.
     * @param filename               To attempt to parse.
     * @param parameterConfiguration For parsing as returned from a previous call to attemptParse, may be null.
     * @return The parse result including the outputs that a subsequent call to parse can produce.
     * @throws CustomParseException If there is a problem executing the parse method on the input stream.
     */
    public abstract ParseResult attemptParse(Supplier<InputStream> inputStream, String filename, List<ParserParameter> parameterConfiguration) throws CustomParseException;

    /**
     * Parses the file to extract the rows of one output.
     *
     * @param input                  To read the contents of the file from.
     * @param filename               The file name.
     * @param outputIndex            The index of the output in the result of attemptParse.
     * @param parameterConfiguration The parameters returned by attemptParse.
     * @param maxRows                Maximum rows to return.
     * @return An iterator of read data as rows of objects.
     * @throws CustomParseException If there is a problem parsing the file.
     */
    public abstract Iterator<Object[]> parse(InputStream input, String filename, int outputIndex, List<ParserParameter> parameterConfiguration, int maxRows) throws CustomParseException;

    /**
     * @return The properties the user can set for this parser.
     */
    public abstract List<ParserProperty> getProperties();

    /**
     * @return The file extensions this parser accepts.
     */
    public abstract List<String> getSupportedFileExtensions();

    /**
     * @return The function translating a localization key into a human readable string.
     */
    public Function<String, String> getTranslateFunction() {
        // Read this at use time rather than at construction, since the server sets it later and
        // the default returns keys unchanged, e.g. "NO_DATA_LOADED".
        return translateFunction;
    }

    /**
     * @param translateFunction Function given by the server which performs the translation.
     */
    public void setTranslateFunction(Function<String, String> translateFunction) {
        // There is no null check: a null function makes later getTranslateFunction().apply calls
        // throw NullPointerException.
        this.translateFunction = translateFunction;
    }

    /**
     * @return The level of debug logging required, 0 for none.
     */
    public int getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * @param loggingLevel The level of debug logging required by the server.
     */
    public void setLoggingLevel(int loggingLevel) {
        // Stored as given. No range is enforced, and 0 means no debug logging.
        this.loggingLevel = loggingLevel;
    }

    /**
     * Whether a parser can read a file.
     */
    public enum ParseStatus {
        /**
         * JsonFileParser returns PARSED only when the file was read, and POSSIBLY_PARSABLE for
         * every failure. ServerExample reads rows only for PARSED.
         */
        PARSED,
        POSSIBLY_PARSABLE
    }

    /**
     * The outcome of attemptParse: a status, the outputs, the parameters to pass to parse, and any errors.
     */
    public static class ParseResult {
        /**
         * Null until setStatus is called.
         */
        private ParseStatus status;
        /**
         * The setters store the given lists themselves, not copies, so later changes by either
         * side are shared.
         */
        private List<ParseOutput> outputs = new ArrayList<>();
        private List<ParserParameter> parameters = new ArrayList<>();
        /**
         * Final: errors are only added, through addError or the list getErrors returns.
         */
        private final List<String> errors = new ArrayList<>();

        public ParseStatus getStatus() {
            return status;
        }

        public void setStatus(ParseStatus status) {
            this.status = status;
        }

        /**
         * Returns the live list, so callers can add outputs to this result through it.
         */
        public List<ParseOutput> getOutputs() {
            return outputs;
        }

        public void setOutputs(List<ParseOutput> outputs) {
            this.outputs = outputs;
        }

        public List<ParserParameter> getParameters() {
            return parameters;
        }

        public void setParameters(List<ParserParameter> parameters) {
            this.parameters = parameters;
        }

        public List<String> getErrors() {
            return errors;
        }

        public void addError(String error) {
            errors.add(error);
        }
    }

    /**
     * One output a file offers: a name, a description, an estimated row count and its columns.
     */
    public static class ParseOutput {
        private final String name;
        private final String description;
        /**
         * This is 0 until setEstimatedSize is called. JsonFileParser sets a fixed guess, not a
         * counted size.
         */
        private long estimatedSize;
        /**
         * List position is the column order that parse rows follow.
         */
        private List<Column> columns = new ArrayList<>();

        public ParseOutput(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public long getEstimatedSize() {
            return estimatedSize;
        }

        public void setEstimatedSize(long estimatedSize) {
            this.estimatedSize = estimatedSize;
        }

        public List<Column> getColumns() {
            return columns;
        }

        public void setColumns(List<Column> columns) {
            this.columns = columns;
        }
    }

    /**
     * Thrown when a parser cannot read its input.
     */
    public static class CustomParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public CustomParseException(String message) {
            super(message);
        }

        /**
         * The message becomes cause.toString(). JsonFileParser wraps IOException and
         * ParseException this way.
         */
        public CustomParseException(Throwable cause) {
            super(cause);
        }
    }
}
