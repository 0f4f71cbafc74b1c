/*
 * Opens table tunnel download sessions and reads record counts from them, returning session ids as
 * strings so that a session can be reopened later by id. The id of the last session whose count
 * was read is kept for getTunnelSessionId, which returns an empty string until a count call
 * succeeds.
 */
package com.veldevel.external.odps.reader;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.veldevel.external.odps.OdpsTableTunnel;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class OdpsTableTunnelMetaService {
    private static final Logger LOG = LogManager.getLogger(OdpsTableTunnelMetaService.class);
    OdpsTableTunnel tableTunnel;
    private String tunnelSessionId;
    public OdpsTableTunnelMetaService(OdpsTableTunnel tableTunnel) {
        this.tableTunnel = tableTunnel;
        this.tunnelSessionId = "";
    }

    /**
     * A null partitionSpec opens a session over the whole table; tunnel errors become IOException
     * carrying only the message.
     */
    public String createDownLoadSession(PartitionSpec partitionSpec) throws IOException {
        TableTunnel.DownloadSession downloadSession = null;
        try {
            if (partitionSpec == null) {
                downloadSession = this.tableTunnel.getDownloadSession(null);
            } else {
                downloadSession = this.tableTunnel.getDownloadSession(partitionSpec, null);
            }
            LOG.info("DEBUG JNI READER:  tunnel api openDownLoadSession: " + downloadSession.getId());
        } catch (TunnelException ex) {
            throw new IOException(ex.getMessage());
        }
        return downloadSession.getId();
    }

    public long getNonPartTableRecordCount(String sid) throws IOException {
        long nonPartitionRecordCount = -1;
        try {
            // Reopens the session named by sid instead of creating one, and remembers its id.
            TableTunnel.DownloadSession tableSession = this.tableTunnel.getDownloadSession(sid);
            nonPartitionRecordCount = tableSession.getRecordCount();
            this.tunnelSessionId = tableSession.getId();
        } catch (TunnelException e) {
            throw new IOException(e);
        }
        return nonPartitionRecordCount;
    }

    /**
     * Same as the non-partitioned count but for one partition; the -1 start value is never
     * returned, because any failure throws.
     */
    public long getPartitionRecordCount(PartitionSpec partitionSpec, String sid) throws IOException {
        long partitionRecordCount = -1;
        try {
            TableTunnel.DownloadSession tableSession = this.tableTunnel.getDownloadSession(partitionSpec, sid);
            partitionRecordCount = tableSession.getRecordCount();
            this.tunnelSessionId = tableSession.getId();
        } catch (TunnelException e) {
            throw new IOException(e);
        }
        return partitionRecordCount;
    }

    public String getTunnelSessionId() {
        return this.tunnelSessionId;
    }


}
