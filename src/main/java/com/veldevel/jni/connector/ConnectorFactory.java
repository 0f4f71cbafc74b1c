package com.veldevel.jni.connector;

/**
 * An interface that supplies the scanner, writer and catalog service classes of a connector
 */
public interface ConnectorFactory {

    /**
     * These methods return classes, not instances; callers create the objects.
     */
    Class getScannerClass(String className) throws ClassNotFoundException;

    Class getWriterClass() throws ClassNotFoundException;

    Class getCatalogServiceClass() throws ClassNotFoundException;
}
