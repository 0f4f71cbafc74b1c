package com.veldevel.external;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;

/**
 * This is a scanner for reading ODPS table batch at a time.
 */
public abstract class TransferDataProcessor {
    protected TransferDataBuilder dataBuilder;
    protected ExternalDataGetter dataGetter;
    protected BufferAllocator getterAllocator;
    protected BufferAllocator builderAllocator;

    /**
     * The processor owns both allocators; close() closes them.
     */
    public TransferDataProcessor(ExternalDataGetter getter, TransferDataBuilder builder,
                                 BufferAllocator getterAllocator, BufferAllocator builderAllocator) {
        this.dataGetter = getter;
        this.dataBuilder = builder;
        this.getterAllocator = getterAllocator;
        this.builderAllocator = builderAllocator;
    }

    /**
     * Open the ODPS table and the corresponding infrastructure.
     *
     * @param retry number of retries allowed
     * @param externalTblSchema value passed to the data getter
     */
    public void open(int retry, String externalTblSchema) throws IOException {
        // Open the download session and receive the reader.
        openDataGetter(retry, externalTblSchema);
        // Open the builder.
        dataBuilder.open(builderAllocator);
    }

    /**
     * Open the data getter
     *
     * @param retry number of retries allowed
     * @param externalTblSchema value passed to the data getter
     * @throws IOException if opening fails after all retries
     */
    private void openDataGetter(int retry, String externalTblSchema) throws IOException {
        // Retries recursively, so open is tried up to retry + 1 times; retry 3 gives four
        // attempts. The final IOException wraps only the cause of the last failure.
        try {
            dataGetter.open(externalTblSchema, getterAllocator);
        } catch (IOException e) {
            if (retry <= 0) {
                e.printStackTrace(System.err);
                throw new IOException(e.getCause());
            }
            openDataGetter(retry - 1, externalTblSchema);
        }
    }

    /**
     * Utility method for reading data from external systems by dataGetter
     *
     * @param retry number of retries allowed
     * @return the read batch, or null if read ends
     * @throws IOException if reading fails after all retries
     */
    protected VectorSchemaRoot readData(int retry) throws IOException {
        VectorSchemaRoot curReadBatch = null;
        try {
            // A null batch at end of data is passed through unchanged.
            curReadBatch = dataGetter.read();
        } catch (IOException e) {
            // Every failed read refreshes the reader before retrying or giving up; with retry 3
            // there are up to four reads and four refreshes.
            System.err.println("IO error of MetaService");
            e.printStackTrace(System.err);
            // need to refresh the reader
            dataGetter.refreshReader();
            if (retry <= 0) {
                throw new IOException(e.getCause());
            }
            curReadBatch = readData(retry - 1);
        }
        return curReadBatch;
    }

    /**
     * Read the next data into the builder.
     *
     * @return number of rows read
     */
    public abstract int getNext() throws IOException;

    /**
     * Finish the build of data and copy the memory to BE address.
     *
     * @param curReadRows number of rows read
     * @return number of rows exported
     */
    public long finishBuild(int curReadRows) {
        // The int row count widens to the builder's long parameter.
        return dataBuilder.finishBuild(curReadRows);
    }

    /**
     * Close dataGetter, dataBuilder and the allocators if they exist
     *
     * @throws IOException if closing the data getter fails
     */
    public void close() throws IOException {
        // Getter and builder close before the allocators, because an Arrow allocator reports
        // buffers still outstanding when it closes. The rest closes even if the getter's close
        // fails.
        try {
            if (dataGetter != null) {
                dataGetter.close();
            }
        } finally {
            if (dataBuilder != null) {
                dataBuilder.close();
            }

            if (getterAllocator != null) {
                getterAllocator.close();
            }
            if (builderAllocator != null) {
                builderAllocator.close();
            }
        }
    }

}
