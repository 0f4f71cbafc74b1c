/*
 * Holds the most recently appended batch and, on finishBuild, exports it through the Arrow C data
 * interface into the native ArrowArray and ArrowSchema structs whose addresses initBatch supplied.
 * The expected order is open with an allocator, initBatch, appendData, then finishBuild. Each
 * appendData closes the batch it replaces, so at most one batch is held at a time; releaseTable
 * and close both close and drop it.
 */
package com.veldevel.external.arrowtable;

import com.veldevel.external.TransferDataBuilder;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.ArrowSchema;
import org.apache.arrow.c.Data;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ArrowTableDataBuilder converts a VectorSchemaRoot to C data addresses,
 * so that native code can import it.
 */
public class ArrowTableDataBuilder implements TransferDataBuilder {
    private static final Logger LOG = LogManager.getLogger(ArrowTableDataBuilder.class);
    /**
     * The held batch; it is closed whenever it is replaced, released or the builder closes.
     */
    VectorSchemaRoot root;
    long arrayAddress;
    long schemaAddress;
    BufferAllocator arrowAllocator;

    @Override
    public void open(BufferAllocator alloc) {
        arrowAllocator = alloc;
    }

    /**
     * Need to initialize the batch in order to prepare tuple.
     *
     * @param schemaAddress schema ptr.
     * @param arrayAddress  array ptr.
     */
    public void initBatch(long schemaAddress, long arrayAddress) {
        this.schemaAddress = schemaAddress;
        this.arrayAddress = arrayAddress;
    }

    @Override
    public void reserveCapacity(int expectedRecords) {
        // do nothing
    }


    @Override
    public void appendData(VectorSchemaRoot input) {
        // The old root is closed before the new one is taken; a null input just leaves nothing
        // held.
        if (root != null) {
            root.close();
        }
        this.root = input;
    }

    @Override
    public long finishBuild(long capacity) {
        // A missing or empty root exports nothing and returns 0, leaving the native structs
        // untouched; the capacity argument is not used.
        if (root == null) {
            return 0;
        }
        long size = root.getRowCount();
        if (size == 0) {
            return 0;
        }

        try {
            // Write the root to the native array address.
            try (ArrowArray arrow_array = ArrowArray.wrap(arrayAddress)) {
                // A zero schema address means only the array struct is filled and no schema is
                // exported.
                if (schemaAddress != 0) {
                    try (ArrowSchema arrow_schema = ArrowSchema.wrap(schemaAddress)) {
                        Data.exportVectorSchemaRoot(arrowAllocator, root, null, arrow_array, arrow_schema);
                    }
                } else {
                    Data.exportVectorSchemaRoot(arrowAllocator, root, null, arrow_array);
                }
            }
        } catch (RuntimeException e) {
            System.err.println(e.toString() + e.getMessage());
            throw e;
        }
        // The result is the exported row count, so a 1024-row root returns 1024.
        return size;
    }

    @Override
    public void releaseTable() {
        if (root != null) {
            root.close();
            root = null;
        }
    }

    @Override
    public void close() {
        if (root != null) {
            root.close();
            root = null;
        }
    }
}
