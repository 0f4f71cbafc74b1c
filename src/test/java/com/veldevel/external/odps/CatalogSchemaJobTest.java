/*
 * Checks the catalog listing and the reader's schema output against the fake service's seeded
 * project demo. The ClassRule starts one service for the whole class. Each test builds a parameter
 * map with service.params and creates the catalog or a reader through the factory, as the host
 * would. The column strings are '#'-joined fields that end with the column's original type text,
 * and ARRAY columns carry their element type inline.
 */
package com.veldevel.external.odps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldevel.external.odps.catalog.OdpsCatalogService;
import com.veldevel.external.odps.reader.OdpsConnectorReader;

import java.util.Arrays;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

public class CatalogSchemaJobTest {
    @ClassRule
    public static final FakeService service = new FakeService();

    @Test
    public void catalogListsTablesAndTheirTimes() throws Exception {
        OdpsCatalogService catalog = FakeService.create(FakeService.FACTORY.getCatalogServiceClass(), service.params(null));
        assertEquals(Arrays.asList("orders", "sales", "kv"), catalog.listTableNames());
        long created = 1704153600000L;
        // getTableInfo gives three times, all equal to the seeded creation time of sales.
        assertArrayEquals(new long[] {created, created, created}, catalog.getTableInfo("sales"));
    }

    @Test
    public void schemaDescribesColumnsPartitionsAndSizes() throws Exception {
        OdpsConnectorReader plain = FakeService.reader(service.params("orders", "service", "schema"));
        assertEquals("amount#DECIMAL#10#2#8#DECIMAL(10,2)", plain.getMirrorDataColumns().get(3));
        assertEquals("tags#ARRAY#element#INT#4#INT#-1#ARRAY<INT>", plain.getMirrorDataColumns().get(9));
        assertEquals("America/New_York", plain.getProjectTimezone());
        // An unpartitioned table reports the single key __NaN__ with size -1 in the spec list,
        // while getPartitionPhySize for that key returns the table's seeded size.
        assertEquals(Arrays.asList("__NaN__#-1"), plain.getPartitionPhysicalSizeSpecs());
        assertEquals(service.fake.data().projects.get("demo").tables.get("orders").size(),
                plain.getPartitionPhySize("__NaN__"));

        OdpsConnectorReader sales = FakeService.reader(service.params("sales", "service", "schema"));
        assertEquals(Arrays.asList("pt#STRING#-1#STRING", "region#STRING#-1#STRING"), sales.getMirrorPartitionColumns());
        assertEquals(Arrays.asList("pt='20240101',region='cn'#-1", "pt='20240101',region='us'#-1",
                "pt='20240102',region='cn'#-1"), sales.getPartitionPhysicalSizeSpecs());
        // "10" "1.10" "hangzhou" + "11" "2.20" + "12" "beijing"
        assertEquals(29, sales.getPartitionPhySize("pt='20240101',region='cn'"));
        // A partition that does not exist gives -1.
        assertEquals(-1, sales.getPartitionPhySize("pt='20991231',region='cn'"));
    }

    @Test
    public void missingAccessIdIsRefused() throws Exception {
        Map<String, String> params = service.params("orders", "service", "schema");
        params.remove("access_id");
        try {
            FakeService.reader(params);
            fail();
        } catch (NullPointerException e) {
            // The reader refuses a missing access_id at construction with a NullPointerException
            // that carries exactly this message.
            assertEquals("required property 'access_id'.", e.getMessage());
        }
    }

    @Test
    public void mapColumnIsRefusedByTheSchemaJob() throws Exception {
        OdpsConnectorReader kv = FakeService.reader(service.params("kv", "service", "schema"));
        try {
            // Construction of this reader succeeded, so the MAP column makes the schema call fail
            // rather than the reader's constructor.
            kv.getMirrorDataColumns();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MAP<STRING,BIGINT>"));
        }
    }
}
