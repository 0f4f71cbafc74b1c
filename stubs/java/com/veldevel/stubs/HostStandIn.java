/*
 * Stand-in for the native database host, which can't be had here: it does the host's part of
 * each job and no more. It gets the class for the job from the connector's factory, builds it
 * with a parameter map taken from key=value arguments, calls its methods by name in the host's
 * order and prints what each returns, one value a line.
 *
 * Usage: HostStandIn JOB key=value...   (JOB: catalog, schema, meta, read, storage, write)
 * The storage job creates a read session, then reads it with readers over disjoint ranges;
 * readers (default 2) is the host's own and is not passed to the connector.
 * The write job also takes rows_file (one row a line, fields separated by '|', an empty field a
 * null, an ARRAY as JSON) and blocks (how many blocks the rows are split into, default 1); they
 * are the host's own and are not passed to the connector.
 */
package com.veldevel.stubs;

import com.aliyun.odps.Column;
import com.aliyun.odps.type.TypeInfoParser;
import com.veldevel.jni.connector.ConnectorFactory;
import com.veldevel.utils.NativeMethodHelper;
import com.veldevel.utils.Platform;
import com.veldevel.utils.version.JarVersion;
import com.veldevel.utils.version.JarVersionUtil;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.ArrowSchema;
import org.apache.arrow.c.Data;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.pojo.Schema;

public class HostStandIn {
    static final String FACTORY = "com.veldevel.external.odps.OdpsConnectorFactory";
    public static final String READER = "com.veldevel.external.odps.reader.OdpsConnectorReader";

    private final ConnectorFactory factory;
    private final PrintStream out;

