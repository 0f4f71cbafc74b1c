/*
 * Wraps a TableTunnel for the project and table of an OdpsTable and opens download sessions,
 * either for the whole table or for one partition. A non-empty quota name is set on the tunnel
 * config; a null or empty one leaves the config as it is.
 */
package com.veldevel.external.odps;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import org.apache.commons.lang3.StringUtils;

/**
 * ODPS table tunnel is used for opening the ODPS table download session.
 */
public class OdpsTableTunnel {
    OdpsTable table;
    protected final TableTunnel tunnel;

    public OdpsTableTunnel(OdpsTable table, String quota) {
        this.table = table;
        this.tunnel = new TableTunnel(this.table.getOdps());

        if (StringUtils.isEmpty(quota)) {
            return;
        }
        this.tunnel.getConfig().setQuotaName(quota);
    }

    public TableTunnel.DownloadSession getDownloadSession(String sessionId) throws TunnelException {
        // A null or empty session id is passed to the tunnel as null; any other id is passed
        // through unchanged.
        if (sessionId != null && !sessionId.isEmpty()) {
            return tunnel.getDownloadSession(table.getProject(), table.getTable(), sessionId);
        }
        return tunnel.getDownloadSession(table.getProject(), table.getTable(), null);
    }

    public TableTunnel.DownloadSession getDownloadSession(PartitionSpec partitionSpec, String sessionId) throws TunnelException {
        // Same id handling as the whole-table overload, with the partition spec added.
        if (sessionId != null && !sessionId.isEmpty()) {
            return tunnel.getDownloadSession(table.getProject(), table.getTable(), partitionSpec, sessionId);
        }
        return tunnel.getDownloadSession(table.getProject(), table.getTable(), partitionSpec, null);
    }

}
