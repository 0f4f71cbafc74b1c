/*
 * Answers schema, partition, size and modification-time questions for one ODPS table, using the
 * Table object fetched once in the constructor. Partition size and modification time are split
 * across two calls that share state: getPartPhySize stores the partition and its spec text, and
 * getPartitionModifyTime only answers for that same spec.
 */
package com.veldevel.external.odps;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * ODPS table schema service, who return schemas for table.
 */
public class OdpsTableSchemaService {
    private OdpsTable table;
    private Table tableObj;
    private Partition p;
    private String partition;

    public OdpsTableSchemaService(OdpsTable table) {
        this.table = table;
        this.tableObj = table.getTableObj();
    }

    public TableSchema getSchema() {
        return tableObj.getSchema();
    }

    public boolean isPartitionTable() {
        return tableObj.isPartitioned();
    }

    public List<PartitionSpec> getPartitionSpecs() throws IOException {
        List<PartitionSpec> partitions = Lists.newArrayList();
        // A non-partitioned table gets an empty list without any lookup; OdpsException is rethrown
        // as IOException.
        if (isPartitionTable()){
            try {
                partitions = tableObj.getPartitionSpecs();
            } catch (OdpsException ex) {
                throw new IOException(ex);
            }
        }
        return partitions;
    }

    public long getSize() {
        return tableObj.getSize();
    }

    public long getTableModifyTime() {
        return tableObj.getLastDataModifiedTime().getTime();
    }

    public boolean hasPartition(PartitionSpec pSpec) {
        try {
            // Any OdpsException is reported as the partition being absent.
            return tableObj.hasPartition(pSpec);
        } catch (OdpsException ex) {
            return false;
        }
    }

    /**
     * Keeps the partition and its spec text so getPartitionModifyTime can reuse them; callers must
     * call this first.
     */
    public long getPartPhySize(PartitionSpec pSpec) {
        p = tableObj.getPartition(pSpec);
        partition = pSpec.toString();
        return p.getSize();
    }

    public long getPartitionModifyTime(PartitionSpec pSpec) {
        // Only valid for the partition last passed to getPartPhySize
        if (partition.equals(pSpec.toString())) {
            return p.getLastDataModifiedTime().getTime();
        }
        else {
            throw new RuntimeException("Not follow last partition get phy size");
        }
    }
}
