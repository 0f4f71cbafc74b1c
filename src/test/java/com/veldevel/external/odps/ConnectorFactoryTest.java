/*
 * Checks the decoded jar version string. Also checks that the factory returns the reader, writer
 * and catalog classes, and that each has a public constructor taking a Map.
 */
package com.veldevel.external.odps;

import static org.junit.Assert.assertEquals;

import com.veldevel.external.odps.catalog.OdpsCatalogService;
import com.veldevel.external.odps.reader.OdpsConnectorReader;
import com.veldevel.external.odps.writer.OdpsTunnelWriter;
import com.veldevel.jni.connector.ConnectorFactory;
import com.veldevel.utils.version.JarVersion;
import com.veldevel.utils.version.JarVersionUtil;

import java.util.Map;

import org.junit.Test;

public class ConnectorFactoryTest {
    @Test
    public void jarVersionDecodes() {
        assertEquals("1.0.5.0", JarVersionUtil.decodeVersion(JarVersion.getJarVersion()));
    }

    @Test
    public void factoryHandsOutTheClassesTheHostCreates() throws Exception {
        ConnectorFactory factory = new OdpsConnectorFactory();
        // The reader class is resolved by name through the factory's class loader, so this also
        // checks that the name resolves to the same Class object the test sees.
        assertEquals(OdpsConnectorReader.class, factory.getScannerClass(OdpsConnectorReader.class.getName()));
        assertEquals(OdpsTunnelWriter.class, factory.getWriterClass());
        assertEquals(OdpsCatalogService.class, factory.getCatalogServiceClass());
        // the host creates each class through its Map constructor
        for (Class<?> c : new Class<?>[] {factory.getScannerClass(OdpsConnectorReader.class.getName()),
                factory.getWriterClass(), factory.getCatalogServiceClass()}) {
            // getConstructor throws NoSuchMethodException when a class has no public Map
            // constructor, which fails the test.
            c.getConstructor(Map.class);
        }
    }
}
