/*
 * Runs the connector's storage-API reads against the fake MaxCompute service, mostly over the demo
 * project's orders table. meta builds a single reader on the meta service to ask for split counts,
 * sizes, row counts and session ids. The other tests run whole jobs through service.host and
 * compare only the sorted "row " lines, so the order in which parallel readers report does not
 * matter. The service is a class rule shared by every test here, so a size set through givenSize
 * outlives its test unless seedSize clears it.
 */
package com.veldevel.external.odps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldevel.external.odps.reader.OdpsConnectorReader;
import com.veldevel.stubs.FakeTables;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

public class StorageJobTest {
    private static final long MIB = 1024L * 1024;
    @ClassRule
    public static final FakeService service = new FakeService();

    private static FakeTables.Table orders() {
        return service.fake.data().projects.get("demo").tables.get("orders");
    }

    @After
    public void seedSize() {
        // Null drops the size override that some tests set, so their split counts don't leak into
        // the tests that follow.
        orders().givenSize = null;
    }

    /**
     * Only id is required; the split mode decides whether the reader answers by split count or by
     * row count, as eachSplitModeRefusesTheOthersCount shows.
     */
    private OdpsConnectorReader meta(String splitOption, String parallel) throws Exception {
        return FakeService.reader(service.params("orders", "service", "meta", "api_mode", "storage_api",
                "split_option", splitOption, "parallel", parallel, "required_fields", "id"));
    }

    private static List<String> rows(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("row ")).sorted().collect(Collectors.toList());
    }

    @Test
    public void metaGivesSplitsSizeRowsAndSession() throws Exception {
        OdpsConnectorReader bySize = meta("byte", "1");
        // With no size override and parallelism 1, the byte split covers the whole table in one
        // split.
        assertEquals(1, bySize.getSplitsCount());
        assertEquals(orders().size(), bySize.getFileTotalSize());
        assertTrue(bySize.serializedSession().length() > 0);
        OdpsConnectorReader byRow = meta("row", "1");
        assertEquals(4, byRow.getTotalRowCount());
        // Each meta reader opens its own session, so two readers must never share an id.
        assertTrue(!byRow.sessionId().equals(bySize.sessionId()));
    }

    @Test
    public void readersOverDisjointRangesGiveEveryRowOnce() throws Exception {
        // At 100 MiB over four workers, byte splitting yields seven splits, more than the three
        // readers, so ranges must be shared out among them.
        orders().givenSize = 100 * MIB;
        List<String> seed = Arrays.asList("row 1|28.50|apple", "row 2|-7.05|pear", "row 3|null|null",
                "row 4|12345678.90|plum");
        for (String mode : new String[] {"arrowTable", "offHeapTable"}) {
            for (String split : new String[] {"byte", "row"}) {
                // Capacity 2 caps each batch below the table's four rows; row 3's null decimal and
                // null varchar must survive both transfer modes.
                List<String> lines = service.host("storage", service.params("orders", "split_option", split,
                        "parallel", "4", "readers", "3", "required_fields", "id,amount,name",
                        "columns_types", "BIGINT#DECIMAL(10,2)#VARCHAR(20)", "transfer_mode", mode, "capacity", "2",
                        "compress_option", "lz4"));
                assertEquals(mode + " " + split, seed, rows(lines));
            }
        }
    }

    @Test
    public void stringArraysWithNoStringReadOneRowABatch() throws Exception {
        // Capacity 1 puts each row in its own batch; the rows cover a two-element array, an empty
        // one, a null array and an array holding a null element.
        List<String> lines = service.host("storage", service.params("orders", "split_option", "row", "readers", "4",
                "capacity", "1", "required_fields", "id,flags", "columns_types", "BIGINT#ARRAY<STRING>",
                "transfer_mode", "arrowTable"));
        assertEquals(Arrays.asList("row 1|[\"a\",\"b\"]", "row 2|[]", "row 3|null", "row 4|[\"x\",null]"),
                rows(lines));
    }

    @Test
    public void blockSizeFollowsTheTableSizePerWorker() throws Exception {
        orders().givenSize = 100 * MIB;         // 25 MiB a worker: 16 MiB blocks
        // The split count is ceil(size / block): 100 MiB over 16 MiB blocks is 6.25, rounded up to
        // 7, as the fake's sizeSplits computes.
        assertEquals(7, meta("byte", "4").getSplitsCount());
        orders().givenSize = 800 * MIB;         // 200 MiB a worker: 64 MiB blocks
        // 800 MiB over 64 MiB blocks is 12.5, rounded up to 13.
        assertEquals(13, meta("byte", "4").getSplitsCount());
        orders().givenSize = 200 * 1024 * MIB;  // 800 test splits for 2 workers: 50 GiB blocks
        // 200 GiB over 50 GiB blocks gives exactly 4.
        assertEquals(4, meta("byte", "2").getSplitsCount());
    }

    @Test
    public void eachSplitModeRefusesTheOthersCount() throws Exception {
        // fail() raises an AssertionError, which the RuntimeException catch does not swallow, so a
        // count that returns normally fails the test.
        try {
            meta("byte", "1").getTotalRowCount();
            fail();
        } catch (RuntimeException e) {
            assertEquals("now use split by size", e.getMessage());
        }
        try {
            meta("row", "1").getSplitsCount();
            fail();
        } catch (RuntimeException e) {
            assertEquals("now use split by row count", e.getMessage());
        }
    }

    @Test
    public void namedPartitionsReadInTheRequestedFieldOrder() throws Exception {
        // The two specs are joined by '#'. The partition column pt sits between the data columns
        // city and id, and the expected rows keep that order, list no region=us rows and print a
        // null city as null.
        Map<String, String> params = service.params("sales", "split_option", "row", "readers", "1",
                "partition_spec", "pt=20240101,region=cn#pt=20240102,region=cn", "required_fields", "city,pt,id",
                "columns_types", "STRING#STRING#BIGINT", "transfer_mode", "offHeapTable");
        assertEquals(Arrays.asList("row beijing|20240101|12", "row hangzhou|20240101|10", "row null|20240101|11",
                "row shanghai|20240102|30", "row shenzhen|20240102|31"), rows(service.host("storage", params)));
    }
}
