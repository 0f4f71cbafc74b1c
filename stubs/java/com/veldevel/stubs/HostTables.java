/*
 * Part of the native host's stand-in (HostStandIn): reads the rows the connector hands over, an
 * imported Arrow batch or an off-heap table laid out as OffHeapTable's class comment says, and
 * prints them one row a line, values joined by '|'.
 */
package com.veldevel.stubs;

import com.veldevel.external.offheaptable.OffHeapTableColumnType;
import com.veldevel.utils.Platform;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;

final class HostTables {
    private HostTables() {
    }

    static int print(VectorSchemaRoot root, PrintStream out) {
        for (int r = 0; r < root.getRowCount(); r++) {
            StringJoiner row = new StringJoiner("|", "row ", "");
            for (FieldVector vector : root.getFieldVectors()) {
                Object value = vector.getObject(r);
                row.add(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value));
            }
            out.println(row);
        }
        return root.getRowCount();
    }

    /** The host's view of an off-heap table: its fields and their types, in the table's order. */
    static class OffHeapLayout {
        private final List<OffHeapTableColumnType> types = new ArrayList<>();
        // columns declared TIMESTAMP or TIMESTAMP_NTZ, whose DATETIME slots hold nanoseconds
        private final List<Boolean> nanos = new ArrayList<>();

        OffHeapLayout(HostStandIn host, Map<String, String> params) throws Exception {
            String[] fields = params.get("required_fields").split(",");
            String[] typeNames = params.get("columns_types").split("#");
            boolean epoch = Boolean.parseBoolean(params.getOrDefault("use_epoch_offset", "false"));
            // through the tunnel the partition columns are not in the table; the host fills them
            List<String> skip = "tunnel_api".equals(params.get("api_mode"))
                    ? host.partitionColumns(params) : new ArrayList<>();
            for (int i = 0; i < fields.length; i++) {
                if (!skip.contains(fields[i])) {
                    types.add(OffHeapTableColumnType.parseType(fields[i], typeNames[i], epoch));
                    nanos.add(typeNames[i].trim().toUpperCase().startsWith("TIMESTAMP"));
                }
            }
        }

        int print(long meta, PrintStream out) {
            int rows = (int) Platform.getLong(null, meta);
            String[][] values = new String[rows][types.size()];
            long slot = meta + 8;
            for (int f = 0; f < types.size(); f++) {
                OffHeapTableColumnType type = types.get(f);
                boolean variable = type.getTypeSize() < 0;
                ByteBuffer nulls = copy(Platform.getLong(null, slot), rows);
                ByteBuffer offsets = variable ? copy(Platform.getLong(null, slot + 16), 4L * (rows + 1)) : null;
                long dataBytes = variable ? offsets.getInt(4 * rows) : (long) rows * type.getTypeSize();
                ByteBuffer data = copy(Platform.getLong(null, slot + 8), dataBytes);
                slot += variable ? 24 : 16;
                for (int r = 0; r < rows; r++) {
                    values[r][f] = nulls.get(r) == 1 ? "null" : value(type, nanos.get(f), data, offsets, r);
                }
            }
            for (String[] row : values) {
                out.println("row " + String.join("|", row));
            }
            return rows;
        }

        private static ByteBuffer copy(long address, long length) {
            byte[] bytes = new byte[(int) length];
            Platform.copyMemory(null, address, bytes, Platform.BYTE_ARRAY_OFFSET, length);
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }

        private static String value(OffHeapTableColumnType type, boolean nanos, ByteBuffer data, ByteBuffer offsets, int r) {
            int size = type.getTypeSize();
            switch (type.getType()) {
                case BOOLEAN:
                    return String.valueOf(data.get(r) != 0);
                case TINYINT:
                    return String.valueOf(data.get(r));
                case SMALLINT:
                    return String.valueOf(data.getShort(r * size));
                case INT:
                    return String.valueOf(data.getInt(r * size));
                case BIGINT:
                    return String.valueOf(data.getLong(r * size));
                case FLOAT:
                    return String.valueOf(data.getFloat(r * size));
                case DOUBLE:
                    return String.valueOf(data.getDouble(r * size));
                case DECIMAL32:
                    return BigDecimal.valueOf(data.getInt(r * size), type.getScale()).toString();
                case DECIMAL64:
                    return BigDecimal.valueOf(data.getLong(r * size), type.getScale()).toString();
                case DECIMAL128:
                case DECIMALV2:
                    byte[] bigEndian = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        bigEndian[15 - i] = data.get(r * size + i);
                    }
                    return new BigDecimal(new BigInteger(bigEndian), type.getScale()).toString();
                case DATE:
                case DATEV2:
                    return LocalDate.ofEpochDay(data.getInt(r * size)).toString();
                case DATETIME:
                case DATETIMEV2:
                    long time = data.getLong(r * size);
                    return (nanos ? Instant.ofEpochSecond(0, time) : Instant.ofEpochMilli(time)).toString();
                default:
                    int start = offsets.getInt(4 * r);
                    byte[] bytes = new byte[offsets.getInt(4 * (r + 1)) - start];
                    ((ByteBuffer) data.duplicate().position(start)).get(bytes);
                    return new String(bytes, StandardCharsets.UTF_8);
            }
        }
    }
}
