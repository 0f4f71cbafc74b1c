/*
 * Defines a writer that subclasses implement: open with a capacity, push batches by native address
 * and row count through writeNextBrs, then close, plus accessors for schema and array addresses.
 * The session and column-name methods are optional and throw NotImplementedException unless a
 * subclass overrides them.
 */
package com.veldevel.jni.connector;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * An abstract class for writing record batches through a connector
 */
public abstract class ConnectorWriter {

    abstract public void open(int capacity) throws IOException;

    abstract public void writeNextBrs(long batchAddress, int numRows) throws IOException;

    abstract public void close() throws IOException;

    /**
     * Throws by default; only an overriding subclass returns normally.
     */
    public void commitSession(long numBlocks) throws NotImplementedException, IOException {
        throw new NotImplementedException("Not implement getColumnNamesAndTypes method");
    }

    public abstract long getSchemaAddress();

    public abstract long getArrayAddress();

    public abstract long getExportToObSchemaAddress();

    public abstract List<Integer> getSchemaFromOdps();

    public String getSessionId() throws NotImplementedException, IOException {
        throw new NotImplementedException("Not implement getColumnNamesAndTypes method");
    }

    public List<String> getColumnNamesAndTypes() throws NotImplementedException {
        throw new NotImplementedException("Not implement getColumnNamesAndTypes method");
    }
}
