package com.zalmeto.aperture.datastudio.sdk.parser.shipped;

import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserParameter;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserProperty;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserPropertyType;
import com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2.Metro2File;
import com.zalmeto.aperture.datastudio.sdk.step.Column;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses Metro2 packed or character files
 *
 */
public class Metro2FileParser extends CustomParser {

    private static final String METRO2_INCREASE_RECORD_LENGTH = "Metro2IncreaseRecordLength";
    private static final String METRO2_EBCDIC = "Metro2Ebcdic";
    private static final String METRO2_PACKED = "Metro2Packed";
    private static final String METRO2_RECORD_LENGTH_FORMAT_BIGENDIAN = "Metro2RecordLengthFormatBigEndian";

    /**
     * The empty entry lets files with no extension be offered to this parser.
     */
    private static String[] allowableFileTypes = {
        "", "metro2"
    };

    private Map<String, ParserProperty> properties;
    private final Logger logger = LogManager.getLogger();

    /**
     * Create `Metro2FileParser` instance
     */
    public Metro2FileParser() {
        super("Metro2 Parser", "Parses Metro2 packed or character files");

        properties = new HashMap<>();
        ParserProperty property;
        property = new ParserProperty(
            ParserPropertyType.BOOLEAN,
            "Increase Record Length",
            "4 Bytes to be added to coded record length",
            METRO2_INCREASE_RECORD_LENGTH,
            false
        );
        properties.put(property.getId(), property);

        property = new ParserProperty(
            ParserPropertyType.BOOLEAN,
            "File is EBCDIC",
            "File contains EBCDIC characters",
            METRO2_EBCDIC,
            false
        );
        properties.put(property.getId(), property);

        property = new ParserProperty(
            ParserPropertyType.BOOLEAN,
            "File is packed",
            "File format is packed rather than character",
            METRO2_PACKED,
            false
        );
        properties.put(property.getId(), property);
        property = new ParserProperty(
            ParserPropertyType.BOOLEAN,
            "File length is coded big-endian",
            "Record length (packed format only) is coded high byte first",
            METRO2_RECORD_LENGTH_FORMAT_BIGENDIAN,
            false
        );
        properties.put(property.getId(), property);
    }

    /**
     * Attempts to parse a file referenced by inputStream to see if this parser is able to parse the file, and if so
     * what potential outputs may be created.
     *
     * @param inputStream               To read the contents of the file from.
     * @param filename                  To attempt to parse.
     * @param parameterConfiguration    For parsing as returned from previous call to attemptParse
     * @return The parse result including a structure of the possible output files that can be parsed by a
     * subsequent call to parse.
     * @throws CustomParseException If there is a problem executing the parse method on the input stream.
     */
    @Override
    public ParseResult attemptParse(Supplier<InputStream> inputStream, String filename, List<ParserParameter> parameterConfiguration) throws CustomParseException {
        File thisFile = new File(filename);
        String shortName = thisFile.getName();
        ParseResult result = new ParseResult();
        // There is no extension check here: any stream is tried, and the outcome depends on
        // whether Metro2File can process it.
        boolean parsable = true;
        int index = filename.lastIndexOf('.');
        String simpleName = filename;
        if (index > 0) {
            simpleName = filename.substring(0, index);
        }

        // File.length() returns 0 when the name is not an existing local file, and the estimate
        // then falls to its floor of 100.
        long fileSize = thisFile.length();

        String error = getTranslateFunction().apply("NO_DATA_LOADED");
        //Did we fail to get any data?
        boolean invalidSource = false;
        List<ParserParameter> configuration = new ArrayList<>();
        Metro2File file = null;

        //open input stream here
        try (InputStream stream = inputStream.get()) {
            // Recorded here and thrown after the try, because an exception thrown inside would be
            // caught by the catch below.
            if (stream == null) {
                parsable = false;
                invalidSource = true;
            } else {
                file = new Metro2File(shortName, stream, Charset.defaultCharset(), logger, getLoggingLevel(), getTranslateFunction());
                // Caller settings are applied before process so they take part in reading the
                // file.
                setParameters(file, parameterConfiguration);

                file.process();
                // The values Metro2File ended with go into a fresh list. That list becomes the
                // result's parameters, which parse later receives.
                receiveParameters(file, configuration);
                //try out the first row.  This will throw in case of parsing issues
                ArrayDeque<Object[]> results = new ArrayDeque<>();
                // This trial row only checks that decoding does not throw, and its content is
                // discarded.
                file.processRow(0, results);
            }
        } catch (Exception ex) {
            // Any failure ends as POSSIBLY_PARSABLE with this message as the Error column title.
            // It is logged only when the logging level is above 0.
            error = ex.getMessage();
            if (getLoggingLevel() > 0) {
                logger.warn(error);
            }

            parsable = false;
        }

        if (invalidSource) {
            throw new CustomParseException("File not loaded");
        }

        result.setStatus(parsable ? ParseStatus.PARSED : ParseStatus.POSSIBLY_PARSABLE);
        List<ParseOutput> outputs = new ArrayList<>();

        if (parsable) {

            List<String> names = new ArrayList<>();
            int offset = 0;

            // getHeaders fills names. The first column list is the main output, and each later one
            // takes names[offset - 1], so names has one entry fewer than the lists.
            for (List<Column> columns : file.getHeaders(names)) {

                ParseOutput output;

                if (offset == 0) {
                    output = new ParseOutput(new File(simpleName).getName(), filename);
                } else {
                    String subFileName = new File(simpleName).getName() + " " + names.get(offset - 1);
                    output = new ParseOutput(subFileName, filename);
                }

                // The estimate is file size over header length, or over 500 when header length is
                // 0, with a floor of 100. For example, 1,000,000 bytes with header length 400
                // gives 2500, and 20,000 bytes over 500 gives 40, raised to 100.
                long headerLength = file.getHeaderLength();
                long estimatedSize;
                if (headerLength > 0) {
                    estimatedSize = fileSize / headerLength;
                } else {
                    estimatedSize = fileSize / 500;
                }
                if (estimatedSize < 100) {
                    estimatedSize = 100;
                }
                output.setEstimatedSize(estimatedSize);
                output.setColumns(columns);
                outputs.add(output);
                offset++;
            }
        } else {

            List<Column> columns = new ArrayList<>();
            Column column = new Column(null, 0, error, error);
            columns.add(column);
            ParseOutput output = new ParseOutput(new File(simpleName).getName(), filename);
            output.setEstimatedSize(1L);
            output.setColumns(columns);
            outputs.add(output);

        }

        result.setParameters(configuration);
        result.setOutputs(outputs);

        return result;
    }

