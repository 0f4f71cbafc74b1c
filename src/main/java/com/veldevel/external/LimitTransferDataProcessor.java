package com.veldevel.external;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a scanner for reading at most a limited number of records per call.
 * May not read to the end of the table.
 */
@Deprecated
public class LimitTransferDataProcessor extends TransferDataProcessor {
    private static final Logger LOG = LogManager.getLogger(LimitTransferDataProcessor.class);
    /**
     * Rows per getNext call; it stays 0 until setCapacity is called, and with 0 getNext reads
     * nothing and returns 0.
     */
    private int capacity;
    private VectorSchemaRoot readBatch;
    /**
     * Rows of readBatch not yet handed out, and the offset of the next unread row; a start of 0
     * means a new batch must be read first.
     */
    private int readBatchRemainNum = 0;
    private int readBatchCurStart = 0;

    public LimitTransferDataProcessor(ExternalDataGetter getter, TransferDataBuilder builder,
                                      BufferAllocator getterAllocator, BufferAllocator builderAllocator) {
        super(getter, builder, getterAllocator, builderAllocator);
    }

    public void open(String externalTblSchema) throws IOException {
        // Allows 3 retries when opening the data getter.
        super.open(3, externalTblSchema);
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Appends slices until capacity rows are reached or the data ends, so the result never exceeds
     * capacity. Example: capacity 100 with reads of 60 and 70 rows appends 60, then 40, and keeps
     * 30 rows for the next call.
     */
    @Override
    public int getNext() throws IOException {
        int curReadRows = 0;
        VectorSchemaRoot batch = null;
        try {
            while (curReadRows < capacity) {
                batch = getReadBatch(curReadRows, capacity);
                if (batch == null) {
                    break;
                }
                int batchRows = batch.getRowCount();
                dataBuilder.appendData(batch);
                curReadRows += batchRows;
            }
            return curReadRows;
        } catch (Exception e) {
            // On failure the current slice and the held batch are both closed before rethrowing,
            // so no Arrow buffers stay allocated.
            e.printStackTrace(System.err);
            if (batch != null) {
                batch.close();
            }
            if (readBatch != null) {
                readBatch.close();
                readBatch = null;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        readBatchRemainNum = 0;
        if (readBatch != null) {
            readBatch.close();
            readBatch = null;
        }
        super.close();
    }

    /**
     * Get the next read of batch, if readBatch is empty, get new readBatch first
     * @param curReadRows current reads of rows
     * @param expectedRows expected reads of rows
     * @return a slice of the current readBatch, or null if no more data
     */
    private VectorSchemaRoot getReadBatch(int curReadRows, int expectedRows) throws IOException {
        LOG.trace("DEBUG SCANNER: get scanner: {} read batch time(ms utc): {}", hashCode(), System.currentTimeMillis());
        // Readbatch is empty, read data and put them in the vectors
        if (readBatchCurStart == 0) {
            if (readBatch != null) {
                readBatch.close();
                readBatch = null;
            }
            // Up to 3 retries for each read.
            readBatch = readData(3);
            if (readBatch == null) {
                return null;
            }
            readBatchRemainNum = readBatch.getRowCount();
            // An empty batch is treated the same as the end of data.
            if (readBatchRemainNum == 0) {
                readBatch.close();
                return null;
            }
        }
        // Slice the readBatch for specific values.
        VectorSchemaRoot batch;
        // Take only the rows still needed and advance past them; otherwise hand out the whole
        // remainder and reset, so the next call reads a fresh batch.
        if (readBatchRemainNum > expectedRows - curReadRows) {
            batch = readBatch.slice(readBatchCurStart, expectedRows - curReadRows);
            readBatchRemainNum -= expectedRows - curReadRows;
            readBatchCurStart += expectedRows - curReadRows;
        } else {
            batch = readBatch.slice(readBatchCurStart, readBatchRemainNum);
            readBatchRemainNum = 0;
            readBatchCurStart = 0;
        }
        return batch;
    }
}
