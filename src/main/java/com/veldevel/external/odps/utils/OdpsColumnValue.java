package com.veldevel.external.odps.utils;

import com.veldevel.external.offheaptable.NativeColumnValue;
import com.veldevel.external.offheaptable.OffHeapTableColumnType;
import com.veldevel.utils.Platform;

import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.BaseVariableWidthVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;

/**
 * One Arrow column read value by value. reset() starts at row 0; isNull() moves on to the next
 * row and tells whether it is null, and getNativeValue() gives where that row's value lies.
 */
public class OdpsColumnValue implements NativeColumnValue {
    private FieldVector vector;
    private int nextRow;
    private int row;

    public void reset(FieldVector vector) {
        this.vector = vector;
        this.nextRow = 0;
        this.row = -1;
    }

    @Override
    public boolean isNull() {
        row = nextRow++;
        return vector.isNull(row);
    }

    @Override
    public NativeValue getNativeValue(OffHeapTableColumnType.Type type) {
        if (vector instanceof BitVector) {
            // Arrow packs booleans into bits, so the value is handed over as one heap byte.
            byte[] value = new byte[] {(byte) ((BitVector) vector).get(row)};
            return new NativeValue(value, Platform.BYTE_ARRAY_OFFSET, 1);
        }
        if (vector instanceof BaseVariableWidthVector) {
            BaseVariableWidthVector variable = (BaseVariableWidthVector) vector;
            int start = variable.getStartOffset(row);
            int length = variable.getEndOffset(row) - start;
            return new NativeValue(null, variable.getDataBuffer().memoryAddress() + start, length);
        }
        if (vector instanceof BaseFixedWidthVector) {
            int width = ((BaseFixedWidthVector) vector).getTypeWidth();
            return new NativeValue(null, vector.getDataBuffer().memoryAddress() + (long) row * width, width);
        }
        throw new UnsupportedOperationException("Unsupported arrow vector " + vector.getField() + " for " + type);
    }
}
