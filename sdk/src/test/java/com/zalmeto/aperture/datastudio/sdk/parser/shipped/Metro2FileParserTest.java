/*
 * Builds Metro 2 files in memory and runs Metro2FileParser over them as the server would:
 * attemptParse for the format parameters and outputs, then parse for each output's rows. Files
 * come in character form (ASCII or EBCDIC, one break byte after each record) and packed form
 * (binary record lengths in either byte order, packed decimal numbers, no breaks). Each holds a
 * header, a base record with J1 and K1 segments, a second base record without segments, and a
 * trailer. The tests check that every format yields the same field values, that segments come out
 * as separate outputs linked by account number, and that other input is refused.
 */
package com.zalmeto.aperture.datastudio.sdk.parser.shipped;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.CustomParseException;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseOutput;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseResult;
import com.zalmeto.aperture.datastudio.sdk.parser.CustomParser.ParseStatus;
import com.zalmeto.aperture.datastudio.sdk.parser.ParserParameter;
import com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2.Metro2RecordType;
import com.zalmeto.aperture.datastudio.sdk.step.Column;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class Metro2FileParserTest {

    /** Character lengths of the base segment's fields, after the record length. */
    private static final int[] BASE = {1, 14, 1, 20, 2, 30, 1, 2, 8, 9, 9, 3, 1, 9, 9, 2, 1, 24, 2, 2, 9, 9, 9, 8,
        8, 8, 8, 1, 16, 1, 25, 20, 20, 1, 9, 8, 10, 1, 2, 2, 32, 32, 20, 2, 9, 1, 1};
    /** Field index to byte length of the numeric base fields in packed format. */
    private static final Map<Integer, Integer> PACKED = Map.ofEntries(Map.entry(1, 8), Map.entry(8, 5),
        Map.entry(9, 5), Map.entry(10, 5), Map.entry(13, 5), Map.entry(14, 5), Map.entry(20, 5), Map.entry(21, 5),
        Map.entry(22, 5), Map.entry(23, 5), Map.entry(24, 5), Map.entry(25, 5), Map.entry(26, 5),
        Map.entry(34, 5), Map.entry(35, 5), Map.entry(36, 6));
    /**
     * Values of the first base record, keyed by index into BASE. Fields not listed are left blank,
     * which means zero digits for numeric fields and spaces for text. Index 5 lands in the
     * Consumer Account Number column.
     */
    private static final Map<Integer, String> FIRST = Map.of(1, "20260101120000", 5, "ACC1", 9, "5000", 25, "0",
        30, "SMITH");
    /**
     * Second base record, which has no segments; field 20 is the numeric value checked in both
     * formats.
     */
    private static final Map<Integer, String> SECOND = Map.of(5, "ACC2", 20, "1234", 30, "BROWN");
    /**
     * Output i + 1 is named after SEGMENTS.get(i), so J1 is output 1, J2 output 2 and K1 output 3.
     */
    private static final List<String> SEGMENTS = List.of("J1", "J2", "K1", "K2", "K3", "K4", "L1", "N1");

    private final Metro2FileParser parser = new Metro2FileParser();

    /**
     * Left-justifies and space-fills to the length; a longer text is not cut.
     */
    private static String pad(String text, int length) {
        return String.format("%-" + length + "s", text);
    }

    /** The base segment in character format: numbers zero-filled, text space-filled. */
    private static String characterBase(Map<Integer, String> values) {
        StringBuilder record = new StringBuilder();
        for (int i = 0; i < BASE.length; i++) {
            String value = values.getOrDefault(i, "");
            // Fields keyed in PACKED are numeric: they are right-aligned and zero-filled, so 5000
            // in the width-9 field 9 becomes 000005000. All other fields are space-filled. The
            // widths sum to 422, the base record size the parser reports.
            record.append(PACKED.containsKey(i)
                ? String.format("%" + BASE[i] + "s", value).replace(' ', '0') : pad(value, BASE[i]));
        }
        return record.toString();
    }

    /** A character file: header, a base record with a J1 and a K1 segment, a second base record, trailer. */
    private static List<String> characterRecords() {
        // The space before JONES fills the Reserved column ahead of the surname, which is why
        // Reserved reads empty in the J1 row.
        String j1 = "J1" + pad(" JONES", 26) + pad("ANN", 20);
        String k1 = "K1" + pad("FIRST BANK", 30) + "01";
        // Each record starts with its total length in four digits, counting those digits. That is
        // 4 + 422 = 426 for the header, the second base and the trailer. The first base is 4 + 422
        // + 100 + 34 = 560, where K1 takes 2 + 30 + 2 characters.
        return List.of("0426" + pad("HEADER01", 422),
            "0560" + characterBase(FIRST) + pad(j1, 100) + k1,
            "0426" + characterBase(SECOND),
            "0426" + pad("TRAILER", 422));
    }

    private static byte[] join(List<String> records, Charset charset, int lineBreak) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (String record : records) {
            file.writeBytes(record.getBytes(charset));
            // The break byte is chosen by the caller: '\n' for the ASCII file, and 0x25 for the
            // IBM1047 file.
            file.write(lineBreak);
        }
        return file.toByteArray();
    }

    /** A packed file: binary record lengths and packed decimal numbers, no line breaks. */
    private static byte[] packedFile(boolean bigEndian) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Header and trailer stay as 422 ASCII characters; only the two base records are packed.
        writeRecord(file, bigEndian, pad("HEADER01", 422).getBytes(StandardCharsets.US_ASCII));
        for (Map<Integer, String> values : List.of(FIRST, SECOND)) {
            ByteArrayOutputStream base = new ByteArrayOutputStream();
            for (int i = 0; i < BASE.length; i++) {
                String value = values.getOrDefault(i, "");
                if (PACKED.containsKey(i)) {
                    // two digits a byte, the last low nybble the sign
                    String digits = String.format("%" + (PACKED.get(i) * 2 - 1) + "s", value).replace(' ', '0') + "F";
                    // Each pair of hex digits becomes one byte. A 5-byte field holding 5000
                    // becomes 000005000F, which is written as 00 00 05 00 0F.
                    for (int d = 0; d < digits.length(); d += 2) {
                        base.write(Integer.parseInt(digits.substring(d, d + 2), 16));
                    }
                } else {
                    base.writeBytes(pad(value, BASE[i]).getBytes(StandardCharsets.US_ASCII));
                }
            }
            // Packed, the base record takes 362 bytes, 60 fewer than its 422 characters.
            writeRecord(file, bigEndian, base.toByteArray());
        }
        writeRecord(file, bigEndian, pad("TRAILER", 422).getBytes(StandardCharsets.US_ASCII));
        return file.toByteArray();
    }

    private static void writeRecord(ByteArrayOutputStream file, boolean bigEndian, byte[] data) {
        // The length counts its own four bytes, so a 422-byte header is written as 426 (0x01AA).
        // That is 01 AA big-endian or AA 01 little-endian, followed by two zero bytes.
        int length = data.length + 4;
        file.write(bigEndian ? length >> 8 : length & 0xFF);
        file.write(bigEndian ? length & 0xFF : length >> 8);
        file.write(0);
        file.write(0);
        file.writeBytes(data);
    }

    private ParseResult attempt(byte[] data, String filename) throws CustomParseException {
        // A null data array makes the supplier return null, which this parser throws on rather
        // than reporting in the result.
        return parser.attemptParse(() -> data == null ? null : new ByteArrayInputStream(data), filename, null);
    }

    private List<List<Object>> rows(byte[] data, ParseResult result, int output) throws CustomParseException {
        List<List<Object>> rows = new ArrayList<>();
        // parse always gets this file name, even for the packed files attempted as "cycle".
        Iterator<Object[]> iterator = parser.parse(new ByteArrayInputStream(data), "cycle.metro2", output,
            result.getParameters(), 100);
        while (iterator.hasNext()) {
            rows.add(Arrays.asList(iterator.next()));
        }
        return rows;
    }

    private static List<Object> parameters(ParseResult result) {
        // Reads the four format parameters in this fixed order, with null where one is missing, so
        // that tests can compare the result with a list of booleans.
        return List.of("Metro2IncreaseRecordLength", "Metro2Ebcdic", "Metro2Packed", "Metro2RecordLengthFormatBigEndian")
            .stream().map(id -> ParserParameter.getParameter(result.getParameters(), id)).collect(Collectors.toList());
    }

    private static List<String> columnNames(ParseOutput output) {
        return output.getColumns().stream().map(Column::getDisplayName).collect(Collectors.toList());
    }

    @Test
    void importsBaseRecordsAndTheirSegments() throws Exception {
        byte[] data = join(characterRecords(), StandardCharsets.US_ASCII, '\n');

        ParseResult result = attempt(data, "cycle.metro2");

        assertEquals(ParseStatus.PARSED, result.getStatus());
        // A character ASCII file with line breaks sets none of the four format flags.
        assertEquals(List.of(false, false, false, false), parameters(result));
        List<String> names = new ArrayList<>(List.of("cycle"));
        SEGMENTS.forEach(segment -> names.add("cycle " + segment));
        assertEquals(names, result.getOutputs().stream().map(ParseOutput::getName).collect(Collectors.toList()));
        List<String> base = columnNames(result.getOutputs().get(0));
        assertEquals(BASE.length, base.size());
        assertEquals(List.of("Processing Indicator", "Time Stamp"), base.subList(0, 2));
        assertEquals("Consumer Account Number", base.get(5));
        assertEquals(List.of("Consumer Account Number", "Reserved", "Surname", "First Name"),
            columnNames(result.getOutputs().get(1)).subList(0, 4));
        assertEquals(100L, result.getOutputs().get(0).getEstimatedSize());

        List<List<Object>> baseRows = rows(data, result, 0);
        assertEquals(2, baseRows.size());
        // Blank text fields come back as empty strings, and numeric fields as their zero-filled
        // digits, such as 000005000 at index 9.
        assertEquals(List.of("", "20260101120000", "", "", "", "ACC1"), baseRows.get(0).subList(0, 6));
        assertEquals(List.of("000005000", "SMITH"), List.of(baseRows.get(0).get(9), baseRows.get(0).get(30)));
        assertEquals(List.of("ACC2", "000001234", "BROWN"),
            List.of(baseRows.get(1).get(5), baseRows.get(1).get(20), baseRows.get(1).get(30)));
        List<List<Object>> j1Rows = rows(data, result, 1);
        assertEquals(1, j1Rows.size());
        // The J1 row starts with its base record's account number, ACC1, which links the segment
        // to its base record.
        assertEquals(List.of("ACC1", "", "JONES", "ANN", ""), j1Rows.get(0).subList(0, 5));
        assertEquals(List.of(List.of("ACC1", "FIRST BANK", "01")), rows(data, result, 3));
        // The file has no J2 segment, so output 2 is empty.
        assertEquals(List.of(), rows(data, result, 2));

        // A long record, then a shorter one whose J1 must still come out
        String j2 = pad("J2", 200);
        // The prefixes again equal the total lengths: 4 + 422 + 3 × 200 = 1026 and 4 + 422 + 100 =
        // 526. The result of the first file's attemptParse is reused for this file.
        byte[] longFirst = join(List.of(characterRecords().get(0), "1026" + characterBase(FIRST) + j2 + j2 + j2,
            "0526" + characterBase(SECOND) + pad("J1 BROWN", 100), characterRecords().get(3)), StandardCharsets.US_ASCII, '\n');
        assertEquals(List.of("ACC2", "", "BROWN"), rows(longFirst, result, 1).get(0).subList(0, 3));
        // 422 is the sum of BASE. The packed layout is 362, or 60 less, because the PACKED widths
        // shrink numeric fields, for example 14 characters into 8 bytes and 9 into 5.
        assertEquals(List.of(422, 362, 98), List.of(Metro2RecordType.BASE.getRecord(false).getRecordSize(),
            Metro2RecordType.BASE.getRecord(true).getRecordSize(), Metro2RecordType.J1.getRecord(false).getRecordSize()));
    }

    @Test
    void packedFilesDecodeNumbersInEitherByteOrder() throws Exception {
        for (boolean bigEndian : new boolean[] {false, true}) {
            byte[] data = packedFile(bigEndian);

            // The name has no extension, yet the result is PARSED.
            ParseResult result = attempt(data, "cycle");

            assertEquals(ParseStatus.PARSED, result.getStatus());
            // The packed flag is set, and the byte-order flag follows how the record lengths were
            // written.
            assertEquals(List.of(false, false, true, bigEndian), parameters(result));
            List<List<Object>> rows = rows(data, result, 0);
            assertEquals(2, rows.size());
            List<Object> first = rows.get(0);
            // Packed numbers decode to the same zero-filled digit strings as in the character
            // file, and field 20, absent from FIRST, gives nine zeros.
            assertEquals(List.of("20260101120000", "ACC1", "000005000", "000000000", "SMITH"),
                List.of(first.get(1), first.get(5), first.get(9), first.get(20), first.get(30)));
            // Date Closed, a zero packed date, is empty
            assertEquals("", first.get(25));
            assertEquals(List.of("ACC2", "000001234"), List.of(rows.get(1).get(5), rows.get(1).get(20)));
        }
    }

    @Test
    void detectsEbcdic() throws Exception {
        byte[] data = join(characterRecords(), Charset.forName("IBM1047"), 0x25);

        ParseResult result = attempt(data, "cycle.metro2");

        assertEquals(ParseStatus.PARSED, result.getStatus());
        // Only the EBCDIC flag is set, and both base rows and the K1 row decode as in the ASCII
        // file.
        assertEquals(List.of(false, true, false, false), parameters(result));
        List<List<Object>> rows = rows(data, result, 0);
        assertEquals(List.of("ACC1", "ACC2"), List.of(rows.get(0).get(5), rows.get(1).get(5)));
        assertEquals(List.of(List.of("ACC1", "FIRST BANK", "01")), rows(data, result, 3));
    }

    @Test
    void unreadableInputIsRefused() throws Exception {
        // 600 characters of plain text under a .txt name.
        byte[] text = pad("This is not a Metro 2 file.", 600).getBytes(StandardCharsets.US_ASCII);

        ParseResult result = attempt(text, "notes.txt");

        assertEquals(ParseStatus.POSSIBLY_PARSABLE, result.getStatus());
        assertEquals(1, result.getOutputs().size());
        List<String> columns = columnNames(result.getOutputs().get(0));
        assertEquals(1, columns.size());
        // Refusal is reported as one output whose single column names the error and the file.
        assertTrue(columns.get(0).startsWith("METRO2_INVALID_FILE [notes.txt]"), columns.get(0));

        // Unlike an unreadable file, a missing stream is thrown as CustomParseException rather
        // than reported in the result.
        assertThrows(CustomParseException.class, () -> attempt(null, "none.metro2"));
    }
}
