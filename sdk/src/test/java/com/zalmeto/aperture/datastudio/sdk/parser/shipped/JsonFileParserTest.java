/*
 * Drives JsonFileParser the way the server does: attemptParse on a supplier of the text gives
 * status, parameters and outputs, then parse with those parameters gives one output's rows. The
 * tests cover three cases. A keyed object whose arrays become a primary and a nested output,
 * linked by an id field. A top-level array whose nested rows link by row number. Three unreadable
 * inputs that each give a single error output. Only the link column's place is fixed, so rows are
 * read by heading rather than by position.
 */
package com.zalmeto.aperture.datastudio.sdk.parser.shipped;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseOutput;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseResult;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseStatus;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserParameter;
import com.zalmeto.aperture.datastudio.sdk.step.Column;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JsonFileParserTest {

    /**
     * Heading of the first column of each output. In the primary output it holds the 1-based row
     * number. In a nested output it holds the parent's id value or, when no id field is found, the
     * parent's row number.
     */
    private static final String LINK = "Data Studio Link";

    private final JsonFileParser parser = new JsonFileParser();

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private ParseResult attempt(String text, String filename, List<ParserParameter> parameters) throws Exception {
        // A null text makes the supplier return null, which the parser reports as a file not
        // loaded; otherwise each call gets a new stream positioned at the start of the text.
        return parser.attemptParse(() -> text == null ? null : stream(text), filename, parameters);
    }

    /** Reads an output's rows, each as a list in the order of the given column names. */
    private List<List<Object>> rows(String text, String filename, ParseResult result, int output, String... names) throws Exception {
        // Positions of the output's headings, used to pick each named value out of a row whatever
        // order the columns come in.
        List<String> headings = result.getOutputs().get(output).getColumns().stream()
            .map(Column::getDisplayName).collect(Collectors.toList());
        List<List<Object>> rows = new ArrayList<>();
        // The limit of 100 rows is above every row count in these tests, so it never cuts a result
        // short.
        Iterator<Object[]> iterator = parser.parse(stream(text), filename, output, result.getParameters(), 100);
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            List<Object> values = new ArrayList<>();
            for (String name : names) {
                values.add(row[headings.indexOf(name)]);
            }
            rows.add(values);
        }
        return rows;
    }

    private static List<String> columnNames(ParseOutput output) {
        return output.getColumns().stream().map(Column::getDisplayName).collect(Collectors.toList());
    }

    @Test
    void importsPrimaryAndNestedOutputsLinkedByTheIdField() throws Exception {
        String json = "{\"customers\": ["
            + "{\"Customer_Id\": \"C7\", \"name\": \"Ann\", \"orders\": [{\"sku\": \"A1\", \"qty\": 2}, {\"sku\": \"B2\", \"qty\": 1}]},"
            + "{\"Customer_Id\": \"C9\", \"name\": \"Bob\", \"orders\": [{\"sku\": \"C3\", \"qty\": 5}]}]}";
        List<ParserParameter> settings = new ArrayList<>(List.of(new ParserParameter("IdField", "customerid")));

        ParseResult result = attempt(json, "shop.json", settings);

        assertEquals(ParseStatus.PARSED, result.getStatus());
        // The setting differs from the file's key only in case and an underscore, yet it is
        // matched, and the returned parameter holds the key as spelled in the file.
        assertEquals("Customer_Id", ParserParameter.getParameter(result.getParameters(), "IdField"));
        // Outputs are named from the file name without its extension, and the nested one adds the
        // array's key.
        assertEquals(List.of("shop", "shop orders"),
            result.getOutputs().stream().map(ParseOutput::getName).collect(Collectors.toList()));
        List<String> primary = columnNames(result.getOutputs().get(0));
        assertEquals(LINK, primary.get(0));
        // Sorted, because apart from the link column the order of the columns is not relied on.
        assertEquals(List.of("Customer_Id", "name"), primary.subList(1, 3).stream().sorted().collect(Collectors.toList()));
        List<String> nested = columnNames(result.getOutputs().get(1));
        assertEquals(LINK, nested.get(0));
        assertEquals(List.of("qty", "sku"), nested.subList(1, 3).stream().sorted().collect(Collectors.toList()));

        // Primary rows carry row numbers 1 and 2, and JSON integers come back as Long. Nested rows
        // carry their customer's id, so both of Ann's orders link to C7 and Bob's one order to C9.
        assertEquals(List.of(List.of(1L, "C7", "Ann"), List.of(2L, "C9", "Bob")),
            rows(json, "shop.json", result, 0, LINK, "Customer_Id", "name"));
        assertEquals(List.of(List.of("C7", "A1", 2L), List.of("C7", "B2", 1L), List.of("C9", "C3", 5L)),
            rows(json, "shop.json", result, 1, LINK, "sku", "qty"));

        // Empty and null top-level values hold no rows and are skipped
        String sparse = "{\"none\": [], \"note\": null, \"rows\": [{\"a\": 1}]}";
        // Null parameters are accepted here.
        ParseResult sparseResult = attempt(sparse, "sparse.json", null);
        assertEquals(ParseStatus.PARSED, sparseResult.getStatus());
        // Only the array under "rows" produces an output, so it is output 0; its one row has link
        // 1 and a equal to 1.
        assertEquals(List.of(List.of(1L, 1L)), rows(sparse, "sparse.json", sparseResult, 0, LINK, "a"));

        assertEquals(List.of("IdField"), parser.getProperties().stream().map(p -> p.getId()).collect(Collectors.toList()));
        assertEquals(List.of("json"), parser.getSupportedFileExtensions());
    }

    @Test
    void nestedRowsWithoutAParentIdCarryTheParentRowNumber() throws Exception {
        // A top-level array, with no key that matches the default id name
        String json = "[{\"a\": 1, \"b\": [\"x\"]}, {\"a\": 2, \"b\": [\"y\", \"z\"]}]";

        ParseResult result = attempt(json, "list.json", null);

        assertEquals(ParseStatus.PARSED, result.getStatus());
        // The array of plain strings under b becomes an output with a single column headed b.
        assertEquals(List.of("list", "list b"),
            result.getOutputs().stream().map(ParseOutput::getName).collect(Collectors.toList()));
        assertEquals(List.of(LINK, "a"), columnNames(result.getOutputs().get(0)));
        assertEquals(List.of(List.of(1L, 1L), List.of(2L, 2L)), rows(json, "list.json", result, 0, LINK, "a"));
        assertEquals(List.of(LINK, "b"), columnNames(result.getOutputs().get(1)));
        // With no id field, each nested value carries its parent's row number, so both y and z
        // carry 2.
        assertEquals(List.of(List.of(1L, "x"), List.of(2L, "y"), List.of(2L, "z")),
            rows(json, "list.json", result, 1, LINK, "b"));
    }

    @Test
    void unreadableInputGivesOneErrorOutput() throws Exception {
        // Three failures: a name without the .json extension, truncated JSON, and a supplier that
        // returns null.
        ParseResult wrongExtension = attempt("{}", "data.txt", null);
        ParseResult badJson = attempt("{\"a\": ", "bad.json", null);
        ParseResult noStream = attempt(null, "none.json", null);

        assertEquals(List.of("Incorrect extension; .json expected"), wrongExtension.getErrors());
        // For the wrong extension the single column is titled NO_DATA_LOADED rather than by the
        // error.
        assertEquals(List.of("NO_DATA_LOADED"), columnNames(wrongExtension.getOutputs().get(0)));
        for (ParseResult result : List.of(wrongExtension, badJson, noStream)) {
            assertEquals(ParseStatus.POSSIBLY_PARSABLE, result.getStatus());
            assertEquals(1, result.getOutputs().size());
            assertEquals(1, result.getOutputs().get(0).getColumns().size());
        }
        // For these two failures the errors hold at least two entries: first the fixed message,
        // then the detail that also heads the column.
        for (ParseResult result : List.of(badJson, noStream)) {
            assertEquals("Could not parse file", result.getErrors().get(0));
            // The column is titled by the error
            assertEquals(Collections.singletonList(result.getErrors().get(1)), columnNames(result.getOutputs().get(0)));
        }
        assertTrue(noStream.getErrors().get(1).contains("File not loaded"));
        // Even a failed parse names its output from the file name.
        assertEquals("bad", badJson.getOutputs().get(0).getName());
    }
}
