/*
 * Pulls one batch per getNext call from the data getter and hands it whole to the builder, so the
 * returned row count is that batch's size with no cap. open must run first; through the base class
 * it allows three retries when opening the getter, and each read likewise allows three retries,
 * refreshing the reader after every IO error.
 */
package com.veldevel.external;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;

/**
 * This is a scanner for reading unlimit records from ODPS batch.
 * Each call hands one whole read batch to the builder.
 */
public class UnlimitTransferDataProcessor extends TransferDataProcessor {

    public UnlimitTransferDataProcessor(ExternalDataGetter getter, TransferDataBuilder builder,
                                        BufferAllocator getterAllocator, BufferAllocator builderAllocator) {
        super(getter, builder, getterAllocator, builderAllocator);
    }

    public void open(String externalTblSchema) throws IOException {
        super.open(3, externalTblSchema);
    }

    @Override
    public int getNext() throws IOException {
        // With three retries allowed, the read makes up to four attempts in total; a null result
        // means the getter has no more data.
        VectorSchemaRoot curReadBatch = readData(3);
        if (curReadBatch == null) {
            System.out.println("content null1");
            // At end of data the builder still receives a zero reservation and a null append, so
            // ArrowTableDataBuilder closes and drops its previous root and its finishBuild then
            // returns 0.
            dataBuilder.reserveCapacity(0);
            dataBuilder.appendData(null);
            return 0;
        }
        try {
            int curReadRows = curReadBatch.getRowCount();
            dataBuilder.reserveCapacity(curReadRows);
            dataBuilder.appendData(curReadBatch);
            return curReadRows;
        } catch (Exception e) {
            // The batch is closed here because the builder may not have taken it; the rethrown
            // IOException wraps only the cause.
            curReadBatch.close();
            e.printStackTrace(System.err);
            throw new IOException(e.getCause());
        }
    }
}
