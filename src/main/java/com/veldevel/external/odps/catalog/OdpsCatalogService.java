/*
 * Builds one ODPS client from a string parameter map in the constructor and answers catalog
 * questions through it. listTableNames reports the tables the client lists, and getTableInfo
 * reports one table's creation and modification times.
 */
package com.veldevel.external.odps.catalog;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.account.AliyunAccount;
import com.veldevel.external.odps.OdpsTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OdpsCatalogService {
  private static final Logger LOG = LogManager.getLogger(OdpsCatalogService.class);
  /**
   * Created once in the constructor and shared by both lookups, so the project set there decides
   * which tables they see.
   */
  private Odps odps;
  private String mProject;

  /**
   * Throws NullPointerException with the key's name when access_id, access_key or project is
   * missing. odps_url and tunnel_url may be null; they go unchanged to the OdpsTable helpers along
   * with region and public_access. public_access counts as true only for "true" in any letter
   * case.
   */
  public OdpsCatalogService(Map<String, String> params) throws IOException {
    String accessId = Objects.requireNonNull(
        params.get("access_id"), "required property 'access_id'.");
    String accessKey = Objects.requireNonNull(
        params.get("access_key"), "required property 'access_key'.");
    String odpsUrl = params.get("odps_url");
    String tunnelUrl = params.get("tunnel_url");
    String project = Objects.requireNonNull(
        params.get("project"), "required property 'project'.");
    String schemaName = params.getOrDefault("schema", "default");
    String quota = params.getOrDefault("quota", "");
    boolean enablePublicAccess =
        Boolean.parseBoolean(params.getOrDefault("public_access", "false"));
    String region = params.getOrDefault("region", "");

    odps = new Odps(new AliyunAccount(accessId, accessKey));
    odps.setDefaultProject(project);
    OdpsTable.odpsSetUrl(odpsUrl, region, enablePublicAccess, odps);
    OdpsTable.tableTunnelSetUrl(tunnelUrl, region, enablePublicAccess, odps);
    OdpsTable.setOdpsClientConfig(odps);
    mProject = project;
  }

  public List<String> listTableNames() throws IOException {
    // Names keep the order the listing returns them; a project with no tables gives an empty list.
    List<String> tableNames = new ArrayList<>();
    Iterable<Table> tables = odps.tables().iterable();
    tables.forEach(t -> {tableNames.add(t.getName()); });
    return tableNames;
  }

  /**
   * Returns epoch milliseconds in fixed slots, so callers must index by position: 0 is creation, 1
   * is the last metadata change and 2 is the last data change.
   */
  public long[] getTableInfo(String tableName) throws IOException {
    Table tbl = odps.tables().get(tableName);

    Date createTime = tbl.getCreatedTime();
    Date lastMetaModifiedTime = tbl.getLastMetaModifiedTime();
    Date lastDataModifiedTime = tbl.getLastDataModifiedTime();

    long createTimeMs = createTime.getTime();
    long metaModifyTimeMs = lastMetaModifiedTime.getTime();
    long dataModifyTimeMs = lastDataModifiedTime.getTime();

    long[] tableInfo = new long[3];
    tableInfo[0] = createTimeMs;
    tableInfo[1] = metaModifyTimeMs;
    tableInfo[2] = dataModifyTimeMs;

    return tableInfo;
  }
}
