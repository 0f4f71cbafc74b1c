/*
 * Declares a reader that is opened, asked for successive tables, then closed; each table goes
 * either to an off-heap meta pointer or to Arrow schema and array addresses, with or without a row
 * count.
 */
package com.veldevel.jni.connector;

import java.io.IOException;

/**
 * An interface that abstracts getting Arrow record batches
 */
public interface ConnectorReader {

    void open() throws IOException;

    void close() throws IOException;

    long getNextOffHeapTable(int numRows, long metaAddressPtr) throws IOException;

    long getNextArrowTable(int numRows, long schemaAddress, long arrayAddress) throws IOException;

    long getNextOffHeapTable(long metaAddressPtr) throws IOException;

    long getNextArrowTable(long schemaAddress, long arrayAddress) throws IOException;
}
