/*
 * Enumerates the record kinds, each owning an unpacked layout and, where packing is allowed, a
 * separate packed layout. The data segment kinds are also collected into a lookup table keyed by
 * layout name, so a segment id read from input resolves to its layout.
 */
package com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public enum Metro2RecordType {
    HEADER(false,false),
    BASE(true,false),
    J1(false,true),
    J2(false,true),
    K1(false,true),
    K2(false,true),
    K3(false,true),
    K4(false,true),
    L1(false,true),
    N1(false,true);

    private final Metro2RecordLayout record;
    private final Metro2RecordLayout packedRecord;
    private final boolean segment;
    private static final Map<String, Metro2RecordLayout> SEGMENTS = new LinkedHashMap<>();
    static {
        // Runs once, after every constant is built, so values() is complete; the LinkedHashMap
        // keeps the segments in declaration order for getSegments.
        Arrays.stream(Metro2RecordType.values())
                .filter(d->d.segment)
                .map(d->d.getRecord(false))
                .forEach(r-> SEGMENTS.put(r.getName().toString(), r));
    }

    Metro2RecordType(boolean canBePacked, boolean dataSegment) {
        record = new Metro2RecordLayout(this, false, name());
        // Only BASE gets a distinct packed layout; for every other kind both requests return the
        // same object.
        packedRecord = canBePacked
                ? new Metro2RecordLayout(this, true, name())
                : record;
        segment = dataSegment;
    }

    public Metro2RecordLayout getRecord(boolean packed) {
        return packed
                ? packedRecord
                : record;
    }

    public static Collection<Metro2RecordLayout> getSegments() {
        return SEGMENTS.values();
    }

    public static Metro2RecordLayout getRecordForSegmentId(String id) {
        // The id is uppercased before lookup, so a segment id given in lowercase still matches an
        // uppercase key; no match returns null.
        return SEGMENTS.get(id.toUpperCase());
    }

    public int getIndexNumber() {
        // HEADER gives -1, BASE gives 0, J1 gives 1.
        return ordinal() - 1;
    }
}
