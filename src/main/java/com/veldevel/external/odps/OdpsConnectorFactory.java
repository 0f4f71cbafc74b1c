package com.veldevel.external.odps;

import com.veldevel.external.odps.catalog.OdpsCatalogService;
import com.veldevel.external.odps.writer.OdpsTunnelWriter;
import com.veldevel.jni.connector.ConnectorFactory;

/**
 * The ODPS connector's factory: the host asks it for the classes it then creates with a parameter
 * map.
 */
public class OdpsConnectorFactory implements ConnectorFactory {

    /**
     * Loads the named reader class, such as OdpsConnectorReader, with the connector's own loader.
     */
    @Override
    public Class getScannerClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, OdpsConnectorFactory.class.getClassLoader());
    }

    @Override
    public Class getWriterClass() {
        return OdpsTunnelWriter.class;
    }

    @Override
    public Class getCatalogServiceClass() {
        return OdpsCatalogService.class;
    }
}
