package com.veldevel.external;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;

/**
 * This is a interface used to build tuples for the BE.
 */
public interface TransferDataBuilder {
    /**
     * Open the builder.
     *
     * @param alloc allocator used by the builder
     */
    void open(BufferAllocator alloc);


    /**
     * Reserve the data memory for tuples.
     *
     * @param expectedRecords number of records expected
     */
    void reserveCapacity(int expectedRecords);

    /**
     * Append the data to the tuples.
     *  @param records the records to append
     */
    void appendData(VectorSchemaRoot records);

    /**
     * Finish the build of tuples and copy the memory to BE address.
     *
     * @param capacity number of rows read
     * @return number of rows exported
     */
    long finishBuild(long capacity);

    /**
     * Release the tuples, in order to prevent memory leak.
     */
    void releaseTable();

    /**
     * Close the builder.
     */
    void close();
}