    public HostStandIn(PrintStream out) throws ReflectiveOperationException {
        this.factory = (ConnectorFactory) Class.forName(FACTORY).getConstructor().newInstance();
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        // the host registers NativeMethodHelper's natives itself; here they come from stubs/native
        System.load(new java.io.File(System.getProperty("host.lib", "target/libhoststub.so")).getAbsolutePath());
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
            case "meta":
                meta(params);
                break;
            case "read":
                read(params);
                break;
            case "storage":
                storage(params);
                break;
            case "write":
                write(params);
                break;
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    // the catalog: tables and their times
    private void catalog(Map<String, String> params) throws Exception {
        Object catalog = create(factory.getCatalogServiceClass(), params);
        for (Object table : (List<?>) call(catalog, "listTableNames")) {
            long[] info = (long[]) call(catalog, "getTableInfo", table);
            out.println("table " + table + " " + info[0] + " " + info[1] + " " + info[2]);
        }
    }

    // the schema: columns, partition columns, time zone and sizes
    private void schema(Map<String, String> params) throws Exception {
        Object reader = schemaReader(params);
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

    // the tunnel's row counts and session
    private void meta(Map<String, String> params) throws Exception {
        Map<String, String> map = new HashMap<>(params);
        map.put("service", "meta");
        Object reader = create(factory.getScannerClass(READER), map);
        List<?> specs = (List<?>) call(reader, "getPartitionRowCountSpecs");
        for (Object spec : specs) {
            out.println("spec " + spec);
        }
        for (Object spec : specs) {
            String name = spec.toString().substring(0, spec.toString().lastIndexOf('#'));
            out.println("count " + name + " " + call(reader, "getPartitionRowCount", name, null));
        }
        if (!specs.get(0).toString().startsWith("__NaN__")) {
            // a partition the table lacks
            String absent = specs.get(0).toString().replaceAll("='[^']*'", "='__absent__'");
            absent = absent.substring(0, absent.lastIndexOf('#'));
            out.println("count " + absent + " " + call(reader, "getPartitionRowCount", absent, null));
        }
        out.println("session " + call(reader, "sessionId"));
    }

    // read in the given transfer mode and print every row
    private void read(Map<String, String> params) throws Exception {
        Map<String, String> map = new HashMap<>(params);
        map.put("service", "read");
        Object reader = create(factory.getScannerClass(READER), map);
        call(reader, "open");
        long rows = 0;
        if ("offHeapTable".equals(params.get("transfer_mode"))) {
            int capacity = Integer.parseInt(params.getOrDefault("capacity", "256"));
            HostTables.OffHeapLayout layout = new HostTables.OffHeapLayout(this, params);
            long slot = NativeMethodHelper.memoryTrackerMalloc(8);
            try {
                long n;
                while ((n = (Long) call(reader, "getNextOffHeapTable", capacity, slot)) > 0) {
                    out.println("batch " + n);
                    rows += layout.print(Platform.getLong(null, slot), out);
                    call(reader, "releaseOffHeapTable");
                }
            } finally {
                NativeMethodHelper.memoryTrackerFree(slot);
            }
        } else {
            try (BufferAllocator allocator = new RootAllocator()) {
                while (true) {
                    try (ArrowSchema schema = ArrowSchema.allocateNew(allocator);
                         ArrowArray array = ArrowArray.allocateNew(allocator)) {
                        long n = (Long) call(reader, "getNextArrowTable", schema.memoryAddress(), array.memoryAddress());
                        if (n == 0) {
                            break;
                        }
                        out.println("batch " + n);
                        try (VectorSchemaRoot root = Data.importVectorSchemaRoot(allocator, array, schema, null)) {
                            rows += HostTables.print(root, out);
                        }
                    }
                }
            }
        }
        out.println("total_rows " + rows);
        if ("tunnel_api".equals(params.get("api_mode"))) {
            out.println("reader_row_count " + call(reader, "getTunnelReaderRowCount"));
        }
        call(reader, "close");
    }

    // the storage session, then readers over disjoint split or row ranges of the session
    private void storage(Map<String, String> params) throws Exception {
        Map<String, String> map = new HashMap<>(params);
        int readers = Integer.parseInt(map.getOrDefault("readers", "2"));
        map.remove("readers");
        map.put("service", "meta");
        map.put("api_mode", "storage_api");
        Object meta = create(factory.getScannerClass(READER), map);
        boolean bySize = "byte".equals(params.get("split_option"));
        long total;
        if (bySize) {
            total = (Long) call(meta, "getSplitsCount");
            out.println("splits " + total);
            out.println("file_total_size " + call(meta, "getFileTotalSize"));
        } else {
            total = (Long) call(meta, "getTotalRowCount");
            out.println("total_row_count " + total);
        }
        out.println("session " + call(meta, "sessionId"));
        String session = (String) call(meta, "serializedSession");
        out.println("serialized_session " + session);
        map.put("serialized_session", session);
        for (int r = 0; r < readers; r++) {
            long from = r * total / readers;
            long to = (r + 1) * total / readers;
            map.put(bySize ? "start_split_offset" : "start_offset", String.valueOf(from));
            map.put(bySize ? "end_split_offset" : "split_size", String.valueOf(bySize ? to : to - from));
            out.println("reader " + r + " [" + from + ", " + to + ")");
            read(map);
        }
    }

    // write the rows of a file through a first writer's session, one writer a block
    private void write(Map<String, String> params) throws Exception {
        Map<String, String> map = new HashMap<>(params);
        List<String> lines = Files.readAllLines(Paths.get(map.remove("rows_file")), StandardCharsets.UTF_8);
        int blocks = Integer.parseInt(map.getOrDefault("blocks", "1"));
        map.remove("blocks");
        List<Column> columns = dataColumns(map);
        List<Object[]> rows = new ArrayList<>();
        for (String line : lines) {
            String[] fields = line.split("\\|", -1);
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = FakeTables.parse(columns.get(i).getTypeInfo(), fields[i]);
            }
            rows.add(row);
        }
        Object first = create(factory.getWriterClass(), map);
        String session = (String) call(first, "getSessionId");
        out.println("session " + session);
        map.put("session_id", session);
        try (BufferAllocator allocator = new RootAllocator()) {
            for (int block = 0; block < blocks; block++) {
                List<Object[]> blockRows = rows.subList(block * rows.size() / blocks, (block + 1) * rows.size() / blocks);
                if (blockRows.isEmpty()) {
                    continue;
                }
                Object writer = create(factory.getWriterClass(), block, map);
                call(writer, "open", block);
                Schema schema = Data.importSchema(allocator, ArrowSchema.wrap((Long) call(writer, "getExportToObSchemaAddress")), null);
                out.println("odps_types " + call(writer, "getSchemaFromOdps"));
                try (VectorSchemaRoot root = FakeTables.toArrow(schema, columns, blockRows, allocator)) {
                    long schemaAddress = (Long) call(writer, "getSchemaAddress");
                    long arrayAddress = (Long) call(writer, "getArrayAddress");
                    Data.exportVectorSchemaRoot(allocator, root, null, ArrowArray.wrap(arrayAddress), ArrowSchema.wrap(schemaAddress));
                    call(writer, "writeNextBrs", 0L, blockRows.size());
                }
                call(writer, "close");
                call(first, "appendBlockId", (long) block);
                out.println("block " + block + " rows " + blockRows.size());
            }
        }
        call(first, "commitSession", (long) blocks);
        call(first, "close");
        out.println("written " + rows.size());
    }

    /** The table's data columns, which the host knows from the schema job. */
    private List<Column> dataColumns(Map<String, String> params) throws Exception {
        List<Column> columns = new ArrayList<>();
        for (Object column : (List<?>) call(schemaReader(params), "getMirrorDataColumns")) {
            String[] parts = column.toString().split("#");
            columns.add(new Column(parts[0], TypeInfoParser.getTypeInfoFromTypeString(parts[parts.length - 1])));
        }
        return columns;
    }

    /** The table's partition column names, which the host knows from the schema job. */
    List<String> partitionColumns(Map<String, String> params) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object column : (List<?>) call(schemaReader(params), "getMirrorPartitionColumns")) {
            names.add(column.toString().split("#")[0]);
        }
        return names;
    }

    /** A reader of the table's schema (service=schema). */
    private Object schemaReader(Map<String, String> params) throws Exception {
        Map<String, String> map = new HashMap<>(params);
        map.put("service", "schema");
        return create(factory.getScannerClass(READER), map);
    }

    /** Creates a connector class through its constructor of these arguments. */
    public static Object create(Class<?> cls, Object... args) throws Exception {
        Class<?>[] types = args.length == 1 ? new Class<?>[] {Map.class} : new Class<?>[] {int.class, Map.class};
        try {
            return cls.getConstructor(types).newInstance(args);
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
