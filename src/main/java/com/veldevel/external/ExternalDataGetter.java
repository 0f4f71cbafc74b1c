package com.veldevel.external;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;

/**
 * This is a interface for reading data continuously.
 */

public interface ExternalDataGetter {
    // Refresh connection, usually means reconnect to the server.
    // NOTE: This method will be called when the method read() reports IO error.
    void refreshReader() throws IOException;

    // Connect to the download session.
    void open(String externalTblSchema, BufferAllocator alloc) throws IOException;

    // Return record batch for vector schema root, return null if read ends.
    VectorSchemaRoot read() throws IOException;

    // Close the download session and release resources.
    void close() throws IOException;
}
