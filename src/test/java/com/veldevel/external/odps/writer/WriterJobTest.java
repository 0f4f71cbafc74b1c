/*
 * Checks the tunnel writer against the fake MaxCompute service. Write jobs run through
 * service.host, and ids() reads the table back with a tunnel off-heap read of the id column alone,
 * stripping the "row " prefix. Two tests drive OdpsTunnelWriter directly: one passes an Arrow
 * batch through C data interface addresses, the other runs the decimal-precision visitor over a
 * nested field.
 */
package com.veldevel.external.odps.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldevel.external.odps.FakeService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.ArrowSchema;
import org.apache.arrow.c.Data;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.junit.ClassRule;
import org.junit.Test;

public class WriterJobTest {
    @ClassRule
    public static final FakeService service = new FakeService();

    private List<String> ids(String table, String... more) throws Exception {
        // The four settings are put after more, so they win over any same keys passed in.
        Map<String, String> params = service.params(table, more);
        params.put("api_mode", "tunnel_api");
        params.put("transfer_mode", "offHeapTable");
        params.put("required_fields", "id");
        params.put("columns_types", "BIGINT");
        return service.host("read", params).stream().filter(l -> l.startsWith("row "))
                .map(l -> l.substring(4)).collect(Collectors.toList());
    }

    @Test
    public void blocksOfTwoWritersComeBackThroughTheTunnel() throws Exception {
        // The table starts with ids 1 to 4, and appending the rows file in two blocks adds 5 to 7.
        // The overwrite run that follows replaces everything with the file's three rows.
        service.host("write", service.params("orders", "overwrite", "false", "compress_option", "zlib",
                "rows_file", "stubs/rows_orders.txt", "blocks", "2"));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), ids("orders"));
        service.host("write", service.params("orders", "overwrite", "true", "rows_file", "stubs/rows_orders.txt"));
        assertEquals(Arrays.asList("5", "6", "7"), ids("orders"));
    }

    @Test
    public void commitWithNoBlockKeepsThePartitionsRows() throws Exception {
        // An empty rows file writes nothing, and with overwrite false the partition must keep its
        // two rows, 30 and 31.
        File empty = File.createTempFile("rows", ".txt");
        empty.deleteOnExit();
        List<String> lines = service.host("write", service.params("sales", "overwrite", "false",
                "partition_spec", "pt=20240102,region=cn", "rows_file", empty.getPath()));
        assertTrue(lines.contains("written 0"));
        assertEquals(Arrays.asList("30", "31"), ids("sales", "partition_spec", "pt=20240102,region=cn"));
    }

    @Test
    public void batchOfOtherTypesIsRefused() throws Exception {
        OdpsTunnelWriter writer = FakeService.create(FakeService.FACTORY.getWriterClass(),
                service.params("sales", "overwrite", "false", "partition_spec", "pt=20240101,region=cn"));
        writer.open(0);
        try (RootAllocator allocator = new RootAllocator()) {
            // the host takes the table's schema first
            Data.importSchema(allocator, ArrowSchema.wrap(writer.getExportToObSchemaAddress()), null);
            // A one-row VarChar id column goes into the addresses the writer hands out; it does
            // not match the table's field, so writeNextBrs must throw.
            VarCharVector id = new VarCharVector("id", allocator);
            id.setSafe(0, "x".getBytes());
            VectorSchemaRoot root = VectorSchemaRoot.of(id);
            root.setRowCount(1);
            long schema = writer.getSchemaAddress();
            Data.exportVectorSchemaRoot(allocator, root, null, ArrowArray.wrap(writer.getArrayAddress()), ArrowSchema.wrap(schema));
            writer.writeNextBrs(0, 1);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("field not match"));
        }
        writer.close();
    }

    @Test
    public void decimalCheckLooksIntoNestedFields() {
        try {
            // Precision 39 nested two levels down must be refused and 38 accepted, so the visitor
            // must walk into struct children and list elements, not only the top-level type.
            check(39);
            fail();
        } catch (RuntimeException e) {
            assertEquals("decimal precision is too large", e.getMessage());
        }
        check(38);
    }

    private static void check(int precision) {
        // A 128-bit decimal is the element of list prices, inside an unnamed non-nullable struct.
        Field decimal = new Field("element", FieldType.nullable(new ArrowType.Decimal(precision, 2, 128)), null);
        Field list = new Field("prices", FieldType.nullable(new ArrowType.List()), Collections.singletonList(decimal));
        Field top = new Field("", FieldType.notNullable(new ArrowType.Struct()), Collections.singletonList(list));
        top.getType().accept(new OdpsTunnelWriter.ObDecimalCheckVisitor(top));
    }
}
