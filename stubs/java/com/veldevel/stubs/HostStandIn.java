/*
 * Stand-in for the native database host, which can't be had here: it does the host's part of
 * each job of ../shared/JOBS.md and no more. It gets the class for the job from the connector's
 * factory, builds it with a parameter map taken from key=value arguments, calls its methods by
 * name in the host's order and prints what each returns, one value a line.
 *
 * Usage: HostStandIn JOB key=value...   (JOB: catalog, schema)
 */
package com.veldevel.stubs;

import com.veldevel.jni.connector.ConnectorFactory;
import com.veldevel.utils.version.JarVersion;
import com.veldevel.utils.version.JarVersionUtil;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostStandIn {
    static final String FACTORY = "com.veldevel.external.odps.OdpsConnectorFactory";
    static final String READER = "com.veldevel.external.odps.reader.OdpsConnectorReader";

    private final ConnectorFactory factory;
    private final PrintStream out;

    public HostStandIn(PrintStream out) throws ReflectiveOperationException {
        this.factory = (ConnectorFactory) Class.forName(FACTORY).getConstructor().newInstance();
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        new HostStandIn(System.out).run(args[0], params);
    }

    /** Runs one job, printing the connector's version first. */
    public void run(String job, Map<String, String> params) throws Exception {
        out.println("version " + JarVersionUtil.decodeVersion(JarVersion.getJarVersion()));
        switch (job) {
            case "catalog":
                catalog(params);
                break;
            case "schema":
                schema(params);
                break;
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    // J3
    private void catalog(Map<String, String> params) throws Exception {
        Object catalog = create(factory.getCatalogServiceClass(), params);
        for (Object table : (List<?>) call(catalog, "listTableNames")) {
            long[] info = (long[]) call(catalog, "getTableInfo", table);
            out.println("table " + table + " " + info[0] + " " + info[1] + " " + info[2]);
        }
    }

    // J4
    private void schema(Map<String, String> params) throws Exception {
        Map<String, String> map = new HashMap<>(params);
        map.put("service", "schema");
        Object reader = create(factory.getScannerClass(READER), map);
        for (Object column : (List<?>) call(reader, "getMirrorDataColumns")) {
            out.println("column " + column);
        }
        for (Object column : (List<?>) call(reader, "getMirrorPartitionColumns")) {
            out.println("partition_column " + column);
        }
        out.println("timezone " + call(reader, "getProjectTimezone"));
        for (Object spec : (List<?>) call(reader, "getPartitionPhysicalSizeSpecs")) {
            String name = spec.toString().substring(0, spec.toString().lastIndexOf('#'));
            out.println("size " + spec + " " + call(reader, "getPartitionPhySize", name));
        }
    }

    static Object create(Class<?> cls, Map<String, String> params) throws Exception {
        try {
            return cls.getConstructor(Map.class).newInstance(params);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Calls a public method by name and argument count, as the host does through JNI. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
