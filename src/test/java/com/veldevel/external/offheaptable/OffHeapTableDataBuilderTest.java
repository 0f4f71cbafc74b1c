/*
 * Builds one off-heap table from a three-row Arrow batch and reads the native layout back through
 * Platform, one value per column at a known address. The static block loads the native library
 * named by the host.lib system property before any test runs.
 */
package com.veldevel.external.offheaptable;

import static org.junit.Assert.assertEquals;

import com.veldevel.utils.NativeMethodHelper;
import com.veldevel.utils.Platform;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.junit.Test;

public class OffHeapTableDataBuilderTest {
    static {
        System.load(System.getProperty("host.lib"));
    }

    @Test
    public void fillsTheLayoutTheHostReads() {
        String[] fields = {"id", "price", "flag", "name"};
        String[] types = {"BIGINT", "DECIMAL(10,2)", "BOOLEAN", "STRING"};
        OffHeapTableColumnType[] columnTypes = new OffHeapTableColumnType[4];
        Map<String, Integer> ids = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            columnTypes[i] = OffHeapTableColumnType.parseType(fields[i], types[i]);
            ids.put(fields[i], i);
        }
        try (RootAllocator allocator = new RootAllocator()) {
            BigIntVector id = new BigIntVector("id", allocator);
            DecimalVector price = new DecimalVector("price", allocator, 10, 2);
            BitVector flag = new BitVector("flag", allocator);
            VarCharVector name = new VarCharVector("name", allocator);
            for (int row = 0; row < 3; row++) {
                id.setSafe(row, 10L + row);
                price.setSafe(row, new BigDecimal("12345.6" + row));
                flag.setSafe(row, row % 2);
            }
            name.setSafe(0, "ab".getBytes(StandardCharsets.UTF_8));
            name.setNull(1);
            name.setSafe(2, "xyz".getBytes(StandardCharsets.UTF_8));
            VectorSchemaRoot root = VectorSchemaRoot.of(id, price, flag, name);
            root.setRowCount(3);

            // Each field maps to its column index. The builder writes its meta block address into
            // the 8-byte slot given next, and capacity is reserved before data is appended.
            OffHeapTableDataBuilder builder = new OffHeapTableDataBuilder(fields, columnTypes, ids, false);
            long slot = NativeMethodHelper.memoryTrackerMalloc(8);
            builder.setMetaAddressPtr(slot);
            builder.reserveCapacity(3);
            builder.appendData(root);
            assertEquals(3, builder.finishBuild(3));

            // Meta starts with the row count. The offsets read imply 8-byte address slots: +16,
            // +32 and +48 hold the data of id, price and flag, and +56, +64 and +72 hold name's
            // null map, data and offsets.
            long meta = Platform.getLong(null, slot);
            assertEquals(3, Platform.getLong(null, meta));
            long idData = Platform.getLong(null, meta + 16);
            // Row 2 of 8-byte longs sits 16 bytes in: 10 + 2 = 12.
            assertEquals(12L, Platform.getLong(null, idData + 16));
            long priceData = Platform.getLong(null, meta + 32);
            // DECIMAL(10,2) is stored as 8-byte unscaled values, so row 1, 12345.61, reads as
            // 1234561.
            assertEquals(1234561L, Platform.getLong(null, priceData + 8));
            long flagData = Platform.getLong(null, meta + 48);
            // Booleans take a byte each, so byte 1 is row 1's flag: 1 % 2 = 1.
            assertEquals(1, Platform.getInt(null, flagData + 1) & 0xFF);
            long nameNulls = Platform.getLong(null, meta + 56);
            long nameData = Platform.getLong(null, meta + 64);
            long nameOffsets = Platform.getLong(null, meta + 72);
            // Null flags take a byte per row; shifting by 8 takes byte 1, row 1's flag, on a
            // little-endian machine.
            assertEquals(1, Platform.getInt(null, nameNulls) >> 8 & 0xFF);
            // Offsets are 4-byte ints from 0: "ab" ends at 2, the null row adds nothing, and "xyz"
            // ends at 5, giving 0, 2, 2, 5.
            assertEquals(2, Platform.getInt(null, nameOffsets + 8));
            assertEquals(5, Platform.getInt(null, nameOffsets + 12));
            byte[] bytes = new byte[3];
            Platform.copyMemory(null, nameData + 2, bytes, Platform.BYTE_ARRAY_OFFSET, 3);
            assertEquals("xyz", new String(bytes, StandardCharsets.UTF_8));
            builder.close();
            NativeMethodHelper.memoryTrackerFree(slot);
        }
    }
}
