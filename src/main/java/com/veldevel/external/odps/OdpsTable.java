/*
 * Builds an ODPS client for one project and table from credentials, an endpoint taken from an
 * explicit URL or derived from the region, an optional tunnel endpoint, fixed timeouts and
 * retries, and an optional schema. The constructor also fetches the project's properties to read
 * its timezone, so construction makes a remote call and fails with IOException when that lookup
 * throws OdpsException. Other classes reach the client and table through getOdps and getTableObj.
 */
package com.veldevel.external.odps;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.rest.RestClient;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * ODPS table is used for reading ODPS data. It holds an ODPS client configured
 * for a project and gives access to the table object.
 */
public class OdpsTable {
    /**
     * The {} placeholder is replaced with the region name when no explicit URL is given.
     */
    private static final String odpsUrlTemplate = "http://service.{}.maxcompute.aliyun-inc.com/api";
    private static final String tunnelUrlTemplate = "http://dt.{}.maxcompute.aliyun-inc.com";
    private static final int DEFAULT_TIMEOUT = 10;
    private static final int DEFAULT_READ_TIMEOUT = 60;
    private static final int DEFAULT_RETRY_TIME = 2;
    protected final Odps odps;
    protected final String project;
    protected final String table;
    protected final String timezone;

    public OdpsTable(String accessId, String accessKey,
                     String project, String odpsUrl, String tunnelUrl,
                     String region, String schema,
                     String table, boolean withPublicAccess) throws IOException {
        odps = new Odps(new AliyunAccount(accessId, accessKey));
        odps.setDefaultProject(project);
        odpsSetUrl(odpsUrl, region, withPublicAccess, odps);

        tableTunnelSetUrl(tunnelUrl, region, withPublicAccess, odps);

        setOdpsClientConfig(odps);

        if (StringUtils.isNotEmpty(schema)) {
            odps.setCurrentSchema(schema);
        }

        this.project = project;
        this.table = table;
        try {
            Map<String, String> allProperties = odps.projects().get(project).getAllProperties();
            // Falls back to Asia/Shanghai when the project sets no odps.project.timezone property.
            timezone = allProperties.getOrDefault("odps.project.timezone", "Asia/Shanghai");
        } catch (OdpsException e) {
            e.printStackTrace(System.err);
            throw new IOException(e);
        }
    }

    public static void odpsSetUrl(String defaultOdpsUrl, String region, boolean withPublicAccess, Odps odps) {
        String odpsUrl;
        // At least one of URL and region is required; an explicit URL wins, and region and
        // withPublicAccess are then ignored.
        if (StringUtils.isEmpty(defaultOdpsUrl) && StringUtils.isEmpty(region)) {
            throw new RuntimeException("Region and odps url are both empty");
        }
        if (StringUtils.isNotEmpty(defaultOdpsUrl)) {
            odpsUrl = defaultOdpsUrl;
        } else {
            // For region r the placeholder becomes r; with public access every -inc in the result
            // is then removed, which drops that suffix from the host name.
            odpsUrl = odpsUrlTemplate.replace("{}", region);
            if (withPublicAccess) {
                odpsUrl = odpsUrl.replace("-inc","");
            }
        }
        odps.setEndpoint(odpsUrl);
    }

    public static void tableTunnelSetUrl(String defaultTunnelUrl, String region, boolean withPublicAccess, Odps odps) {
        // Without an explicit tunnel URL nothing is set here; region and withPublicAccess are not
        // used by this method.
        if (StringUtils.isNotEmpty(defaultTunnelUrl)) {
            odps.setTunnelEndpoint(defaultTunnelUrl);
        }
    }

    public static void setOdpsClientConfig(Odps odps) {
        RestClient client = odps.getRestClient();
        client.setConnectTimeout(DEFAULT_TIMEOUT);
        client.setReadTimeout(DEFAULT_READ_TIMEOUT);
        client.setRetryTimes(DEFAULT_RETRY_TIME);
    }

    public String getProject() {
        return project;
    }

    public String getTable() {
        return table;
    }

    public Odps getOdps() {
        return odps;
    }

    /**
     * The table is looked up again on every call rather than cached.
     */
    public Table getTableObj() {
        return odps.tables().get(project, table);
    }

    public String getTimezone() {
        return timezone;
    }
}
