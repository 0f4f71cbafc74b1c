/*
 * Reads a table or one partition as Arrow batches through a tunnel download session. open binds or
 * creates the session, caps the row count at splitSize, and opens an Arrow record reader from
 * startOffset over that many rows; read returns batches, moving startOffset forward while
 * shrinking the remaining count. refreshReader reopens the reader from the current cursor, and
 * close folds the reader's bytes read into a total that it logs.
 */
package com.veldevel.external.odps.reader;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.ArrowRecordReader;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.veldevel.external.ExternalDataGetter;
import com.veldevel.external.odps.OdpsTableTunnel;

import java.io.IOException;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class OdpsTableTunnelReaderService implements ExternalDataGetter {
    private static final Logger LOG = LogManager.getLogger(OdpsTableTunnelReaderService.class);
    private String sid;
    OdpsTableTunnel tableTunnel;
    private final PartitionSpec partitionSpec;
    private CompressOption compressOption;
    private TableTunnel.DownloadSession downloadSession;
    boolean useEpochOffset;
    List<Column> pushDownColumns;
    /**
     * startOffset is the next row to read and curReaderCursorTotalCount is the number of rows
     * still expected in this reader's range; read keeps their sum fixed.
     */
    long startOffset;
    long splitSize;
    long curReaderCursorTotalCount;
    int retryCount;

    private BufferAllocator allocator;
    private ArrowRecordReader reader;
    private long byteRead = 0;
    boolean open = false;

    public OdpsTableTunnelReaderService(OdpsTableTunnel tableTunnel, PartitionSpec partitionSpec,
                                        CompressOption compressOption, boolean useEpochOffset,
                                        List<Column> pushDownColumns, long startOffset,
                                        long splitSize, int retryCount, String sessionId) {
        this.tableTunnel = tableTunnel;
        this.partitionSpec = partitionSpec;
        this.compressOption = compressOption;
        this.useEpochOffset = useEpochOffset;
        this.pushDownColumns = pushDownColumns;
        this.startOffset = startOffset;
        this.splitSize = splitSize;
        this.retryCount = retryCount;
        this.sid = sessionId;
    }

    @Override
    public void open(String sid, BufferAllocator allocator) throws IOException {
        if (allocator == null) {
            throw new RuntimeException("Invalid arguments of null allocator");
        }
        this.allocator = allocator;
        openDownLoadSession(sid);
        this.curReaderCursorTotalCount = getRecordCount();
        // A positive splitSize caps the count; for example, 1000 session records with splitSize
        // 300 give 300, while 0 or a negative value keeps 1000.
        curReaderCursorTotalCount =  splitSize > 0 ? Math.min(splitSize, curReaderCursorTotalCount) : curReaderCursorTotalCount;
        // With no rows, no reader is built and read returns null straight away.
        if (curReaderCursorTotalCount != 0) {
            constructReader();
        }
        open = true;
    }

    public String openDownLoadSession(String sid) throws IOException {
        try {
            // The session is created once and then reused; the id the tunnel returns replaces any
            // id given, and later calls with a different non-null id throw.
            if (downloadSession == null) {
                if (partitionSpec == null) {
                    downloadSession = this.tableTunnel.getDownloadSession(sid);
                } else {
                    downloadSession = this.tableTunnel.getDownloadSession(partitionSpec, sid);
                }
                this.sid = downloadSession.getId();
                LOG.info("DEBUG JNI READER:  tunnel api openDownLoadSession: " + this.sid);
            } else if (sid != null) {
                if (!downloadSession.getId().equals(sid)) {
                    throw new RuntimeException("Current Tunnel Already Have Session");
                }
            }
        } catch (TunnelException e) {
            e.printStackTrace(System.err);
            throw new IOException(e);
        }
        return this.sid;
    }

    public void constructReader() throws IOException {
        try {
            if (reader != null) {
                // Bytes read are saved before close so that byteRead totals every reader this
                // service opened.
                byteRead += reader.bytesRead();
                reader.close();
                reader = null;
            }
            // Each reader starts at the current startOffset and covers the remaining count, so a
            // rebuilt reader resumes where the last one stopped.
            reader = getSession().openArrowRecordReader(startOffset, curReaderCursorTotalCount, pushDownColumns, allocator, compressOption);
        } catch (TunnelException e) {
            e.printStackTrace(System.err);
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void refreshReader() throws IOException {
        // Passing the stored sid matches the open session, so this check does not throw.
        openDownLoadSession(sid);
        constructReader();
    }

    public long getRecordCount() {
        return getSession().getRecordCount();
    }

    private TableTunnel.DownloadSession getSession() {
        // getRecordCount and constructReader depend on open having created the session first.
        if (downloadSession == null) {
            throw new RuntimeException("don't use session before created");
        }
        return downloadSession;
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            byteRead += reader.bytesRead();
            reader.close();
            reader = null;
        }
        LOG.debug("DEBUG JNI READER:  tunnel api bytesRead: " + byteRead);
    }

    /**
     * Reads the next Arrow batch and advances the read cursor by its row count.
     *
     * @return the next batch, or null when there is nothing left to read.
     */
    @Override
    public VectorSchemaRoot read() throws IOException {
        VectorSchemaRoot root = null;
        if (reader != null) {
            root = reader.read();
        }
        // Ending while rows are still expected is only logged; the caller still gets null.
        if (root == null) {
            if (curReaderCursorTotalCount != 0) {
                System.err.println("DEBUG JNI READER: Reader but remain not end");
            }
            return null;
        }
        long size = root.getRowCount();
        // For example, startOffset 0 with 300 remaining and a 128-row batch gives 128 and 172.
        startOffset += size;
        curReaderCursorTotalCount -= size;
        return root;
    }
}