    /**
     * Parses the file referenced by inputStream in order to extract the data contained therein.  Must only be passed
     * a file which can actually be parsed.
     *
     * @param input                         To read the contents of the file from
     * @param filename                      Name
     * @param outputIndex                   Index
     * @param parameterConfiguration        Parameter configuration to parse with
     * @param maxRows                       Maximum rows to return (not used by this parser)
     * @return An iterator of read data as rows of objects.
     * @throws CustomParseException If there is a problem parsing the file.
     */
    @Override
    public Iterator<Object[]> parse(InputStream input, String filename, int outputIndex, List<ParserParameter> parameterConfiguration, int maxRows) throws CustomParseException {
        try {
            final ArrayDeque<Object[]> resultQueue = new ArrayDeque<>();
            // The stream is not closed here, because processRow is called on demand from the
            // iterator below.
            final Metro2File file = new Metro2File(filename, input, Charset.defaultCharset(), logger, getLoggingLevel(), getTranslateFunction());
            setParameters(file, parameterConfiguration);
            file.process();

            return new Iterator<Object[]>() {
                @Override
                public boolean hasNext() {
                    try {
                        // The queue is filled only when it is empty. An exception ends iteration
                        // quietly by returning false.
                        if (resultQueue.isEmpty()) {
                            file.processRow(outputIndex, resultQueue);
                        }
                        return !resultQueue.isEmpty();
                    } catch (Exception ex) {
                        return false;
                    }
                }

                @Override
                public Object[] next() {
                    try {
                        // Keeps calling processRow until a row is queued or it returns false. A
                        // call that queues nothing but returns true is tried again. An exception
                        // is logged and gives null instead of throwing.
                        while (true) {
                            if (!resultQueue.isEmpty()) {
                                return resultQueue.pop();
                            } else if (!file.processRow(outputIndex, resultQueue)) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                        return null;
                    }
                    throw new NoSuchElementException();
                }

            };
        } catch (Exception ex) {
            throw new CustomParseException(ex);
        }
    }

    @Override
    public List<ParserProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    public final List<String> getSupportedFileExtensions() {
        return Arrays.asList(allowableFileTypes);
    }

    private void setParameters(Metro2File parser, List<ParserParameter> parameterConfiguration) {

        // Increase record length is read as a plain boolean, while the other three are read as
        // tristate values.
        parser.setIncreaseRecordLength(ParserParameter.getBooleanParameter(parameterConfiguration, METRO2_INCREASE_RECORD_LENGTH));
        parser.setEbcdic(ParserParameter.getTristateParameter(parameterConfiguration, METRO2_EBCDIC));
        parser.setPacked(ParserParameter.getTristateParameter(parameterConfiguration, METRO2_PACKED));
        parser.setForceBigEndian(ParserParameter.getTristateParameter(parameterConfiguration, METRO2_RECORD_LENGTH_FORMAT_BIGENDIAN));
    }

    private void receiveParameters(Metro2File parser, List<ParserParameter> parameterConfiguration) {

        ParserParameter.updateParameters(parameterConfiguration, METRO2_INCREASE_RECORD_LENGTH, parser.getIncreaseRecordLength());
        ParserParameter.updateParameters(parameterConfiguration, METRO2_EBCDIC, parser.getEbcdic());
        ParserParameter.updateParameters(parameterConfiguration, METRO2_PACKED, parser.getPacked());
        ParserParameter.updateParameters(parameterConfiguration, METRO2_RECORD_LENGTH_FORMAT_BIGENDIAN, parser.getForceBigEndian());
    }
}
