/*
 * A JUnit resource that starts the FakeMaxCompute service, seeded from stubs/seed.json, before a
 * test class and stops it afterwards. params builds the host's string map with the access pair,
 * project demo and the service endpoint, plus an optional table and extra key/value pairs. create
 * and reader build connector classes through HostStandIn, and host runs a whole job and returns
 * its printed lines.
 */
package com.veldevel.external.odps;

import com.veldevel.jni.connector.ConnectorFactory;
import com.veldevel.stubs.FakeMaxCompute;
import com.veldevel.stubs.HostStandIn;
import com.veldevel.stubs.FakeTables;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

/** Runs the fake MaxCompute service on a free port for a test class; builds the host's parameter maps. */
public class FakeService extends ExternalResource {
    public static final ConnectorFactory FACTORY = new OdpsConnectorFactory();

    static {
        // Loads the native library from the path in the host.lib system property. If the property
        // is unset, System.load fails and the class cannot initialise.
        System.load(System.getProperty("host.lib"));
    }

    public FakeMaxCompute fake;

    @Override
    protected void before() throws Exception {
        // The 0 asks for a free port; fake.endpoint() later gives the address actually in use.
        fake = new FakeMaxCompute(FakeTables.load("stubs/seed.json"), 0);
        fake.start();
    }

    @Override
    protected void after() {
        fake.stop();
    }

    public Map<String, String> params(String table, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        params.put("access_id", "id");
        params.put("access_key", "key");
        params.put("project", "demo");
        params.put("odps_url", fake.endpoint());
        if (table != null) {
            params.put("table_name", table);
        }
        // keyValues are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException. A
        // later pair overwrites an earlier key, including the defaults set above.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** Runs a job of the host stand-in and gives the lines it prints. */
    public List<String> host(String job, Map<String, String> params) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new HostStandIn(new PrintStream(bytes, true, "UTF-8")).run(job, params);
        return Arrays.asList(bytes.toString("UTF-8").split("\n"));
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<?> cls, Map<String, String> params) throws Exception {
        return (T) HostStandIn.create(cls, params);
    }

    public static <T> T reader(Map<String, String> params) throws Exception {
        return create(FACTORY.getScannerClass(HostStandIn.READER), params);
    }
}
