package com.zalmeto.aperture.datastudio.sdk.example;

import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseOutput;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseResult;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseStatus;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserParameter;
import com.zalmeto.aperture.datastudio.sdk.parser.shipped.JsonFileParser;
import com.zalmeto.aperture.datastudio.sdk.parser.shipped.Metro2FileParser;
import com.zalmeto.aperture.datastudio.sdk.step.Column;
import com.zalmeto.aperture.datastudio.sdk.step.StepColumn;
import com.zalmeto.aperture.datastudio.sdk.step.StepOutput;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * A stand-in for the server, which is not part of this SDK: it imports a file with the parser for its
 * extension and runs a step over the rows of one output, calling both as the server does.
 * <p>Arguments: the path of a file, and the index of the output to read (0 when left out).</p>
 */
public final class ServerExample {

    /**
     * Holds only main, so no instance is ever created.
     */
    private ServerExample() {
    }

    /**
     * A step whose columns are those of a parser output and whose values are its rows.
     */
    static class ImportedRows extends StepOutput {
        private final String name;
        private final List<Object[]> rows;

        /**
         * Columns are added in the parser output's order, so column n reads cell n of each row.
         */
        ImportedRows(ParseOutput output, List<Object[]> rows) {
            this.name = output.getName();
            this.rows = rows;
            for (Column column : output.getColumns()) {
                getColumnManager().addColumn(this, column.getDisplayName(), column.getDescription());
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long execute() {
            // The rows are already loaded, so the row count is the whole result.
            return rows.size();
        }

        @Override
        public Object getValueAt(long rowNum, int colNum) {
            // The row number is narrowed to int because rows are held in a List. colNum indexes
            // the row array directly, so column order must match cell order.
            return rows.get((int) rowNum)[colNum];
        }
    }

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[0]);
        int outputIndex = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String filename = file.toString();
        // This is the text after the last dot, so "data.json" gives "json". With no dot,
        // lastIndexOf is -1 and the whole name is used.
        String extension = filename.substring(filename.lastIndexOf('.') + 1);

        CustomParser parser = new JsonFileParser();
        // contains is case-sensitive, so any extension the JSON parser does not list, "JSON" among
        // them, falls back to Metro2FileParser.
        if (!parser.getSupportedFileExtensions().contains(extension)) {
            parser = new Metro2FileParser();
        }

        // The supplier opens a new stream on each call. Parameters are null because there is no
        // earlier attemptParse.
        ParseResult result = parser.attemptParse(() -> open(file), filename, null);
        System.out.println("Status: " + result.getStatus());
        result.getErrors().forEach(error -> System.out.println("Error: " + error));
        for (ParserParameter parameter : result.getParameters()) {
            System.out.println("Parameter: " + parameter.getId() + " = " + parameter.getValue());
        }
        for (int i = 0; i < result.getOutputs().size(); i++) {
            ParseOutput output = result.getOutputs().get(i);
            System.out.println("Output " + i + ": " + output.getName() + " "
                + output.getColumns().stream().map(Column::getDisplayName).collect(Collectors.toList()));
        }
        // Rows are read only for a PARSED result. Any other status stops after printing.
        if (result.getStatus() != ParseStatus.PARSED) {
            return;
        }

        List<Object[]> rows = new ArrayList<>();
        try (InputStream input = Files.newInputStream(file)) {
            // A fresh stream is opened for parse rather than reusing the supplier's.
            // Integer.MAX_VALUE sets no row limit.
            Iterator<Object[]> iterator = parser.parse(input, filename, outputIndex, result.getParameters(), Integer.MAX_VALUE);
            iterator.forEachRemaining(rows::add);
        }

        StepOutput step = new ImportedRows(result.getOutputs().get(outputIndex), rows);
        // The callbacks that this step does not use are left out
        step.baseInitialise(new JSONObject(), List.of(), null, null,
            (label, progress) -> System.out.println("Progress: " + label + " " + progress + "%"),
            null, null, null, null);
        long rowCount = step.baseExecute();
        for (long row = 0; row < rowCount; row++) {
            List<Object> values = new ArrayList<>();
            for (StepColumn column : step.getColumns()) {
                values.add(column.getValue(row));
            }
            System.out.println("Row " + row + ": " + values);
        }
    }

    /**
     * This wraps the opening for the Supplier, whose get cannot throw a checked IOException.
     */
    private static InputStream open(Path file) {
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            // No stream: the parser reports that the file was not loaded
            return null;
        }
    }
}
