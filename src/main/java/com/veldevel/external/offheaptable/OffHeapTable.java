package com.veldevel.external.offheaptable;

import com.veldevel.utils.NativeMethodHelper;
import com.veldevel.utils.Platform;

/**
 * A table in native memory that the host reads. All of its buffers come from
 * NativeMethodHelper.memoryTrackerMalloc and go back through memoryTrackerFree in close().
 *
 * <p>Layout: getMetaNativeAddress points at 8-byte slots. The first holds the row count; then,
 * for each field in order, the address of its null bytes (one byte a row, 1 = null), the address
 * of its data and, for variable-length types only, the address of its int32 offsets (rows + 1,
 * the first 0). Fixed-width values take getTypeSize bytes a row, stored as Arrow holds them
 * (DECIMAL32 and DECIMAL64 as the low 4 and 8 bytes of Arrow's little-endian 16-byte decimal,
 * BOOLEAN as one byte 0 or 1, a DATETIME in Arrow's unit, which the host knows from the column's
 * type). CHAR, VARCHAR, STRING, BINARY and JSON values are bytes one after
 * the other, row i from offsets[i] to offsets[i + 1]; their data buffer grows when needed, and
 * its slot then holds the new address. Nested types are not supported here.
 */
public class OffHeapTable {
    private static final int INITIAL_VALUE_BYTES = 32;

    private final OffHeapTableColumnType[] types;
    private final String[] fields;
    private final int capacity;
    private final long metaAddress;
    private final long[] nullAddresses;
    private final long[] dataAddresses;
    private final long[] offsetAddresses;
    private final long[] dataCapacities;
    private final int[] dataSlots;
    private final int[] fieldRows;
    private int numRows;

    private OffHeapTable(OffHeapTableColumnType[] types, String[] fields, int capacity) {
        this.types = types;
        this.fields = fields;
        this.capacity = capacity;
        int n = types.length;
        nullAddresses = new long[n];
        dataAddresses = new long[n];
        offsetAddresses = new long[n];
        dataCapacities = new long[n];
        dataSlots = new int[n];
        fieldRows = new int[n];
        int slots = 1;
        for (OffHeapTableColumnType type : types) {
            if (type.getChildTypes().size() > 0) {
                throw new RuntimeException("Nested type " + type.getType()
                        + " can not be read into an off-heap table, use arrowTable transfer mode");
            }
            slots += isVariableLength(type) ? 3 : 2;
        }
        metaAddress = NativeMethodHelper.memoryTrackerMalloc(8L * slots);
        Platform.putLong(null, metaAddress, 0);
        int slot = 1;
        for (int i = 0; i < n; i++) {
            nullAddresses[i] = NativeMethodHelper.memoryTrackerMalloc(Math.max(capacity, 1));
            Platform.putLong(null, metaAddress + 8L * slot++, nullAddresses[i]);
            dataSlots[i] = slot;
            if (isVariableLength(types[i])) {
                dataCapacities[i] = Math.max((long) capacity * INITIAL_VALUE_BYTES, 1);
                dataAddresses[i] = NativeMethodHelper.memoryTrackerMalloc(dataCapacities[i]);
                Platform.putLong(null, metaAddress + 8L * slot++, dataAddresses[i]);
                offsetAddresses[i] = NativeMethodHelper.memoryTrackerMalloc(4L * (capacity + 1));
                Platform.putInt(null, offsetAddresses[i], 0);
                Platform.putLong(null, metaAddress + 8L * slot++, offsetAddresses[i]);
            } else {
                dataAddresses[i] = NativeMethodHelper.memoryTrackerMalloc(Math.max((long) capacity * types[i].getTypeSize(), 1));
                Platform.putLong(null, metaAddress + 8L * slot++, dataAddresses[i]);
            }
        }
    }

    public static OffHeapTable createWritableTable(OffHeapTableColumnType[] types, String[] fields, int capacity) {
        return new OffHeapTable(types, fields, capacity);
    }

    private static boolean isVariableLength(OffHeapTableColumnType type) {
        return type.getTypeSize() < 0;
    }

    /**
     * Appends the next value of a field; value.isNull() is asked once for it, and
     * getNativeValue only when it is not null.
     */
    public void appendData(int fieldId, NativeColumnValue value) {
        int row = fieldRows[fieldId];
        if (row >= capacity) {
            throw new RuntimeException("Off-heap table is full: " + capacity + " rows");
        }
        OffHeapTableColumnType type = types[fieldId];
        boolean isNull = value.isNull();
        Platform.putByte(null, nullAddresses[fieldId] + row, (byte) (isNull ? 1 : 0));
        if (isVariableLength(type)) {
            long offsets = offsetAddresses[fieldId];
            int start = Platform.getInt(null, offsets + 4L * row);
            int end = start;
            if (!isNull) {
                NativeColumnValue.NativeValue nativeValue = value.getNativeValue(type.getType());
                end = start + nativeValue.length;
                reserveData(fieldId, end);
                Platform.copyMemory(nativeValue.baseObject, nativeValue.offset, null,
                        dataAddresses[fieldId] + start, nativeValue.length);
            }
            Platform.putInt(null, offsets + 4L * (row + 1), end);
        } else if (!isNull) {
            NativeColumnValue.NativeValue nativeValue = value.getNativeValue(type.getType());
            int size = type.getTypeSize();
            Platform.copyMemory(nativeValue.baseObject, nativeValue.offset, null,
                    dataAddresses[fieldId] + (long) row * size, size);
        }
        fieldRows[fieldId] = row + 1;
        numRows = Math.max(numRows, row + 1);
    }

    // Grows a variable-length data buffer to hold at least the given bytes.
    private void reserveData(int fieldId, long bytes) {
        if (bytes <= dataCapacities[fieldId]) {
            return;
        }
        long newCapacity = Math.max(bytes, dataCapacities[fieldId] * 2);
        long newAddress = NativeMethodHelper.memoryTrackerMalloc(newCapacity);
        Platform.copyMemory(null, dataAddresses[fieldId], null, newAddress, dataCapacities[fieldId]);
        NativeMethodHelper.memoryTrackerFree(dataAddresses[fieldId]);
        dataAddresses[fieldId] = newAddress;
        dataCapacities[fieldId] = newCapacity;
        Platform.putLong(null, metaAddress + 8L * dataSlots[fieldId], newAddress);
    }

    /**
     * Counts rows without values, for a read that needs no field.
     */
    public void appendOnlyCount(int rows) {
        numRows += rows;
    }

    public int getNumRows() {
        return numRows;
    }

    public OffHeapTableColumnType[] getColumnTypes() {
        return types;
    }

    public String[] getFields() {
        return fields;
    }

    public long getMetaNativeAddress() {
        Platform.putLong(null, metaAddress, numRows);
        return metaAddress;
    }

    public void close() {
        for (int i = 0; i < types.length; i++) {
            NativeMethodHelper.memoryTrackerFree(nullAddresses[i]);
            NativeMethodHelper.memoryTrackerFree(dataAddresses[i]);
            if (offsetAddresses[i] != 0) {
                NativeMethodHelper.memoryTrackerFree(offsetAddresses[i]);
            }
        }
        NativeMethodHelper.memoryTrackerFree(metaAddress);
    }
}
