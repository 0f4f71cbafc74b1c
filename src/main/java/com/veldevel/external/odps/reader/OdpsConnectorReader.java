/*
 * Reads an ODPS table for a native connector, choosing at construction among a schema-only role, a
 * storage-API path and a tunnel-API path, each split into a meta role that plans the read and a
 * reader role that returns batches. The constructor parses a string parameter map, builds the
 * services for one role and leaves the rest null, so which public methods work depends on the
 * "service" and "api_mode" values it was given. To read, open() must run first: it creates an
 * Arrow root allocator and a limit or unlimit processor for the transfer mode. getNextOffHeapTable
 * or getNextArrowTable then fill batches, and close() releases the processors and the allocator.
 * The other methods describe columns, partitions, sizes, row counts and sessions, mostly as
 * '#'-joined strings.
 */
package com.veldevel.external.odps.reader;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.table.configuration.CompressionCodec;
import com.aliyun.odps.table.configuration.SplitOptions;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.aliyun.odps.type.ArrayTypeInfo;
import com.aliyun.odps.type.CharTypeInfo;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.SimplePrimitiveTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.VarcharTypeInfo;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.veldevel.external.LimitTransferDataProcessor;
import com.veldevel.external.UnlimitTransferDataProcessor;
import com.veldevel.external.arrowtable.ArrowTableDataBuilder;
import com.veldevel.external.odps.OdpsTable;
import com.veldevel.external.odps.OdpsTableSchemaService;
import com.veldevel.external.odps.OdpsTableTunnel;
import com.veldevel.external.odps.utils.ApiMode;
import com.veldevel.external.offheaptable.OffHeapTableColumnType;
import com.veldevel.external.offheaptable.OffHeapTableDataBuilder;
import com.veldevel.external.offheaptable.ScannerHelper;
import com.veldevel.jni.connector.ConnectorReader;
import com.veldevel.utils.loader.ThreadContextClassLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.arrow.memory.AllocationListener;
import org.apache.arrow.memory.RootAllocator;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class OdpsConnectorReader implements ConnectorReader {
    private static final Logger LOG = LogManager.getLogger(OdpsConnectorReader.class);
    /**
     * The loader of this class, made the thread context class loader through
     * ThreadContextClassLoader while open() builds and opens a processor.
     */
    private final ClassLoader classLoader;
    /**
     * Built for every service value, so schema, partition and size queries work in any role,
     * including the schema-only one.
     */
    private final OdpsTableSchemaService tableSchemaService;
    /**
     * At most one of these four services is non-null: storage meta, storage reader, tunnel meta or
     * tunnel reader, as chosen by "api_mode" and "service". The methods that use one of them work
     * only in its role.
     */
    private final OdpsTableTunnelMetaService tableTunnelMetaService;
    private final OdpsTableTunnelReaderService tableTunnelReaderService;
    private final OdpsStorageMetaService storageMetaService;
    private final OdpsStorageReaderService storageReaderService;
    /**
     * Null only in the schema role, which is how open() tells that role apart and refuses it.
     */
    private final ApiMode apiMode;

    /**
     * Created in open() and closed then nulled in close(), so it exists only between those calls.
     */
    private RootAllocator rootAllocator;
    private final OdpsTable odpsTable;
    /**
     * Set only in the tunnel reader role, from "session_id", and passed to the processor's open();
     * in every other role it stays null.
     */
    private String sid;

    /**
     * Only one of the two builders is created, and only in a reader role, according to
     * "transfer_mode".
     */
    private OffHeapTableDataBuilder offHeapTableDataBuilder;
    private ArrowTableDataBuilder arrowTableDataBuilder;

    /**
     * limitProcessor serves "offHeapTable" mode and unlimitProcessor serves "arrowTable" mode.
     * Each is created in open() and nulled in close().
     */
    private LimitTransferDataProcessor limitProcessor;
    private UnlimitTransferDataProcessor unlimitProcessor;
    private String transferMode;

    /**
     * The keys "access_id", "access_key", "project" and "table_name" are required; each fails with
     * a NullPointerException naming the key. "service" must also be present, because it is
     * compared with equals(). Any value other than "schema" or "meta" selects a reader role.
     */
    public OdpsConnectorReader(Map<String, String> params) throws IOException {
        this.classLoader = this.getClass().getClassLoader();
        // Becomes true only in the storage reader role, when required_fields has no entries. It is
        // then handed to the off-heap builder.
        boolean emptyField = false;
        final String accessId = Objects.requireNonNull(params.get("access_id"),
                "required property 'access_id'.");
        final String accessKey = Objects.requireNonNull(params.get("access_key"),
                "required property 'access_key'.");
        final String odpsUrl = params.get("odps_url");
        final String tunnelUrl = params.get("tunnel_url");
        final String project = Objects.requireNonNull(params.get("project"),
                "required property 'project'.");
        final String table = Objects.requireNonNull(params.get("table_name"),
                "required property 'table_name'.");
        // Missing optional keys fall back here: schema "default", an empty quota and an empty
        // region. public_access is true only for the text "true", in any case.
        final String schemaName = params.getOrDefault("schema", "default");
        final String quota = params.getOrDefault("quota", "");
        final boolean enablePublicAccess = Boolean.parseBoolean(params.getOrDefault("public_access", "false"));
        final String region = params.getOrDefault("region","");

        // 大对象odps部分初始化
        this.odpsTable = new OdpsTable(accessId, accessKey, project, odpsUrl, tunnelUrl, region, schemaName, table, enablePublicAccess);
        this.tableSchemaService = new OdpsTableSchemaService(odpsTable);
        final String traceId = params.getOrDefault("trace_id", "");
        // Tags log lines from this thread with the trace id; close() removes the key again.
        ThreadContext.put("trace_id", traceId);
        // Schema role: no read or meta service and no api mode, so only the schema-based methods
        // are usable.
        if (params.get("service").equals("schema")) {
            storageMetaService = null;
            storageReaderService = null;
            tableTunnelMetaService = null;
            tableTunnelReaderService = null;
            apiMode = null;
        } else {
            // Outside the schema role "api_mode" must be present. "split_option" is compared only
            // on the storage path, where it must be present too.
            final String apiModeStr = params.get("api_mode");
            final String splitOptionStr = params.get("split_option");
            if (apiModeStr.equals("storage_api")) {
                apiMode = ApiMode.STORAGE_API;
                tableTunnelMetaService = null;
                tableTunnelReaderService = null;

                SplitOptions.SplitMode mode;
                // Only "byte" selects size-based splits; any other value selects row-offset
                // splits.
                if (splitOptionStr.equals("byte")) {
                    mode = SplitOptions.SplitMode.SIZE;
                } else {
                    mode = SplitOptions.SplitMode.ROW_OFFSET;
                }
                if (params.get("service").equals("meta")) {
                    // The parallel value is parsed as a long and falls back to the default
                    // parallelism.
                    final Long parallelism = Long.parseLong(params.getOrDefault("parallel", OdpsParameterName.DEFAULT_PARALLELISM.toString()));
                    final String obFieldsStr = Objects.requireNonNull(params.get("required_fields"),
                            "required property 'required_fields'.");
                    // The requested fields are then split between data columns and partition
                    // columns. For example, with required "a,p,b" and p a partition column, the
                    // read list is [a,b] and the partition list is [p].
                    final String[] obRequiredFields = ScannerHelper.splitAndOmitEmptyStrings(obFieldsStr, ",");
                    final TableSchema odpsSchema = tableSchemaService.getSchema();
                    final List<Column> partitionOdpsColumns = odpsSchema.getPartitionColumns();
                    Set<String> partitionColumnNames = partitionOdpsColumns.stream().map(Column::getName).collect(Collectors.toSet());
                    List<String> obReadOdpsColumns = new ArrayList<>();
                    List<String> obPartitionColumns = new ArrayList<>();
                    for (String obRequiredField : obRequiredFields) {
                        if (!Strings.isNullOrEmpty(obRequiredField)) {
                            if (!partitionColumnNames.contains(obRequiredField)) {
                                obReadOdpsColumns.add(obRequiredField);
                            } else {
                                obPartitionColumns.add(obRequiredField);
                            }
                        }
                    }
                    // Both lists are put in table order using positions from getAllColumns. For
                    // example, a table (a,b,p) asked for "b,a" gives [a,b].
                    List<Column> odpsColumnList = odpsSchema.getAllColumns();
                    Map<String, Integer> columnRank = new HashMap<>();
                    for (int i = 0; i < odpsColumnList.size(); i++) {
                        columnRank.put(odpsColumnList.get(i).getName(), i);
                    }
                    obReadOdpsColumns.sort(Comparator.comparing(columnRank::get));
                    obPartitionColumns.sort(Comparator.comparing(columnRank::get));
                    // When nothing is requested, the first schema column is read, so the meta
                    // service never gets two empty column lists.
                    if (obReadOdpsColumns.isEmpty() && obPartitionColumns.isEmpty()){
                        obReadOdpsColumns.add(odpsSchema.getColumn(0).getName());
                    }
                    // Several partitions can be given, split on '#' and each parsed as a
                    // PartitionSpec. For example, "p=1#p=2" yields two specs. An absent or empty
                    // value leaves the list null.
                    String partitionSpecStr = params.get("partition_spec");
                    List<PartitionSpec> partspecs = null;
                    if (partitionSpecStr != null && !partitionSpecStr.isEmpty()) {
                        String[] parts = partitionSpecStr.split("#");
                        partspecs = Arrays.stream(parts).map(PartitionSpec::new).collect(Collectors.toList());
                    }
                    LOG.debug("DEBUG JNI READER partition specs: {}", partspecs);
                    // The pushdown predicate is passed on unparsed and may be null.
                    final String rawPredicateStr = params.get("pushdown_predicate");
                    storageMetaService = new OdpsStorageMetaService(odpsTable, quota, mode, parallelism, obReadOdpsColumns, obPartitionColumns, partspecs, rawPredicateStr);
                    storageReaderService = null;
                } else {
                    storageMetaService = null;
                    final boolean useEpochOffset = Boolean.parseBoolean(params.getOrDefault("use_epoch_offset", "false"));
                    // Batch size comes from "capacity", or the default row count when the key is
                    // absent.
                    String batchRowNumStr = params.get("capacity");
                    int batchRowNum;
                    if (Objects.isNull(batchRowNumStr)) {
                        batchRowNum = OdpsParameterName.DEFAULT_BATCH_ROW_NUM;
                    } else {
                        batchRowNum = Integer.parseInt(batchRowNumStr);
                    }
                    final CompressionCodec compressionCodec = OdpsParameterName.getCompressCode(params.get("compress_option"));

                    // The session produced by the meta role is required here and fails without a
                    // message if missing.
                    final String sessionStr = Objects.requireNonNull(params.get("serialized_session"));
                    int startSplitIdx = 0;
                    int endSplitIdx = 0;
                    long startOffset = -1L;
                    long splitSize = -1L;
                    // The retry count is fixed at 2 on both reader paths.
                    int retryCount = 2;
                    // Size mode reads a range of split indexes, and both offset keys are required.
                    // Row-offset mode uses start_offset and split_size only when both are
                    // non-empty. Otherwise the start is 0 and the split size stays -1; for
                    // example, start_offset=100 without split_size gives start 0 and size -1.
                    if (mode == SplitOptions.SplitMode.SIZE) {
                        startSplitIdx = Integer.parseInt(Objects.requireNonNull(params.get("start_split_offset")));
                        endSplitIdx = Integer.parseInt(Objects.requireNonNull(params.get("end_split_offset")));
                    } else {
                        if (!Strings.isNullOrEmpty(params.get("start_offset"))
                                && !Strings.isNullOrEmpty(params.get("split_size"))) {
                            startOffset = Long.parseLong(params.get("start_offset"));
                            splitSize = Long.parseLong(params.get("split_size"));
                        }
                        startOffset = (startOffset == -1L) ? 0 : startOffset;
                    }
                    final String obFieldsStr = Objects.requireNonNull(params.get("required_fields"),
                            "required property 'required_fields'.");
                    final String obColumnTypesStr = Objects.requireNonNull(params.get("columns_types"),
                            "required property 'columns_types'.");
                    final String[] obRequiredFields = ScannerHelper.splitAndOmitEmptyStrings(obFieldsStr, ",");

                    // Types are split on '#', not ','. Field i takes the type at position i, so
                    // columns_types needs at least as many entries as required_fields.
                    final String[] obColumnTypesArr = ScannerHelper.splitAndOmitEmptyStrings(obColumnTypesStr, "#");
                    // Unlike the tunnel path, partition columns are not filtered out here. Each
                    // field's id is its position in required_fields.
                    String[] offHeapTableField = new String[obRequiredFields.length];
                    OffHeapTableColumnType[] offHeapTableColumnTypes = new OffHeapTableColumnType[obColumnTypesArr.length];
                    final Map<String, Integer> offHeapColumnWithObId = new HashMap<>();
                    for (int i = 0; i < obRequiredFields.length; i++) {
                        if (!Strings.isNullOrEmpty(obRequiredFields[i])) {
                            OffHeapTableColumnType offHeapColumn = OffHeapTableColumnType.parseType(obRequiredFields[i], obColumnTypesArr[i], useEpochOffset);
                            offHeapTableField[i] = obRequiredFields[i];
                            offHeapTableColumnTypes[i] = offHeapColumn;
                            offHeapColumnWithObId.put(obRequiredFields[i], i);
                        } else {
                            LOG.warn("DEBUG JNI READER empty partition column: {}", i);
                        }
                    }
                    // With no requested fields, the arrays stay empty and the builder is told the
                    // table has no fields.
                    if (obRequiredFields.length == 0){
                        emptyField = true;
                    }
                    transferMode = Objects.requireNonNull(params.get("transfer_mode"),
                            "required property 'transfer_mode'.");
                    // Only "offHeapTable" and "arrowTable" are accepted. This path throws a
                    // RuntimeException for anything else, while the tunnel path throws an
                    // IOException.
                    if (transferMode.equals("offHeapTable")) {
                        this.offHeapTableDataBuilder = new OffHeapTableDataBuilder(offHeapTableField, offHeapTableColumnTypes, offHeapColumnWithObId, emptyField);
                    } else if (transferMode.equals("arrowTable")) {
                        this.arrowTableDataBuilder = new ArrowTableDataBuilder();
                    } else {
                        throw new RuntimeException("Invalid params error");
                    }
                    storageReaderService = new OdpsStorageReaderService(odpsTable, quota, compressionCodec, mode, sessionStr, startSplitIdx, endSplitIdx, startOffset, splitSize, batchRowNum, retryCount);
                }
            } else if (apiModeStr.equals("tunnel_api")) {
                apiMode = ApiMode.TUNNEL;
                storageMetaService = null;
                storageReaderService = null;

                if (params.get("service").equals("meta")) {
                    // Tunnel meta role: only a tunnel over the table and quota, used for row
                    // counts and session ids.
                    OdpsTableTunnel tableTunnel = new OdpsTableTunnel(odpsTable, quota);
                    tableTunnelMetaService = new OdpsTableTunnelMetaService(tableTunnel);
                    tableTunnelReaderService = null;
                } else {
                    OdpsTableTunnel tableTunnel = new OdpsTableTunnel(odpsTable, quota);
                    // The session id may be absent; the same value is also stored in sid below.
                    String sessionId = params.getOrDefault("session_id", null);
                    tableTunnelMetaService = null;
                    final boolean useEpochOffset = Boolean.parseBoolean(params.getOrDefault("use_epoch_offset", "false"));
                    long startOffset = -1L;
                    long splitSize = -1L;
                    int retryCount = 2;
                    // As on the storage path, both keys must be non-empty to take effect, and the
                    // start offset defaults to 0.
                    if (!Strings.isNullOrEmpty(params.get("start_offset"))
                            && !Strings.isNullOrEmpty(params.get("split_size"))) {
                        startOffset = Long.parseLong(params.get("start_offset"));
                        splitSize = Long.parseLong(params.get("split_size"));
                    }
                    startOffset = (startOffset == -1L) ? 0 : startOffset;

                    sid = params.getOrDefault("session_id", null);
                    String partitionSpecStr = params.get("partition_spec");
                    PartitionSpec partitionSpec = null;
                    // The tunnel path reads at most one partition, given as a single spec.
                    if (StringUtils.isNotEmpty(partitionSpecStr)) {
                        partitionSpec = new PartitionSpec(partitionSpecStr);
                    }
                    // The tunnel takes a CompressOption, whereas the storage path maps the same
                    // key to a CompressionCodec.
                    CompressOption compressOption = OdpsParameterName.getCompressOption(params.get("compress_option"));
                    final String obFieldsStr = Objects.requireNonNull(params.get("required_fields"),
                            "required property 'required_fields'.");
                    final String obColumnTypesStr = Objects.requireNonNull(params.get("columns_types"),
                            "required property 'columns_types'.");
                    final String[] obRequiredFields = ScannerHelper.splitAndOmitEmptyStrings(obFieldsStr, ",");

                    final String[] obColumnTypesArr = ScannerHelper.splitAndOmitEmptyStrings(obColumnTypesStr, "#");
                    // filter out partition columns
                    final TableSchema odpsSchema = tableSchemaService.getSchema();
                    final List<Column> partitionOdpsColumns = odpsSchema.getPartitionColumns();
                    Set<String> partitionColumnNames = partitionOdpsColumns.stream().map(Column::getName).collect(Collectors.toSet());

                    List<Column> obReadOdpsColumns = new ArrayList<>();
                    ArrayList<String> offHeapTableField = new ArrayList<>();
                    ArrayList<OffHeapTableColumnType> offHeapTableColumnTypes = new ArrayList<>();
                    final Map<String, Integer> offHeapColumnWithObId = new HashMap<>();
                    for (int i = 0; i < obRequiredFields.length; i++) {
                        // Partition columns are skipped here, and each id is the column's
                        // position in the off-heap table. For example, with required "p,a,b"
                        // and p a partition column, the lists hold [a,b] and the map a→0, b→1.
                        if (!Strings.isNullOrEmpty(obRequiredFields[i]) && !partitionColumnNames.contains(obRequiredFields[i])) {
                            // The type index is i among all requested fields, partition columns
                            // included, so types stay aligned with required_fields.
                            OffHeapTableColumnType offHeapColumn = OffHeapTableColumnType.parseType(obRequiredFields[i], obColumnTypesArr[i], useEpochOffset);
                            obReadOdpsColumns.add(convertToOdpsColumn(i, obRequiredFields[i], offHeapColumn));
                            offHeapColumnWithObId.put(obRequiredFields[i], offHeapTableField.size());
                            offHeapTableField.add(obRequiredFields[i]);
                            offHeapTableColumnTypes.add(offHeapColumn);
                        }
                    }
                    // Ranks come from getColumns here, whereas the storage path ranks by
                    // getAllColumns.
                    List<Column> odpsColumnList = odpsSchema.getColumns();
                    Map<String, Integer> columnRank = new HashMap<>();
                    for (int i = 0; i < odpsColumnList.size(); i++) {
                        columnRank.put(odpsColumnList.get(i).getName(), i);
                    }
                    // Only the pushed-down columns are reordered, and the off-heap arrays keep the
                    // requested order. For example, with table (a,b) and required "b,a", pushdown
                    // is [a,b] while the builder holds [b,a] with b→0, a→1.
                    obReadOdpsColumns.sort(Comparator.comparing(o -> columnRank.get(o.getName())));
                    final List<Column> pushDownColumns = new ArrayList<>(obReadOdpsColumns);

                    transferMode = Objects.requireNonNull(params.get("transfer_mode"),
                            "required property 'transfer_mode'.");
                    if (transferMode.equals("offHeapTable")) {
                        // Field names and types go in their filtered, requested order, paired with
                        // their positions in that order.
                        this.offHeapTableDataBuilder = new OffHeapTableDataBuilder(offHeapTableField.toArray(new String[0]), offHeapTableColumnTypes.toArray(new OffHeapTableColumnType[0]), offHeapColumnWithObId, false);
                    } else if (transferMode.equals("arrowTable")) {
                        this.arrowTableDataBuilder = new ArrowTableDataBuilder();
                    } else {
                        throw new IOException("Invalid params error");
                    }
                    tableTunnelReaderService = new OdpsTableTunnelReaderService(tableTunnel, partitionSpec, compressOption, useEpochOffset, pushDownColumns, startOffset, splitSize, retryCount, sessionId);
                }
            } else {
                // Any "api_mode" other than "storage_api" or "tunnel_api" is rejected.
                throw new IOException("Invalid params error");
            }
        }
    }
    /**
     * Names an ODPS column after the requested field, with its ODPS type mapped from the off-heap
     * type by OdpsParameterName.getOdpsType.
     */
    private Column convertToOdpsColumn(int colIdx, String obColumnName, OffHeapTableColumnType obType) {
        TypeInfo odpsType = OdpsParameterName.getOdpsType(obType);
        return new Column(obColumnName, odpsType);
    }

    class MyAllocationListener implements AllocationListener {
        long curSize = 0;
        long maxAllocSize = 0;

        @Override
        public void onAllocation(long size) {
            curSize += size;
            maxAllocSize = Math.max(maxAllocSize, curSize);
        }

        @Override
        public void onRelease(long size) {
            curSize -= size;
        }
    }
    private MyAllocationListener myAllocationListener = new MyAllocationListener();

    /**
     * Must be called once before any batch read, and not in the schema role. Each processor gets
     * two child allocators of the root, named "read data source" and "arrow table". Each starts
     * with a 4L << 20 = 4194304 byte reservation and is capped at Integer.MAX_VALUE bytes.
     */
    @Override
    public void open() throws IOException {
        if (apiMode == null) {
            throw new RuntimeException("Schema table scan should not open under these parameters");
        }else {
            this.rootAllocator = new RootAllocator();
            if (apiMode == ApiMode.STORAGE_API) {
                try {
                    // The class loader swap lasts only while the processor is built and opened;
                    // try-with-resources restores the previous loader even when this throws.
                    try (ThreadContextClassLoader threadContextLoader = new ThreadContextClassLoader(classLoader)){
                        if (transferMode.equals("offHeapTable")) {
                            limitProcessor = new LimitTransferDataProcessor(storageReaderService, offHeapTableDataBuilder,
                                rootAllocator.newChildAllocator("read data source", 4L << 20, Integer.MAX_VALUE), rootAllocator.newChildAllocator("arrow table", 4L << 20, Integer.MAX_VALUE));
                            limitProcessor.open(sid);
                        } else if (transferMode.equals("arrowTable")) {
                            unlimitProcessor = new UnlimitTransferDataProcessor(storageReaderService, arrowTableDataBuilder,
                                rootAllocator.newChildAllocator("read data source", 4L << 20, Integer.MAX_VALUE), rootAllocator.newChildAllocator("arrow table", 4L << 20, Integer.MAX_VALUE));
                            unlimitProcessor.open(sid);
                        }
                    }
                }catch (Exception ex){
                    // The stack is logged and printed, then close() releases any processor and
                    // allocator made so far before the exception is rethrown unchanged.
                    LOG.error("JNI STORAGE API TRACE {}", Arrays.stream(ex.getStackTrace()).map(StackTraceElement::toString).collect(
                            Collectors.toList()));
                    ex.printStackTrace(System.err);
                    close(); // 清理其他持有的对象
                    throw ex;
                }
            } else {
                try (ThreadContextClassLoader threadContextLoader = new ThreadContextClassLoader(classLoader)){
                    if (transferMode.equals("offHeapTable")) {
                        limitProcessor = new LimitTransferDataProcessor(tableTunnelReaderService, offHeapTableDataBuilder,
                            rootAllocator.newChildAllocator("read data source", 4L << 20, Integer.MAX_VALUE), rootAllocator.newChildAllocator("arrow table", 4L << 20, Integer.MAX_VALUE));
                        limitProcessor.open(sid);
                    }else if (transferMode.equals("arrowTable")){
                        unlimitProcessor = new UnlimitTransferDataProcessor(tableTunnelReaderService, arrowTableDataBuilder,
                            rootAllocator.newChildAllocator("read data source", 4L << 20, Integer.MAX_VALUE), rootAllocator.newChildAllocator("arrow table", 4L << 20, Integer.MAX_VALUE));
                        unlimitProcessor.open(sid);
                    } else {
                        // The invalid mode is appended directly after the message text.
                        throw new RuntimeException("invalid transfer Mode option" + transferMode);
                    }
                }catch (Exception ex){
                    // Tunnel failures are logged and cleaned up the same way as storage failures,
                    // but not printed to standard error.
                    LOG.error("JNI TUNNEL TRACE {}", Arrays.stream(ex.getStackTrace()).map(StackTraceElement::toString).collect(
                            Collectors.toList()));
                    close(); // 清理其他持有的对象
                    throw ex;
                }
            }
        }
    }

    /**
     * Not supported: off-heap reads must pass a capacity through the two-argument overload.
     */
    @Override
    public  long getNextOffHeapTable(long metaAddressPtr) throws IOException{
        throw new NotImplementedException("offHeapTable is necessary");
    }

    @Override
    public  long getNextOffHeapTable(int capacity, long metaAddressPtr) throws IOException{
        // The builder must get its meta address and capacity before getNext fills it. This works
        // only after open() in offHeapTable mode; in any other mode limitProcessor is null.
        offHeapTableDataBuilder.setMetaAddressPtr(metaAddressPtr);
        offHeapTableDataBuilder.reserveCapacity(capacity);
        // The same capacity goes to the processor, so it reads no more rows than the builder
        // reserved.
        int numRows = 0;
        limitProcessor.setCapacity(capacity);
        try{
            numRows = limitProcessor.getNext();
        }catch (IOException e){
            e.printStackTrace(System.err);
            // On failure everything is released before rethrowing. limitProcessor is then null, so
            // calling again after a failure does not resume the read.
            close();
            throw e;
        }catch (Exception e){
            e.printStackTrace(System.err);
            close();// throw前记得关闭后端
            throw new IOException(e);
        }
        // Returns what the processor's finishBuild yields for the rows that getNext just read.
        return limitProcessor.finishBuild(numRows);
    }

    /**
     * Arrow mode reads without a capacity: initBatch binds the caller's two addresses before the
     * processor fills the batch. It works only after open() in arrowTable mode.
     */
    @Override
    public  long getNextArrowTable(long schemaAddress, long arrayAddress) throws IOException{
        arrowTableDataBuilder.initBatch(schemaAddress, arrayAddress);
        int numRows = 0;
        try{
            numRows = unlimitProcessor.getNext();
        }catch (IOException e){
            // The stack is printed before cleanup, because the rethrown exception keeps only the
            // message. Non-IO failures come back as a RuntimeException rather than an IOException.
            e.printStackTrace(System.err);
            close();
            throw new IOException(e.getMessage());
        }catch (Exception e){
            e.printStackTrace(System.err);
            close();// throw前记得关闭后端
            throw new RuntimeException(e.getMessage());
        }
        return unlimitProcessor.finishBuild(numRows);
    }

    /**
     * Not supported: Arrow batches are read through the overload without a capacity.
     */
    @Override
    public long getNextArrowTable(int capacity, long schemaAddress, long arrayAddress) throws IOException {
        throw new NotImplementedException("arrow table is not good at this way");
    }

    /**
     * Releases the table held by whichever builder exists. close() does not do this, so the two
     * are called separately.
     */
    public void releaseOffHeapTable() {
        if (offHeapTableDataBuilder != null) {
            offHeapTableDataBuilder.releaseTable();
        }
        if (arrowTableDataBuilder!= null) {
            arrowTableDataBuilder.releaseTable();
        }
    }
    /**
     * Can be called again safely: each member is nulled after closing, so a second call, such as
     * after a failed read, closes nothing twice. The processors are closed before the root
     * allocator because their child allocators come from it, and Arrow refuses to close a root
     * whose children are still open.
     */
    @Override
    public void close() throws IOException {
        if (limitProcessor != null) {
            limitProcessor.close();
            limitProcessor = null;
        }
        if (unlimitProcessor != null) {
            unlimitProcessor.close();
            unlimitProcessor = null;
        }
        if (rootAllocator != null) {
            rootAllocator.close();
            rootAllocator = null;
        }
        ThreadContext.remove("trace_id");
    }

    /**
     * One entry per partition in the form spec#-1, or the non-partition flag followed by #-1 for a
     * plain table. The size part is -1 in every entry.
     */
    public List<String> getPartitionPhysicalSizeSpecs() throws IOException {
        List<String> partitionSpecs = Lists.newArrayList();
        LOG.debug("DEBUG JNI READER:  getPartitionPhysicalSizeSpec start {}", System.currentTimeMillis());
        if (!tableSchemaService.isPartitionTable()) {
            StringBuilder sb = new StringBuilder();
            sb.append(OdpsParameterName.NON_PARTITION_FLAG).append("#").append(-1);
            partitionSpecs.add(sb.toString());
        } else {
            StringBuilder tempSb = new StringBuilder();
            List<PartitionSpec> partitions = tableSchemaService.getPartitionSpecs();
            for (PartitionSpec partition : partitions) {
                tempSb.setLength(0);
                tempSb.append(partition.toString(true, false)).append("#");
                tempSb.append("-1");
                partitionSpecs.add(tempSb.toString());
            }
        }
        return partitionSpecs;
    }
    /**
     * Works only in the tunnel meta role. It lists the same entries as the size variant, and the
     * count part is -1 for every partition.
     */
    public List<String> getPartitionRowCountSpecs() throws IOException {

        if (null == tableTunnelMetaService) {
            throw new RuntimeException("DEBUG JNI READER: Could not get odps scan, please open correctly.");

        }
        List<String> partitionSpecs = Lists.newArrayList();
        LOG.debug("DEBUG JNI READER:  getPartitionSpecs start {}", System.currentTimeMillis());
        if (!tableSchemaService.isPartitionTable()) {
            StringBuilder sb = new StringBuilder();
            sb.append(OdpsParameterName.NON_PARTITION_FLAG).append("#").append("-1");
            LOG.debug("DEBUG JNI READER:  getPartitionSpecs getNonPartTableRecordCount end {}", System.currentTimeMillis());

            partitionSpecs.add(sb.toString());
        } else {
            StringBuilder tempSb = new StringBuilder();
            List<PartitionSpec> partitions = tableSchemaService.getPartitionSpecs();
            for (PartitionSpec partition : partitions) {
                tempSb.setLength(0);
                tempSb.append(partition.toString(true, false)).append("#");
                long recordNum = -1;
                LOG.debug("DEBUG JNI READER:  getPartitionRecordCount Service start {}", System.currentTimeMillis());

                LOG.debug("DEBUG JNI READER:  getPartitionRecordCount Service end {}", System.currentTimeMillis());

                tempSb.append(recordNum);
                partitionSpecs.add(tempSb.toString());
            }
            LOG.debug("DEBUG JNI READER:  getPartitionSpecs end {}", System.currentTimeMillis());

        }
        return partitionSpecs;
    }

    /**
     * Works only in the tunnel meta role. For a plain table the spec is ignored and the whole
     * table's count under the session is returned. For a partitioned table, a spec naming no
     * existing partition gives -1.
     */
    public long getPartitionRowCount(String partitionSpec, String sessionId) throws IOException {
        if (null == tableTunnelMetaService) {
            throw new RuntimeException("Could not get odps scan, please open correctly.");
        }
        if (!tableSchemaService.isPartitionTable()) {
            // 非分区表专有
            LOG.debug("DEBUG JNI READER:  getPartitionRowCount Service start {}", System.currentTimeMillis());
            long res = tableTunnelMetaService.getNonPartTableRecordCount(sessionId);
            LOG.debug("DEBUG JNI READER:  getPartitionRowCount Service end {}", System.currentTimeMillis());
            return res;
        }
        PartitionSpec pSpec = new PartitionSpec(partitionSpec);
        if (!tableSchemaService.hasPartition(pSpec)) {
            return -1;
        } else {
            return tableTunnelMetaService.getPartitionRecordCount(pSpec, sessionId);
        }
    }

    /**
     * Works only in the tunnel reader role, and returns the reader service's record count.
     */
    public long getTunnelReaderRowCount() throws IOException {
        if (tableTunnelReaderService == null) {
            throw new RuntimeException("Could not get odps scan, please open correctly.");
        }
        return tableTunnelReaderService.getRecordCount();
    }

    /**
     * A plain table, or a null, empty or non-partition-flag spec, gives the whole table's size. An
     * unknown partition gives -1.
     */
    public long getPartitionPhySize(String partitionSpec) throws IOException {
        if (!tableSchemaService.isPartitionTable() || partitionSpec == null || partitionSpec.isEmpty() || partitionSpec.equals(OdpsParameterName.NON_PARTITION_FLAG)) {
            // 非分区表或未指定分区时取整表大小
            return tableSchemaService.getSize();
        }
        PartitionSpec pSpec = new PartitionSpec(partitionSpec);
        if (!tableSchemaService.hasPartition(pSpec)) {
            return -1;
        } else {
            return tableSchemaService.getPartPhySize(pSpec);
        }
    }

    /**
     * One descriptor per data column, in schema order, built by getTypeDesc.
     */
    public List<String> getMirrorDataColumns() {
        List<String> mirrorColumns = Lists.newArrayList();
        List<Column> columns = tableSchemaService.getSchema().getColumns();
        for (Column column : columns) {
            TypeInfo typeInfo = column.getTypeInfo();
            mirrorColumns.add(getTypeDesc(column.getName(), typeInfo));
        }
        return mirrorColumns;
    }
    // 格式：列名#列类型[#类型参数]#类型大小#类型名
    private String getTypeDesc(String columnName, TypeInfo typeInfo) {
        StringBuilder tempSb = new StringBuilder();
        tempSb.append(columnName).append("#");
        if (typeInfo instanceof SimplePrimitiveTypeInfo) {
            tempSb.append(typeInfo.getOdpsType().name());
        } else if (typeInfo instanceof DecimalTypeInfo) {
            tempSb.append(typeInfo.getOdpsType().name());
            tempSb.append("#");
            tempSb.append(((DecimalTypeInfo) typeInfo).getPrecision());
            tempSb.append("#");
            tempSb.append(((DecimalTypeInfo) typeInfo).getScale());
        } else if (typeInfo instanceof CharTypeInfo) {
            tempSb.append(typeInfo.getOdpsType().name());
            tempSb.append("#");
            tempSb.append(((CharTypeInfo) typeInfo).getLength());
        } else if (typeInfo instanceof VarcharTypeInfo) {
            tempSb.append(typeInfo.getOdpsType().name());
            tempSb.append("#");
            tempSb.append(((VarcharTypeInfo) typeInfo).getLength());
        } else if (typeInfo instanceof ArrayTypeInfo) {
            tempSb.append(typeInfo.getOdpsType().name());
            tempSb.append("#");
            TypeInfo elementTypeInfo = ((ArrayTypeInfo) typeInfo).getElementTypeInfo();
            tempSb.append(getTypeDesc("element", elementTypeInfo));
        } else {
            // Any other type info, such as a map or struct, is rejected.
            throw new RuntimeException("not supported type " + typeInfo.toString());
        }
        tempSb.append("#");
        // The size comes from the off-heap type parsed from the ODPS type name.
        int typeSize = OffHeapTableColumnType.parseType(columnName, typeInfo.getTypeName()).getTypeSize();
        tempSb.append(typeSize);
        tempSb.append("#");
        tempSb.append(typeInfo.getTypeName());
        return tempSb.toString();
    }

    /**
     * Same descriptors as getMirrorDataColumns, but for the partition columns.
     */
    public List<String> getMirrorPartitionColumns() {
        List<String> mirrorColumns = Lists.newArrayList();
        List<Column> columns = tableSchemaService.getSchema().getPartitionColumns();
        for (Column column : columns) {
            TypeInfo typeInfo = column.getTypeInfo();
            mirrorColumns.add(getTypeDesc(column.getName(), typeInfo));
        }
        return mirrorColumns;
    }

    /**
     * This and the next three methods read the storage meta service, so they work only in the
     * storage meta role.
     */
    public long getTotalRowCount() {
        return storageMetaService.getTotalRowCount();
    }

    public long getFileTotalSize() {
        return storageMetaService.getTotalSize();
    }

    public long getSplitsCount() {
        return storageMetaService.getSplitsCount();
    }

    /**
     * The storage API takes its session from the storage meta service; any other mode takes it
     * from the tunnel meta service.
     */
    public String sessionId() {
        if (apiMode == ApiMode.STORAGE_API){
            return storageMetaService.sessionId();
        }else {
            return tableTunnelMetaService.getTunnelSessionId();
        }
    }

    public String serializedSession() throws IOException {
        return storageMetaService.serializedSession();
    }

    /**
     * The project timezone, as reported by the table object.
     */
    public String getProjectTimezone() {
        return odpsTable.getTimezone();
    }
}
