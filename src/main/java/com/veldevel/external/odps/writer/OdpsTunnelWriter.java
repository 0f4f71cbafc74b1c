/*
 * Writes Arrow record batches, handed over by a native layer, into an ODPS table through a tunnel
 * upload session. A constructor parses the parameter map and builds the table write through
 * refreshTableWrite. open then opens an Arrow record writer for one block, checks decimal
 * precision in the session's Arrow schema, exports that schema to native memory and records the
 * ODPS column type ordinals. The native side fills C structs whose addresses come from
 * getSchemaAddress and getArrayAddress, then calls writeNextBrs, which imports them and writes the
 * batch, refreshing the session once on an IO failure. commitSession commits either the last
 * opened block or every appended block, and close releases Arrow memory and the allocator.
 */
package com.veldevel.external.odps.writer;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.ArrowRecordWriter;
import com.aliyun.odps.data.RecordPack;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.veldevel.external.odps.utils.ApiMode;
import com.veldevel.external.offheaptable.OffHeapTableColumnType;
import com.veldevel.jni.connector.ConnectorWriter;
import com.veldevel.utils.loader.ThreadContextClassLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.ArrowSchema;
import org.apache.arrow.c.Data;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.complex.StructVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OdpsTunnelWriter extends ConnectorWriter {
    private static final Logger LOG = LogManager.getLogger(OdpsTunnelWriter.class);

    private static final String REGION = "region";

    private static final String PROJECT = "project";

    private static final String PARTITION_SPEC = "partition_spec";

    private static final String TABLE = "table_name";

    private static final String ACCESS_ID = "access_id";

    private static final String ACCESS_KEY = "access_key";

    private static final String ODPS_URL = "odps_url";

    private static final String TUNNEL_URL = "tunnel_url";

    private static final String IS_DEBUG = "debug_mode";

    private static final String COMPRESS_OPTION = "compress_option";

    private static final String PUBLIC_ACCESS = "public_access";

    private static final String SID = "session_id";

    private static final String PARALLEL = "parallel";

    private static final String OVERWRITE ="overwrite";

    private static final String USE_EPOCH_OFFSET = "use_epoch_offset";

    private final String region;

    private final String project;

    private final String table;

    private final String sid;

    /**
     * The full parameter map is kept so the table write can be rebuilt from the same settings,
     * including the credentials that newTableWrite reads from it.
     */
    private final Map<String, String> refreshParams;

    private final ClassLoader classLoader;

    private final boolean isDebugMode;

    private final boolean overwrite;

    private PartitionSpec partitionSpec;

    /**
     * Session holder built by newTableWrite; open, writeNextBrs, commitSession and getSessionId
     * all go through it, so a constructor must have built it before any of them run.
     */
    private OdpsTableWrite curTableWrite;

    /**
     * Capped at Integer.MAX_VALUE bytes; every imported vector and every exported or received C
     * struct in this class is allocated from it, and close sets it to null once closed.
     */
    private RootAllocator arrowAllocator;

    private ArrowRecordWriter arrowRecordWriter;

    private CompressOption compressOption;

    private ApiMode apiMode;

    private int parallel;

    private boolean useEpochOffset;

    // for writing
    private static final String OB_FIELDS_NAME = "fields_name";

    private static final String OB_COLUMNS_TYPE = "columns_type";

    private String[] obFields;
    private OffHeapTableColumnType[] obColTypes;

    private List<Column> obGenOdpsType;
    private Map<String, Integer> obFieldNameToIdx;

    /**
     * Arrow schema of the session, set by open; the first batch given to writeNextBrs is compared
     * against it field by field.
     */
    private Schema arrowSchemaFromOdps;
    private TableSchema schemaFromOdps = null;
    /**
     * ODPS type ordinals of the session columns in schema order; it stays null until open
     * succeeds, which getSchemaFromOdps relies on.
     */
    private List<Integer> typeIntFromOdps = null;

    // This class is passed to the native layer and used to receive imports
    private ArrowSchema arrowSchema;
    private ArrowArray arrowArray;

    // This class is exported to the odps writer of the native layer
    private ArrowSchema outToObArrowSchema;


    private int batchSize = 256;
    private int retryCount = 2;
    private VectorSchemaRoot batch;
    /**
     * Zero until the first batch passes the field check in writeNextBrs, then one, so that check
     * runs once per writer instance; open does not reset it.
     */
    private int writeTimes = 0;
    /**
     * Block id given to the latest open; it is reused to reopen the writer after a failed write
     * and by commitSession when no block ids were appended.
     */
    private int curBlockId = 0;

    /**
     * Set by appendBlockId; it picks which commit path commitSession takes.
     */
    private boolean appendFlag = false;

    private Set<Long> blocks;

    /**
     * project, table_name and overwrite are required here, and a missing one throws
     * NullPointerException; access_id and access_key are required later by newTableWrite. sid is
     * set to null, so the table write is built without a session id.
     */
    public OdpsTunnelWriter(Map<String, String> miniParams) throws IOException {
        this.classLoader = this.getClass().getClassLoader();

        this.project = Objects.requireNonNull(miniParams.get(PROJECT),
                "required property '" + PROJECT + "'.");
        this.table = Objects.requireNonNull(miniParams.get(TABLE),
                "required property '" + TABLE + "'.");

        this.region = miniParams.getOrDefault(REGION, "");

        this.isDebugMode = Boolean.parseBoolean(miniParams.getOrDefault(IS_DEBUG, "false"));
        // Boolean.parseBoolean yields true only for "true" in any case; any other present value
        // means false.
        this.overwrite = Boolean.parseBoolean(Objects.requireNonNull(miniParams.get(OVERWRITE))); // required, no default
        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
        this.parallel = Integer.parseInt(miniParams.getOrDefault(PARALLEL, "1")); // not needed
        this.sid = null; // not needed
        this.compressOption = getCompressOption(miniParams.get(COMPRESS_OPTION));
        this.useEpochOffset = Boolean.parseBoolean(miniParams.getOrDefault(USE_EPOCH_OFFSET, "false")); // not needed

        this.arrowAllocator = new RootAllocator(Integer.MAX_VALUE);

        this.refreshParams = miniParams;
        this.blocks = new HashSet<>();
        refreshTableWrite(this.refreshParams);
    }

    /**
     * Reads the same settings as the other constructor, except that sid comes from session_id and
     * may be null when that key is absent.
     */
    public OdpsTunnelWriter(int writer, Map<String, String> params) throws IOException {
        this.region = params.getOrDefault(REGION, "");
        this.project = Objects.requireNonNull(params.get(PROJECT),
                "required property '" + PROJECT + "'.");
        this.table = Objects.requireNonNull(params.get(TABLE),
                "required property '" + TABLE + "'.");
        this.overwrite = Boolean.parseBoolean(Objects.requireNonNull(params.get(OVERWRITE)));
        this.parallel = Integer.parseInt(params.getOrDefault(PARALLEL, "1"));
        this.isDebugMode = Boolean.parseBoolean(params.getOrDefault(IS_DEBUG, "false"));
        this.sid = params.get(SID);
        if (isDebugMode) {
            // keep the access key out of the output
            Map<String, String> printableParams = new HashMap<>(params);
            printableParams.remove(ACCESS_KEY);
            System.out.println("input params: " + printableParams);
        }
        this.classLoader = this.getClass().getClassLoader();
        this.refreshParams = params;
        this.compressOption = getCompressOption(params.get(COMPRESS_OPTION));
        this.useEpochOffset = Boolean.parseBoolean(params.getOrDefault(USE_EPOCH_OFFSET, "false"));

        this.arrowAllocator = new RootAllocator(Integer.MAX_VALUE);
        this.blocks = new HashSet<>();
        // This call must come after the fields above are set, because newTableWrite reads region,
        // project, table, sid and overwrite from them.
        refreshTableWrite(this.refreshParams);
    }

    /**
     * Re-creates the table write from the given config.
     */
    public void refreshTableWrite(Map<String, String> config) throws IOException {
        try {
            this.curTableWrite = newTableWrite(config);
        } catch (Exception ex) {
            throw new IOException(ex.toString(), ex.getCause());
        }
    }

    // Rejects 128-bit decimals whose precision exceeds 38, recursing into nested types.
    static class ObDecimalCheckVisitor extends ArrowType.ComplexTypeVisitor<Void> {
        private final Field field;
        public ObDecimalCheckVisitor(Field field) {
            this.field = field;
        }

        @Override
        public Void visit(ArrowType.PrimitiveType type) {
            if (type.getTypeID() == ArrowType.ArrowTypeID.Decimal) {
                ArrowType.Decimal decimal = (ArrowType.Decimal) type;
                // DecimalVector.MAX_PRECISION is 38, so a 128-bit decimal(39,0) fails while a
                // 128-bit decimal(38,10) passes; 256-bit decimals are not rejected here.
                if (decimal.getPrecision() > DecimalVector.MAX_PRECISION  && decimal.getBitWidth() == 128){
                    throw new RuntimeException("decimal precision is too large");
                }

            }
            return null;
        }

        /**
         * Every final container override below casts its type to ComplexType and lands here, so
         * all container kinds share one recursion over the field's children.
         */
        public Void visit(ArrowType.ComplexType type) {
            for (Field child: field.getChildren()) {
                // A new visitor is made per child because each level's own children are needed to
                // go deeper.
                child.getType().accept(new ObDecimalCheckVisitor(child));
            }
            return null;
        }

        @Override
        public final Void visit(ArrowType.Struct type) {
            return visit((ArrowType.ComplexType)type);
        }
        @Override
        public final Void visit(ArrowType.List type) {
            return visit((ArrowType.ComplexType)type);
        }
        @Override
        public final Void visit(ArrowType.LargeList type) {
            return visit((ArrowType.ComplexType)type);
        }
        @Override
        public final Void visit(ArrowType.ListView type) {
            return visit((ArrowType.ComplexType)type);
        }

        @Override
        public final Void visit(ArrowType.FixedSizeList type) {
            return visit((ArrowType.ComplexType)type);
        }
        @Override
        public final Void visit(ArrowType.Union type) {
            return visit((ArrowType.ComplexType)type);
        }
        @Override
        public final Void visit(ArrowType.Map type) {
            return visit((ArrowType.ComplexType)type);
        }
    }
    /** Decimal type verification for the schema obtained from ODPS.
     */
    private void travelSchemaFromOdpsCheckDecimal(Field field) {
        ObDecimalCheckVisitor visitor = new ObDecimalCheckVisitor(field);
        field.getType().accept(visitor);
    }

    /**
     * Must run before getExportToObSchemaAddress, getSchemaFromOdps and writeNextBrs, which read
     * what it sets. Any failure calls close, which also releases the allocator, and then rethrows
     * with the partition spec in the message when one is set.
     */
    @Override
    public void open(int blockId) throws IOException {
        // arrow operation
        curBlockId = blockId;
        // The thread context class loader is switched to this class's loader for the tunnel calls
        // and restored when the try block ends.
        try (ThreadContextClassLoader ignore = new ThreadContextClassLoader(this.classLoader)){
            // Open the record writer
            arrowRecordWriter = this.curTableWrite.getSession().openArrowRecordWriter(blockId, compressOption);

            // Obtain the arrowSchema from ODPS and pass it to the native layer.
            arrowSchemaFromOdps = this.curTableWrite.getSession().getArrowSchema();

            // Throw decimal error  from odps
            FieldType fieldType = new FieldType(false, new ArrowType.Struct(),
                    null, arrowSchemaFromOdps.getCustomMetadata());
            // The schema's fields are wrapped in an unnamed non-nullable struct so the visitor's
            // struct branch walks every top-level column in one pass.
            Field field = new Field("", fieldType, arrowSchemaFromOdps.getFields());
            travelSchemaFromOdpsCheckDecimal(field);

            outToObArrowSchema = ArrowSchema.allocateNew(arrowAllocator);
            // Exports into the struct allocated just before; the native side reaches it through
            // getExportToObSchemaAddress.
            Data.exportSchema(arrowAllocator, arrowSchemaFromOdps, null, outToObArrowSchema);

            typeIntFromOdps = new ArrayList<>();
            schemaFromOdps = this.curTableWrite.getSession().getSchema();
            for (Column col : schemaFromOdps.getColumns()) {
                // Each column is stored as its OdpsType enum ordinal, so the receiver has to read
                // the numbers by that enum's declaration order.
                typeIntFromOdps.add(col.getTypeInfo().getOdpsType().ordinal());
            }

        } catch (Exception e) {
            close();
            StringBuilder sb = new StringBuilder();
            sb.append("Failed to open the odps writer.");
            sb.append("\n");
            if (partitionSpec != null) {
                sb.append("partition spec: " + partitionSpec.toString(true, false));
            }
            String errorMsg = sb.toString();
            LOG.error(errorMsg, e);
            throw new IOException(errorMsg, e);
        }
    }

    @Override
    public long getExportToObSchemaAddress() {
        if (outToObArrowSchema == null){
            throw new RuntimeException("open block first");
        }
        return outToObArrowSchema.memoryAddress();
    }

    @Override
    public List<Integer> getSchemaFromOdps() {
        if (typeIntFromOdps == null){
            throw new RuntimeException("open record writer in java side");
        }
        return typeIntFromOdps;
    }

    @Override
    public long getSchemaAddress() {
        // Each call allocates a new empty struct for the native side to fill, and writeNextBrs
        // imports from the most recent pair, so both addresses must be fetched and filled before
        // each batch.
        arrowSchema = ArrowSchema.allocateNew(arrowAllocator);
        return arrowSchema.memoryAddress();
    }

    @Override
    public long getArrayAddress() {
        arrowArray = ArrowArray.allocateNew(arrowAllocator);
        return arrowArray.memoryAddress();
    }

    @Override
    public void writeNextBrs(long metaAddress, int batchSize) throws IOException{
        // arrow operation
        StructVector structVector = null;
        try {
            LOG.info("curBlock ID " + curBlockId);
            // The vector is built from the C structs the native side filled and allocated from
            // arrowAllocator; the finally below closes it once the write ends.
            structVector = (StructVector) Data.importVector(arrowAllocator, arrowArray,
                    arrowSchema, null);
            List<Field> fields = structVector.getField().getChildren();
            List<FieldVector> vectors = structVector.getChildrenFromFields();
            // The struct's children become the columns of a VectorSchemaRoot, the form the record
            // writer accepts.
            VectorSchemaRoot vectorSchemaRoot = new VectorSchemaRoot(fields, vectors);

            // 发现导入的字段类型和tunnelRecordWriter不一致
            // cannot cast org.apache.arrow.vector.types.pojo.ArrowType$Duration to org.apache.arrow.vector.types.pojo.ArrowType$Bool
            if (writeTimes == 0) {
                int sizeOfField = arrowSchemaFromOdps.getFields().size();
                for (int i = 0; i < sizeOfField; ++i) {
                    // The comparison is by position and by full field type, including nullability;
                    // if the batch has fewer fields than the session schema, get(i) throws, which
                    // also reaches the caller as an IOException.
                    if (!arrowSchemaFromOdps.getFields().get(i).getFieldType().equals(vectorSchemaRoot.getSchema().getFields().get(i).getFieldType())) {
                        throw new RuntimeException("field not match");
                    }
                }
                writeTimes = 1;
            }
            try {
                arrowRecordWriter.write(vectorSchemaRoot);
            } catch (IOException e) {
                // try again with new session
                try {
                    // After a failed write, the failed writer is closed (releasing its connection;
                    // its own error is dropped), the session is refreshed and a writer is reopened
                    // on the same block id. The batch is then written once more. A second failure
                    // is rethrown with only its message.
                    try {
                        arrowRecordWriter.close();
                    } catch (IOException ignored) {
                    }
                    this.curTableWrite.refreshSession(sid, retryCount);
                    arrowRecordWriter = this.curTableWrite.getSession().openArrowRecordWriter(curBlockId, compressOption);
                    arrowRecordWriter.write(vectorSchemaRoot);
                } catch (Exception ex) {
                    throw new IOException(ex.toString());
                }
            } finally {
                // Closes the imported vector whether the write, or the retry, succeeded or failed.
                structVector.close();
            }
        } catch (Exception e) {
            // a batch refused before the write still holds the writer's memory
            if (structVector != null) {
                structVector.close();
            }
            // Every failure, including the field mismatch RuntimeException, reaches the caller
            // wrapped in IOException.
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try (ThreadContextClassLoader ignored = new ThreadContextClassLoader(this.classLoader)) {
            if (arrowRecordWriter != null) {
                // The record writer is closed and cleared only when it has written bytes.
                if (arrowRecordWriter.bytesWritten() != 0) {
                    arrowRecordWriter.close();
                    arrowRecordWriter = null;
                }
            }
            if (arrowSchema != null) {
                arrowSchema.close();
            }
            if (arrowArray != null) {
                arrowArray.close();
            }
            if (batch != null) {
                batch.clear();
                batch.close();
            }
            if (outToObArrowSchema != null) {
                outToObArrowSchema.close();
            }
            if (arrowAllocator != null){
                arrowAllocator.close();
                arrowAllocator = null;
            }
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    /**
     * Because blocks is a HashSet, the same id appended twice is committed once.
     */
    public void appendBlockId(long blockId) {
        // There may be multiple threads write concurrently to a single writer.
        synchronized (this) {
            this.blocks.add(blockId);
            appendFlag = true;
        }
    }

    @Override
    public void commitSession(long numBlocks) throws IOException{
        try {
            // Without appended ids, an empty record pack is written to the last opened block
            // before committing just that block, so the commit names a block the session has
            // written. Otherwise every appended id is committed, and the last opened block only if
            // it was appended.
            if (!appendFlag) {
                RecordPack pack = this.curTableWrite.getSession().newRecordPack();
                this.curTableWrite.getSession().writeBlock(curBlockId, pack);
                this.curTableWrite.getSession().commit(new Long[]{(long) curBlockId});
            } else {
                LOG.info("appendBlockId: " + blocks);
                // The ids are committed in the set's iteration order, which need not match the
                // order they were appended.
                this.curTableWrite.getSession().commit(blocks.toArray(new Long[0]));
            }
        } catch (TunnelException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String getSessionId() {
        return this.curTableWrite.getSessionId();
    }

    private OdpsTableWrite newTableWrite(Map<String, String> params)
            throws TunnelException, IOException {
        String accessId = Objects.requireNonNull(params.get(ACCESS_ID),
                "required property '" + ACCESS_ID + "'.");
        String accessKey = Objects.requireNonNull(params.get(ACCESS_KEY),
                "required property '" + ACCESS_KEY + "'.");

        String partitionSpec = params.get(PARTITION_SPEC);
        // An absent or empty partition_spec leaves partitionSpec as it was, which is null unless
        // an earlier call set it.
        if (StringUtils.isNotEmpty(partitionSpec)) {
            this.partitionSpec = new PartitionSpec(partitionSpec);
        }
        boolean enablePublicAccess =
                Boolean.parseBoolean(params.getOrDefault(PUBLIC_ACCESS, "true"));

        // odps_url and tunnel_url are passed as read and are null when the keys are absent.
        return new OdpsTableWrite(params.get(ODPS_URL), params.get(TUNNEL_URL), this.region, this.project, this.table,
                accessId, accessKey, this.partitionSpec, enablePublicAccess, this.apiMode, this.sid, this.overwrite);
    }

    /**
     * A null name gives the default CompressOption; any other name is matched without regard to
     * case. Example: "ZSTD" becomes "zstd" and maps to ODPS_ZLIB, the same as "zlib"; an unknown
     * name such as "gzip" throws UnsupportedOperationException.
     */
    private CompressOption getCompressOption(final String compress) {
        if (Objects.isNull(compress)) {
            return new CompressOption();
        }

        String compressLower = StringUtils.lowerCase(compress);
        CompressOption.CompressAlgorithm compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_RAW;
        switch (compressLower) {
            case "none":
                compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_RAW;
                break;
            case "zstd":
            case "zlib":
                compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_ZLIB;
                break;
            case "lz4":
                compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_LZ4_FRAME;
                break;
            case "odps_lz4":
                compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_ARROW_LZ4_FRAME;
                break;
            case "snappy":
                compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_SNAPPY;
                break;
            default:
                throw new UnsupportedOperationException("Unsupport compress algorithm :" + compressLower);
        }

        // Level 1 and strategy 0 are used for every algorithm the switch can pick.
        return new CompressOption(compressAlgorithm, 1, 0);
    }
}
