/*
 * Runs the connector's tunnel-API metadata and reads against the fake MaxCompute service. read()
 * sets api_mode and transfer_mode after the pairs in more, so those two always win. starting()
 * keeps lines in the order the job printed them, so these tests also check row order. Expected
 * rows are fields joined by '|', with null for missing values; dates appear as epoch days in arrow
 * mode and as ISO text in off-heap mode.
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

import org.junit.ClassRule;
import org.junit.Test;

public class TunnelJobTest {
    private static final String ORDER_FIELDS = "id,qty,price,amount,name,note,day,ts,paid";
    private static final String ORDER_TYPES = "BIGINT#INT#DOUBLE#DECIMAL(10,2)#VARCHAR(20)#STRING#DATE#DATETIME#BOOLEAN";
    /**
     * Expected lines for the whole orders table in ORDER_FIELDS order, paired positionally with
     * the '#'-separated ORDER_TYPES.
     */
    private static final List<String> ORDER_ROWS = Arrays.asList(
            "row 1|3|9.5|28.50|apple|first|2024-01-02|2024-01-02T10:30:00Z|true",
            "row 2|null|1.25|-7.05|pear|null|2024-02-29|2024-02-29T23:59:59Z|false",
            "row 3|7|null|null|null|third|null|null|null",
            "row 4|1|100.0|12345678.90|plum|fourth|1999-12-31|1999-12-31T00:00:01Z|true");
    @ClassRule
    public static final FakeService service = new FakeService();

    private Map<String, String> read(String table, String mode, String... more) {
        Map<String, String> params = service.params(table, more);
        params.put("api_mode", "tunnel_api");
        params.put("transfer_mode", mode);
        return params;
    }

    private static List<String> starting(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void metaCountsRowsPerPartition() throws Exception {
        List<String> plain = service.host("meta", service.params("orders", "api_mode", "tunnel_api"));
        // An unpartitioned table reports the __NaN__ placeholder for both its spec and its count
        // line, the count being all four rows.
        assertEquals(Arrays.asList("spec __NaN__#-1"), starting(plain, "spec"));
        assertEquals(Arrays.asList("count __NaN__ 4"), starting(plain, "count"));
        List<String> sales = service.host("meta", service.params("sales", "api_mode", "tunnel_api"));
        // Counts come in sorted spec order with quoted values; the spec whose values are
        // __absent__ reports -1 instead of a count.
        assertEquals(Arrays.asList("count pt='20240101',region='cn' 3", "count pt='20240101',region='us' 2",
                "count pt='20240102',region='cn' 2", "count pt='__absent__',region='__absent__' -1"),
                starting(sales, "count"));
        assertTrue(starting(sales, "session ").get(0).length() > "session ".length());
    }

    @Test
    public void readsArrowBatchesWithNullsDecimalsDatesAndStrings() throws Exception {
        List<String> lines = service.host("read", read("orders", "arrowTable", "required_fields", "id,amount,note,day,tags",
                "columns_types", "BIGINT#DECIMAL(10,2)#STRING#DATE#ARRAY<INT>", "compress_option", "zstd"));
        // Days since 1970-01-01: 2024-01-01 is day 19723, so 2024-01-02 is 19724, 2024-02-29 is
        // 19723 + 31 + 28 = 19782, and 1999-12-31 is 10956.
        assertEquals(Arrays.asList("row 1|28.50|first|19724|[1,2]", "row 2|-7.05|null|19782|[]",
                "row 3|null|third|null|null", "row 4|12345678.90|fourth|10956|[7,null,9]"), starting(lines, "row"));
        assertTrue(lines.contains("reader_row_count 4"));
    }

    @Test
    public void offHeapBatchesNeverExceedTheCapacity() throws Exception {
        List<String> lines = service.host("read", read("orders", "offHeapTable", "capacity", "3",
                "required_fields", ORDER_FIELDS, "columns_types", ORDER_TYPES));
        // Capacity 3 over four rows gives a full batch of 3, then a last batch of 1.
        assertEquals(Arrays.asList("batch 3", "batch 1"), starting(lines, "batch"));
        assertEquals(ORDER_ROWS, starting(lines, "row"));
    }

    @Test
    public void rowRangeOfAPartitionWithAPartitionColumnRequired() throws Exception {
        // This partition holds three rows (see metaCountsRowsPerPartition), so offset 1 with size
        // 2 reads its second and third rows.
        List<String> lines = service.host("read", read("sales", "offHeapTable", "partition_spec", "pt=20240101,region=cn",
                "start_offset", "1", "split_size", "2", "required_fields", "pt,id,amount,city",
                "columns_types", "STRING#BIGINT#DECIMAL(12,2)#STRING", "compress_option", "snappy"));
        assertEquals(Arrays.asList("row 11|2.20|null", "row 12|null|beijing"), starting(lines, "row"));
    }

    @Test
    public void unknownCompressOptionIsRefused() throws Exception {
        try {
            // The unknown codec is refused while the reader is being built, before anything is
            // read.
            FakeService.reader(read("orders", "arrowTable", "service", "read", "required_fields", "id",
                    "columns_types", "BIGINT", "compress_option", "brotli"));
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("Unsupport compress algorithm :brotli", e.getMessage());
        }
    }

    @Test
    public void givenSessionIdReadsThatSession() throws Exception {
        OdpsConnectorReader meta = FakeService.reader(service.params("orders", "service", "meta", "api_mode", "tunnel_api"));
        // Asking for a row count makes the meta reader open a tunnel session, whose id the later
        // read reuses.
        meta.getPartitionRowCount("__NaN__", null);
        String session = meta.sessionId();
        FakeTables.Part part = service.fake.data().projects.get("demo").tables.get("orders").part("");
        // A fifth row is added after that session exists: the old session must still give four
        // rows, while a fresh read sees five.
        part.rows.add(part.rows.get(0).clone());
        try {
            List<String> old = service.host("read", read("orders", "offHeapTable", "session_id", session,
                    "required_fields", ORDER_FIELDS, "columns_types", ORDER_TYPES));
            assertEquals(ORDER_ROWS, starting(old, "row"));
            List<String> fresh = service.host("read", read("orders", "offHeapTable",
                    "required_fields", ORDER_FIELDS, "columns_types", ORDER_TYPES));
            assertEquals(5, starting(fresh, "row").size());
        } finally {
            // Runs even when an assertion fails, so other tests of this class still see four rows.
            part.rows.remove(4);
        }
    }
}
