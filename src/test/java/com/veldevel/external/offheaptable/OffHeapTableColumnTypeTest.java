/*
 * Checks how OffHeapTableColumnType.parseType reads type strings and how
 * OdpsParameterName.getOdpsType maps the parsed type to an ODPS TypeInfo. odpsName chains the two,
 * so most assertions are round trips from a type string back to its ODPS name.
 */
package com.veldevel.external.offheaptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.type.TypeInfo;
import com.veldevel.external.odps.reader.OdpsParameterName;
import com.veldevel.external.offheaptable.OffHeapTableColumnType.Type;

import org.junit.Test;

public class OffHeapTableColumnTypeTest {
    private static String odpsName(String typeString, boolean epoch) {
        TypeInfo info = OdpsParameterName.getOdpsType(OffHeapTableColumnType.parseType("c", typeString, epoch));
        return info.getTypeName();
    }

    @Test
    public void simpleTypesRoundTripThroughOdps() {
        String[] names = {"BOOLEAN", "TINYINT", "SMALLINT", "INT", "BIGINT", "FLOAT", "DOUBLE", "STRING",
            "BINARY", "JSON", "DATE", "DATETIME", "DECIMAL(10,2)", "VARCHAR(20)", "CHAR(5)"};
        for (String name : names) {
            // Each name must come back unchanged in upper case with the epoch flag off and in
            // lower case with it on, so parsing ignores case and the flag leaves the ODPS name
            // alone.
            assertEquals(name, odpsName(name, false));
            assertEquals(name, odpsName(name.toLowerCase(), true));
        }
        // TIMESTAMP maps to DATETIME; with the flag set, DATE and TIMESTAMP parse to the V2 types
        // instead.
        assertEquals("DATETIME", odpsName("TIMESTAMP", false));
        assertEquals(Type.DATETIME, OffHeapTableColumnType.parseType("c", "timestamp_ntz").getType());
        assertEquals(Type.DATEV2, OffHeapTableColumnType.parseType("c", "DATE", true).getType());
        assertEquals(Type.DATETIMEV2, OffHeapTableColumnType.parseType("c", "TIMESTAMP", true).getType());
    }

    @Test
    public void decimalWidthFollowsPrecision() {
        // The width follows precision: 9 fits DECIMAL32, 18 DECIMAL64, and 38 DECIMAL128 at 16
        // bytes. A space after the comma is accepted.
        assertEquals(Type.DECIMAL32, OffHeapTableColumnType.parseType("c", "DECIMAL(9,2)").getType());
        assertEquals(Type.DECIMAL64, OffHeapTableColumnType.parseType("c", "DECIMAL(18,0)").getType());
        OffHeapTableColumnType d = OffHeapTableColumnType.parseType("c", "decimal(38, 10)");
        assertEquals(Type.DECIMAL128, d.getType());
        assertEquals(16, d.getTypeSize());
        assertEquals(10, d.getScale());
    }

    @Test
    public void nestedTypesParseRecursively() {
        assertEquals("ARRAY<INT>", odpsName("ARRAY<INT>", false));
        assertEquals("MAP<STRING,DECIMAL(20,3)>", odpsName("map<string,decimal(20,3)>", false));
        // A backquoted field name is accepted and printed without its quotes.
        assertEquals("STRUCT<a:INT,b:ARRAY<VARCHAR(4)>>", odpsName("STRUCT<a:INT,`b`:ARRAY<VARCHAR(4)>>", false));
        OffHeapTableColumnType array = OffHeapTableColumnType.parseType("c", "ARRAY<BIGINT>");
        // An array has no fixed size and reports -1, while its BIGINT element keeps 8 bytes.
        assertEquals(-1, array.getTypeSize());
        assertEquals(8, array.getChildTypes().get(0).getTypeSize());
    }

    @Test
    public void unknownTypeIsRefusedByName() {
        try {
            OffHeapTableColumnType.parseType("span", "INTERVAL_DAY_TIME");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("INTERVAL_DAY_TIME"));
        }
    }
}
