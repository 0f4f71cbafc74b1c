/*
 * Copies Arrow record batches into an off-heap table and writes the table's native meta address to
 * a caller-supplied pointer. A caller builds it with the wanted fields, types and a
 * name-to-column-id map, calls reserveCapacity to create the table, appends batches, sets the meta
 * pointer, then calls finishBuild and finally close or releaseTable. When emptyField is set, only
 * row counts are recorded and no column values are copied.
 */
package com.veldevel.external.offheaptable;

import com.veldevel.external.TransferDataBuilder;
import com.veldevel.external.odps.utils.OdpsColumnValue;
import com.veldevel.utils.Platform;

import java.util.List;
import java.util.Map;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OffHeapTableDataBuilder implements TransferDataBuilder {
    private static final Logger LOG = LogManager.getLogger(OffHeapTableDataBuilder.class);
    protected OffHeapTable offHeapTable;
    protected String[] fields;
    protected OffHeapTableColumnType[] types;

    /**
     * Maps an Arrow column name to the table column id it is written to; columns absent from the
     * map are skipped.
     */
    private final Map<String, Integer> obReadOdpsColumnsToObId;

    /**
     * One reusable reader, re-pointed at each column by reset before that column's rows are
     * appended.
     */
    private OdpsColumnValue columnValue;
    private int batchSize;
    /**
     * Native address that finishBuild writes the table's meta address into; zero means it has not
     * been set.
     */
    private long metaAddressPtr;
    private boolean emptyField;

    public OffHeapTableDataBuilder(
            String[] requiredFields,
            OffHeapTableColumnType[] requiredTypes,
            Map<String, Integer> obReadOdpsColumnsToObId,
            boolean emptyField) {
        this.fields = requiredFields;
        this.types = requiredTypes;
        this.obReadOdpsColumnsToObId = obReadOdpsColumnsToObId;
        this.columnValue = new OdpsColumnValue();
        this.emptyField = emptyField;
    }

    @Override
    public void open(BufferAllocator allocator) {}

    public void setMetaAddressPtr(long metaAddressPtr) {
        if (metaAddressPtr == 0) {
            throw new RuntimeException("Invalid Argument");
        }
        this.metaAddressPtr = metaAddressPtr;
    }

    @Override
    public void reserveCapacity(int capacity) {
        this.batchSize = capacity;
        // Creates a fresh table sized to capacity; appendData and finishBuild both use it, so this
        // call must come first.
        this.offHeapTable = OffHeapTable.createWritableTable(this.types, this.fields, batchSize);
    }

    @Override
    public void appendData(VectorSchemaRoot batch) {
        try {
            List<FieldVector> fieldVectors = batch.getFieldVectors();
            int batchRows = batch.getRowCount();
            if (emptyField) {
                offHeapTable.appendOnlyCount(batchRows);
            } else {
                for (FieldVector column : fieldVectors) {
                    Integer readColumnId = this.obReadOdpsColumnsToObId.get(column.getName());
                    if (readColumnId == null) {
                        // not required column
                        batchRows = column.getValueCount();
                        continue;
                    }
                    columnValue.reset(column);

                    // Appends through the same reader once per row into the column with that id.
                    for (int j = 0; j < batchRows; j++) {
                        offHeapTable.appendData(readColumnId, columnValue);
                    }
                }
            }
        } catch (Exception e) {
            System.err.print("\"ERROR JNI READER\"");
            e.printStackTrace(System.err);
            throw new RuntimeException(
                    "Fail to read arrow data, reason: " + e.toString() + "message :" + e.getMessage(), e);
        } finally {
            LOG.trace("DEBUG JNI READER: start to close read batch");
            // Runs on success and on failure, so the caller must not use the batch after this
            // call.
            batch.close();
        }
    }

    @Override
    public long finishBuild(long numRows) {
        // Fails unless setMetaAddressPtr was called earlier with a non-zero address.
        if (metaAddressPtr == 0) {
            throw new RuntimeException("Invalid Argument");
        }
        LOG.trace("DEBUG JNI READER: finishBuild start type length {} field length {} batch size {}",
                this.offHeapTable.getColumnTypes().length, this.offHeapTable.getFields().length, batchSize);
        LOG.trace("DEBUG JNI READER finished num rows: {}  offHeapTable rows: {}", numRows, this.offHeapTable.getNumRows());
        // Checked only when the JVM runs with assertions enabled.
        assert (numRows == this.offHeapTable.getNumRows());
        long address = this.offHeapTable.getMetaNativeAddress();

        // A zero meta address leaves the target memory unchanged; numRows is returned either way.
        if (address != 0) {
            Platform.putLong(null, metaAddressPtr, address);
        }
        return numRows;
    }

    @Override
    public void releaseTable() {
        if (this.offHeapTable != null) {
            this.offHeapTable.close();
        }
        // Nulling the field makes repeat calls, and close after releaseTable, do nothing.
        this.offHeapTable = null;
    }

    @Override
    public void close() {
        releaseTable();
    }
}
