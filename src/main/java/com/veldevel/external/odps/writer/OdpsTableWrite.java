/*
 * Opens an ODPS tunnel upload session for one table or one partition and holds it for later calls.
 * The constructor builds an Odps client from the access pair and project, sets its endpoints and
 * client options through the OdpsTable helpers, and then either creates a new session with the
 * overwrite flag or attaches to the session whose id is given. The constructor and refreshSession
 * both use getExistingSession, so both choose the partition or table lookup the same way.
 * refreshSession swaps the held session, and getSession then returns the new one.
 */
package com.veldevel.external.odps.writer;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.veldevel.external.odps.OdpsTable;
import com.veldevel.external.odps.utils.ApiMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One tunnel upload session of a table, or of one of its partitions: a new session when no
 * session id is given, else the existing session with that id.
 */
public class OdpsTableWrite {
    private static final Logger LOG = LogManager.getLogger(OdpsTableWrite.class);
    private final TableTunnel tunnel;
    private final String project;
    private final String table;
    private final PartitionSpec partitionSpec;
    /**
     * Not final, because refreshSession replaces it after a successful lookup.
     */
    private TableTunnel.UploadSession session;

    public OdpsTableWrite(String odpsUrl, String tunnelUrl, String region, String project, String table,
                          String accessId, String accessKey, PartitionSpec partitionSpec,
                          boolean publicAccess, ApiMode apiMode, String sessionId, boolean overwrite)
            throws TunnelException {
        Odps odps = new Odps(new AliyunAccount(accessId, accessKey));
        odps.setDefaultProject(project);
        OdpsTable.odpsSetUrl(odpsUrl, region, publicAccess, odps);
        // All endpoints and client options are set on odps before the TableTunnel is built from
        // it.
        OdpsTable.tableTunnelSetUrl(tunnelUrl, region, publicAccess, odps);
        OdpsTable.setOdpsClientConfig(odps);
        this.tunnel = new TableTunnel(odps);
        this.project = project;
        this.table = table;
        // This must be assigned before getExistingSession runs below, because that method reads
        // the field to choose its lookup.
        this.partitionSpec = partitionSpec;
        // overwrite only takes effect when a new session is created; an existing session is used
        // as it is.
        if (sessionId == null) {
            session = partitionSpec == null
                    ? tunnel.createUploadSession(project, table, overwrite)
                    : tunnel.createUploadSession(project, table, partitionSpec, overwrite);
        } else {
            session = getExistingSession(sessionId);
        }
        LOG.info("odps upload session {}", session.getId());
    }

    private TableTunnel.UploadSession getExistingSession(String sessionId) throws TunnelException {
        return partitionSpec == null
                ? tunnel.getUploadSession(project, table, sessionId)
                : tunnel.getUploadSession(project, table, partitionSpec, sessionId);
    }

    public TableTunnel.UploadSession getSession() {
        return session;
    }

    public String getSessionId() {
        return session.getId();
    }

    /**
     * Gets the session again by its id (the current session's when sessionId is null), trying up
     * to retries more times before the last error is thrown.
     */
    public void refreshSession(String sessionId, int retries) throws TunnelException {
        // The id is fixed before the loop, so a null sessionId fetches the session already held,
        // and every attempt asks for the same id.
        String id = sessionId == null ? session.getId() : sessionId;
        // With retries 2 there are at most three attempts: attempts 0 and 1 log and try again, and
        // attempt 2 rethrows. Retries of 0 or below give a single attempt. Attempts follow each
        // other with no wait, and on failure the old session stays in place.
        for (int attempt = 0; ; attempt++) {
            try {
                session = getExistingSession(id);
                return;
            } catch (TunnelException e) {
                if (attempt >= retries) {
                    throw e;
                }
                LOG.warn("refresh of upload session {} failed, retrying", id, e);
            }
        }
    }
}
