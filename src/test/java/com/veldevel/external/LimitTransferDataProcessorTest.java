/*
 * Tests that LimitTransferDataProcessor cuts the getter's batches to its capacity. The getter
 * hands out IntVector batches of 60 and then 70 rows, numbered consecutively from 0, and then
 * null. The builder records each appended batch's row count and first value, then closes the
 * batch. With capacity 100, the first getNext takes the 60-row batch and the first 40 rows of the
 * 70-row batch, the second takes the remaining 30 rows, and the third returns 0.
 */
package com.veldevel.external;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.junit.Test;

public class LimitTransferDataProcessorTest {
    @Test
    public void slicesBatchesToTheCapacity() throws Exception {
        RootAllocator root = new RootAllocator();
        Iterator<Integer> sizes = Arrays.asList(60, 70).iterator();
        List<Integer> firstValues = new ArrayList<>();
        List<Integer> appended = new ArrayList<>();
        ExternalDataGetter getter = new ExternalDataGetter() {
            private BufferAllocator allocator;
            // next keeps counting across batches, so each row's value equals its position in the
            // whole stream.
            private int next;

            public void refreshReader() {}

            public void open(String schema, BufferAllocator alloc) {
                allocator = alloc;
            }

            public VectorSchemaRoot read() {
                if (!sizes.hasNext()) {
                    return null;
                }
                int rows = sizes.next();
                IntVector v = new IntVector("v", allocator);
                for (int i = 0; i < rows; i++) {
                    v.setSafe(i, next++);
                }
                VectorSchemaRoot batch = VectorSchemaRoot.of(v);
                batch.setRowCount(rows);
                return batch;
            }

            public void close() {}
        };
        TransferDataBuilder builder = new TransferDataBuilder() {
            public void open(BufferAllocator alloc) {}

            public void reserveCapacity(int expectedRecords) {}

            public void appendData(VectorSchemaRoot records) {
                appended.add(records.getRowCount());
                firstValues.add(((IntVector) records.getVector(0)).get(0));
                // The builder closes each batch it receives, so no batch buffers are still open
                // when the allocators close at the end.
                records.close();
            }

            public long finishBuild(long capacity) {
                return capacity;
            }

            public void releaseTable() {}

            public void close() {}
        };
        LimitTransferDataProcessor processor = new LimitTransferDataProcessor(getter, builder,
                root.newChildAllocator("g", 0, Long.MAX_VALUE), root.newChildAllocator("b", 0, Long.MAX_VALUE));
        processor.open("");
        processor.setCapacity(100);
        assertEquals(100, processor.getNext());
        assertEquals(30, processor.getNext());
        assertEquals(0, processor.getNext());
        assertEquals(Arrays.asList(60, 40, 30), appended);
        // The first values are 0, 60 and 100. The second batch starts at stream row 60, and its
        // 40-row slice ends at value 99, so the remaining 30 rows begin at 100.
        assertEquals(Arrays.asList(0, 60, 100), firstValues);
        processor.close();
        root.close();
    }
}
