/*
 * Reads a table as Arrow batches through a storage read session that arrives Base64-encoded and
 * Java-serialized, and is rebuilt in the constructor alongside the credentials, quota and endpoint
 * taken from the table's Odps handle. open stores the allocator and calls constructReader, which
 * folds the old reader's byte and record metrics into running totals, closes it and builds a
 * reader for the current split. read pulls batches; in SIZE mode it walks the split indexes from
 * start to end, and in ROW_OFFSET mode it advances a row window. refreshReader rebuilds the reader
 * at the current position, and close releases the reader and last batch and logs the totals.
 */
package com.veldevel.external.odps.reader;

import com.aliyun.odps.Odps;
import com.aliyun.odps.table.configuration.CompressionCodec;
import com.aliyun.odps.table.configuration.ReaderOptions;
import com.aliyun.odps.table.configuration.SplitOptions;
import com.aliyun.odps.table.enviroment.Credentials;
import com.aliyun.odps.table.enviroment.EnvironmentSettings;
import com.aliyun.odps.table.metrics.Metric;
import com.aliyun.odps.table.metrics.Metrics;
import com.aliyun.odps.table.metrics.count.BytesCount;
import com.aliyun.odps.table.metrics.count.RecordCount;
import com.aliyun.odps.table.read.SplitReader;
import com.aliyun.odps.table.read.TableBatchReadSession;
import com.aliyun.odps.table.read.TableReadSessionBuilder;
import com.aliyun.odps.table.read.split.InputSplit;
import com.aliyun.odps.table.read.split.impl.IndexedInputSplit;
import com.aliyun.odps.table.read.split.impl.RowRangeInputSplit;
import com.veldevel.external.ExternalDataGetter;
import com.veldevel.external.odps.OdpsTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.Optional;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.commons.lang.NotImplementedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OdpsStorageReaderService implements ExternalDataGetter {
    private static final Logger LOG = LogManager.getLogger(OdpsStorageReaderService.class);
    private OdpsTable table;
    private EnvironmentSettings settings;
    private TableReadSessionBuilder readSessionBuilder;
    private TableBatchReadSession readSession;
    private InputSplit split;
    private String sessionId;
    private ReaderOptions readerOptions;
    private SplitReader<VectorSchemaRoot> reader;
    private int batchCapa;
    private CompressionCodec compressionCodec;
    /**
     * In ROW_OFFSET mode this is the first row not yet read; read adds each batch's row count to
     * it, so a rebuilt reader resumes after the rows already returned.
     */
    private long start;
    /**
     * In ROW_OFFSET mode this is how many rows remain to be read from start; zero means the range
     * is done, and constructReader then leaves reader null.
     */
    private long offset;
    private int retryCount;
    /**
     * In SIZE mode, startSplitIdx and endSplitIdx bound a half-open range of split indexes and
     * curSplitIdx is the one being read; for example, 2 and 5 read splits 2, 3 and 4.
     */
    private int startSplitIdx;
    private int endSplitIdx;
    private int curSplitIdx;
    private SplitOptions.SplitMode splitMode;
    private BufferAllocator allocator;
    private boolean open;
    private SplitOptions splitOption;
    /**
     * Last batch handed out by the reader, kept so that the catch in read and close can release
     * it.
     */
    VectorSchemaRoot readBatch = null;
    /**
     * Running totals over every reader this instance has closed, taken from its bytesCount and
     * recordCount metrics just before each close.
     */
    private long physicalBytes = 0;
    private long recordCount = 0;
    public OdpsStorageReaderService(OdpsTable table, String quota, CompressionCodec compressionCodec,
                                    SplitOptions.SplitMode splitMode, String serializedSession,
                                    int startSplitIdx, int endSplitIdx, long start, long offset,
                                    int maxBatchCapacity, int retryCount) {
        this.table = table;

        Odps odps = this.table.getOdps();
        Credentials credentials = Credentials.newBuilder()
                .withAccount(odps.getAccount())
                .withAppAccount(odps.getAppAccount())
                .build();

        settings = EnvironmentSettings.newBuilder()
                .withCredentials(credentials)
                .withQuotaName(quota)
                .withServiceEndpoint(odps.getEndpoint())
                .build();

        // Any failure, including bad Base64 or a class that cannot be loaded, surfaces as
        // IllegalArgumentException with the cause attached.
        try {
            this.readSession = (TableBatchReadSession) deserialize(serializedSession);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize table batch read session.", e);
        }

        this.batchCapa = maxBatchCapacity;
        // The session id is needed to name the splits built in constructReader.
        sessionId = readSession.getId();
        this.splitMode = splitMode;
        this.start = start;
        this.offset = offset;
        this.retryCount = retryCount;
        this.compressionCodec = compressionCodec;
        this.startSplitIdx = startSplitIdx;
        this.endSplitIdx = endSplitIdx;
        this.curSplitIdx = startSplitIdx;
        LOG.debug("JNI READER this session id {}", sessionId);
    }

    @Override
    public void open(String sid, BufferAllocator allocator) throws IOException {
        if (allocator == null) {
            throw new RuntimeException("Invalid arguments of null allocator");
        }
        this.allocator = allocator;
        LOG.debug("JNI READER: this hash {} open start {}", hashCode(), System.currentTimeMillis());
        LOG.debug("JNI READER: this hash {} build session end {}", hashCode(), System.currentTimeMillis());
        constructReader();
        LOG.debug("JNI READER: this hash {} construct reader end {}", hashCode(), System.currentTimeMillis());
        open = true;
    }

    @Override
    public void refreshReader() throws IOException {
        // Rebuilds the reader at the current position: the split at curSplitIdx in SIZE mode, or
        // the remaining rows from start in ROW_OFFSET mode.
        constructReader();
    }

    public void constructReader() throws IOException {
        // Metrics are read before close so that the closed reader's bytes and records still count
        // toward the totals logged in close.
        if (reader != null) {
            Metrics metrics = reader.currentMetricsValues();
            Optional<Metric> bytesCountOption = metrics.get("bytesCount");
            bytesCountOption.ifPresent(
                    metric -> this.physicalBytes += ((BytesCount) metric).getValue());
            Optional<Metric> rowCountOption = metrics.get("recordCount");
            rowCountOption.ifPresent(
                    metric -> this.recordCount += ((RecordCount) metric).getCount());
            reader.close();
        }
        if (this.splitMode == SplitOptions.SplitMode.SIZE) {
            // Past the last split there is nothing to read; reader is left null, and read treats
            // that as exhausted.
            if (curSplitIdx >= endSplitIdx) {
                reader = null;
                return;
            }
            split = new IndexedInputSplit(sessionId, curSplitIdx);
        } else if (this.splitMode == SplitOptions.SplitMode.ROW_OFFSET){
            // offset is the remaining row count, so zero means every row has been read.
            if (offset == 0) {
                reader = null;
                return;
            }
            // split again over the rows not read yet
            split = new RowRangeInputSplit(sessionId, start, offset);
        } else {
            // Any other split mode is rejected; because the constructor does not check the mode,
            // this surfaces on the first open.
            throw new NotImplementedException("Odps Has not implement these options");
        }
        // Batches are capped at batchCapa rows and batch reuse is enabled; read hands callers
        // slice(0) of each batch rather than the object the reader returned.
        readerOptions =
                ReaderOptions.newBuilder()
                        .withBufferAllocator(this.allocator)
                        .withCompressionCodec(this.compressionCodec)
                        .withMaxBatchRowCount(this.batchCapa)
                        .withSettings(this.settings)
                        .withReuseBatch(true)
                        .build();
        reader = readSession.createArrowReader(split, readerOptions);
    }

    @Override
    public VectorSchemaRoot read() throws IOException {
        VectorSchemaRoot batch = null;
        try {
            if (this.splitMode == SplitOptions.SplitMode.SIZE) {
                // A batch with zero rows is closed, and this call then returns null even if the
                // split has more; a null batch from get also yields null.
                if (reader != null && reader.hasNext()) {
                    readBatch = reader.get();
                    if (readBatch != null) {
                       if (readBatch.getRowCount() == 0) {
                            readBatch.close();
                        } else {
                            batch = readBatch.slice(0);
                        }
                    }
                } else {
                    // current split is exhausted, move on to the next one
                    curSplitIdx += 1;
                    // For example, with endSplitIdx 5, when curSplitIdx becomes 5 nothing is
                    // rebuilt and null signals the end; otherwise the next split's reader is built
                    // and read recurses, which also steps past splits that yield no batches.
                    if (curSplitIdx < endSplitIdx) {
                        constructReader();
                        batch = read();
                    }
                }
            } else {
                // ROW_OFFSET mode reads a single row range and never moves to another; it returns
                // null once the reader is null or exhausted.
                if (reader != null && reader.hasNext()) {
                    readBatch = reader.get();
                    if (readBatch != null) {
                        // The window advances before any empty check; for example, start 100 and
                        // offset 50 with a 20-row batch become 120 and 30, so refreshReader
                        // resumes at row 120 for 30 rows.
                        start += readBatch.getRowCount();
                        offset -= readBatch.getRowCount();
                    }

                    if (readBatch != null) {
                        if (readBatch.getRowCount() == 0) {
                            readBatch.close();
                        } else {
                            batch = readBatch.slice(0);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On a read failure, the batch and reader are released with the reader's metrics kept,
            // so a later refreshReader builds a fresh reader; the rethrown IOException carries
            // only the message.
            e.printStackTrace(System.err);
            if (readBatch != null) {
                readBatch.close();
                readBatch = null;
            }
            if (reader != null) {
                Metrics metrics = reader.currentMetricsValues();
                Optional<Metric> bytesCountOption = metrics.get("bytesCount");
                bytesCountOption.ifPresent(
                        metric -> this.physicalBytes += ((BytesCount) metric).getValue());
                Optional<Metric> rowCountOption = metrics.get("recordCount");
                rowCountOption.ifPresent(
                        metric -> this.recordCount += ((RecordCount) metric).getCount());
                reader.close();
                reader = null;
            }
            throw new IOException(e.getMessage());
        }
        return batch;
    }

    @Override
    public void close() throws IOException {
        // reader may already be null here, after a failed read or after the last split.
        if (reader != null) {
            Metrics metrics = reader.currentMetricsValues();
            Optional<Metric> bytesCountOption = metrics.get("bytesCount");
            bytesCountOption.ifPresent(
                    metric -> this.physicalBytes += ((BytesCount) metric).getValue());
            Optional<Metric> rowCountOption = metrics.get("recordCount");
            rowCountOption.ifPresent(
                    metric -> this.recordCount += ((RecordCount) metric).getCount());
            reader.close();
            reader = null;
        }
        if (readBatch != null) {
            readBatch.close();
            readBatch = null;
        }
        // The totals cover every reader this instance opened and closed.
        LOG.debug("JNI READER: storage api table physicalBytes: {} recordCount: {}", physicalBytes, recordCount);
        open = false;
    }

    // Decodes a Base64 string and reads a Java-serialized object from it.
    private static Object deserialize(String serializedString) throws IOException, ClassNotFoundException {
        byte[] serializedBytes = Base64.getDecoder().decode(serializedString);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedBytes);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        return objectInputStream.readObject();
    }
}
