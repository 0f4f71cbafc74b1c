/*
 * Stand-in for MaxCompute's storage: the fake service's projects and tables, held in memory and
 * loaded from a seed file (stubs/seed.json), and the conversion of their rows to and from Arrow.
 * Part of the fake MaxCompute service (FakeMaxCompute); not the real service.
 */
package com.veldevel.stubs;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.type.ArrayTypeInfo;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.BaseVariableWidthVector;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DateMilliVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.SmallIntVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Schema;

/**
 * Keeps each project's tables in memory as rows of plain Java values, and every value passes
 * through canonical() first: seed JSON, text, Arrow batches and SDK records alike. That is why
 * set() can cast by vector class without checking. Rows live in Parts keyed by partKey(), so a
 * spec in any spelling finds the same Part. Times on tables and parts are epoch seconds taken at
 * load, or a seed createTime. toArrow() and fromArrow() match fields to columns by position, so
 * the Arrow schema must list the columns in the same order.
 */
public class FakeTables {
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A project: its properties and its tables by name, in seed order. */
    public static class Project {
        public final Map<String, String> properties = new LinkedHashMap<>();
        public final Map<String, Table> tables = new LinkedHashMap<>();
    }

    /** A table's rows: one Part for a plain table (key ""), one per partition ("k=v/k2=v2"). */
    public static class Part {
        public final List<Object[]> rows = new ArrayList<>();
        public long created;
        public long modified;

        /**
         * Counts the UTF-8 bytes of each non-null value's text form and gives null values zero
         * bytes, so the result is a rough estimate and not a storage size as the real service
         * reports one.
         */
        public long size() {
            long bytes = 0;
            for (Object[] row : rows) {
                for (Object value : row) {
                    bytes += value == null ? 0 : text(value).getBytes(StandardCharsets.UTF_8).length;
                }
            }
            return bytes;
        }
    }

    public static class Table {
        public final String name;
        public final TableSchema schema = new TableSchema();
        public final Map<String, Part> parts = new LinkedHashMap<>();
        public long created;
        public long metaModified;
        public long dataModified;
        public Long givenSize;

        Table(String name) {
            this.name = name;
        }

        public boolean isPartitioned() {
            return !schema.getPartitionColumns().isEmpty();
        }

        public long size() {
            if (givenSize != null) {
                return givenSize;
            }
            return parts.values().stream().mapToLong(Part::size).sum();
        }

        /** The part of a partition spec in any form the SDK sends, or of the plain table. */
        public Part part(String spec) {
            return parts.get(partKey(spec));
        }

        public Part addPart(String key, long time) {
            Part part = new Part();
            part.created = time;
            part.modified = time;
            parts.put(key, part);
            return part;
        }

        /** A partition column's value in a part, as its type holds it. */
        public Object partitionValue(String key, Column column) {
            return canonical(column.getTypeInfo(), new PartitionSpec(key).get(column.getName()));
        }
    }

    public final Map<String, Project> projects = new ConcurrentHashMap<>();

    public static String partKey(String spec) {
        return spec == null || spec.trim().isEmpty() ? "" : new PartitionSpec(spec).toString(false, true);
    }

    /** Loads the seed file. */
    public static FakeTables load(String seedFile) throws IOException {
        FakeTables tables = new FakeTables();
        String json = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
        JsonObject root = new JsonParser().parse(json).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, JsonElement> p : root.getAsJsonObject("projects").entrySet()) {
            Project project = new Project();
            JsonObject pj = p.getValue().getAsJsonObject();
            if (pj.has("properties")) {
                pj.getAsJsonObject("properties").entrySet()
                        .forEach(e -> project.properties.put(e.getKey(), e.getValue().getAsString()));
            }
            for (JsonElement t : pj.getAsJsonArray("tables")) {
                Table table = loadTable(t.getAsJsonObject(), now);
                project.tables.put(table.name, table);
            }
            tables.projects.put(p.getKey(), project);
        }
        return tables;
    }

    private static Table loadTable(JsonObject tj, long now) {
        Table table = new Table(tj.get("name").getAsString());
        table.created = tj.has("createTime") ? tj.get("createTime").getAsLong() : now;
        table.metaModified = table.created;
        table.dataModified = table.created;
        if (tj.has("size")) {
            table.givenSize = tj.get("size").getAsLong();
        }
        for (JsonElement c : tj.getAsJsonArray("columns")) {
            table.schema.addColumn(column(c.getAsString()));
        }
        if (tj.has("partitionKeys")) {
            for (JsonElement c : tj.getAsJsonArray("partitionKeys")) {
                table.schema.addPartitionColumn(column(c.getAsString()));
            }
        }
        if (table.isPartitioned()) {
            for (Map.Entry<String, JsonElement> e : tj.getAsJsonObject("partitions").entrySet()) {
                Part part = table.addPart(partKey(e.getKey()), table.created);
                addRows(table, part, e.getValue().getAsJsonArray());
            }
        } else {
            addRows(table, table.addPart("", table.created), tj.getAsJsonArray("rows"));
        }
        return table;
    }

    // "name TYPE"
    private static Column column(String text) {
        int space = text.indexOf(' ');
        return new Column(text.substring(0, space),
                TypeInfoParser.getTypeInfoFromTypeString(text.substring(space + 1).trim().toUpperCase()));
    }

    private static void addRows(Table table, Part part, JsonArray rows) {
        List<Column> columns = table.schema.getColumns();
        for (JsonElement r : rows) {
            JsonArray values = r.getAsJsonArray();
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = canonical(columns.get(i).getTypeInfo(), values.get(i));
            }
            part.rows.add(row);
        }
    }

    /** A value written as text: empty is null, an ARRAY is written as JSON. */
    static Object parse(TypeInfo type, String text) {
        if (text.isEmpty()) {
            return null;
        }
        return type instanceof ArrayTypeInfo ? canonical(type, new JsonParser().parse(text)) : canonical(type, text);
    }

    private static Object canonical(TypeInfo type, JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (type instanceof ArrayTypeInfo) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(canonical(((ArrayTypeInfo) type).getElementTypeInfo(), item));
            }
            return list;
        }
        return canonical(type, e.getAsString());
    }

    /**
     * A value as the fake holds it: Long for integers, Double, BigDecimal, Boolean, String,
     * byte[] for BINARY, LocalDate for DATE, Instant (UTC) for DATETIME and TIMESTAMP, List for
     * ARRAY.
     */
    static Object canonical(TypeInfo type, String text) {
        switch (type.getOdpsType()) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return Long.parseLong(text);
            case FLOAT:
            case DOUBLE:
                return Double.parseDouble(text);
            case DECIMAL:
                return new BigDecimal(text).setScale(((DecimalTypeInfo) type).getScale());
            case BOOLEAN:
                return Boolean.parseBoolean(text);
            case BINARY:
                return text.getBytes(StandardCharsets.UTF_8);
            case DATE:
                return LocalDate.parse(text);
            case DATETIME:
            case TIMESTAMP:
            case TIMESTAMP_NTZ:
                return LocalDateTime.parse(text, DATETIME).toInstant(ZoneOffset.UTC);
            case STRING:
            case VARCHAR:
            case CHAR:
            case JSON:
                return text;
            default:
                // MAP, STRUCT and any other type not listed here throw in this fake, although
                // MaxCompute tables can hold MAP and STRUCT columns.
                throw new IllegalArgumentException("Unsupported type in the fake service: " + type);
        }
    }

    static String text(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof Instant) {
            return DATETIME.format(LocalDateTime.ofInstant((Instant) value, ZoneOffset.UTC));
        }
        return String.valueOf(value);
    }

    /** A batch of rows in the given Arrow schema, whose fields follow columns. */
    static VectorSchemaRoot toArrow(Schema schema, List<Column> columns, List<Object[]> rows,
                                    BufferAllocator allocator) {
        VectorSchemaRoot root = VectorSchemaRoot.create(schema, allocator);
        root.allocateNew();
        for (int c = 0; c < columns.size(); c++) {
            FieldVector vector = root.getVector(c);
            for (int r = 0; r < rows.size(); r++) {
                set(vector, r, rows.get(r)[c], columns.get(c).getTypeInfo());
            }
        }
        root.setRowCount(rows.size());
        return root;
    }

    private static void set(FieldVector v, int i, Object value, TypeInfo type) {
        if (value == null) {
            if (v instanceof BaseFixedWidthVector) {
                ((BaseFixedWidthVector) v).setNull(i);
            } else if (v instanceof BaseVariableWidthVector) {
                ((BaseVariableWidthVector) v).setNull(i);
            } else if (v instanceof ListVector) {
                ((ListVector) v).setNull(i);
            }
        } else if (v instanceof BigIntVector) {
            ((BigIntVector) v).setSafe(i, (Long) value);
        } else if (v instanceof IntVector) {
            ((IntVector) v).setSafe(i, ((Long) value).intValue());
        } else if (v instanceof SmallIntVector) {
            ((SmallIntVector) v).setSafe(i, ((Long) value).shortValue());
        } else if (v instanceof TinyIntVector) {
            ((TinyIntVector) v).setSafe(i, ((Long) value).byteValue());
        } else if (v instanceof Float8Vector) {
            ((Float8Vector) v).setSafe(i, (Double) value);
        } else if (v instanceof Float4Vector) {
            ((Float4Vector) v).setSafe(i, ((Double) value).floatValue());
        } else if (v instanceof DecimalVector) {
            ((DecimalVector) v).setSafe(i, (BigDecimal) value);
        } else if (v instanceof BitVector) {
            ((BitVector) v).setSafe(i, (Boolean) value ? 1 : 0);
        } else if (v instanceof VarCharVector) {
            ((VarCharVector) v).setSafe(i, text(value).getBytes(StandardCharsets.UTF_8));
        } else if (v instanceof VarBinaryVector) {
            ((VarBinaryVector) v).setSafe(i, (byte[]) value);
        } else if (v instanceof DateDayVector) {
            ((DateDayVector) v).setSafe(i, (int) ((LocalDate) value).toEpochDay());
        } else if (v instanceof DateMilliVector) {
            ((DateMilliVector) v).setSafe(i, ((Instant) value).toEpochMilli());
        } else if (v instanceof TimeStampVector) {
            Instant instant = (Instant) value;
            // Widens to nanoseconds first so each unit below needs only one division, for example
            // 1.5 seconds becomes 1500000000 ns and then 1500 in MILLISECOND; precision below the
            // field's unit is truncated.
            long nanos = instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
            switch (((ArrowType.Timestamp) v.getField().getType()).getUnit()) {
                case SECOND:
                    ((TimeStampVector) v).setSafe(i, nanos / 1_000_000_000L);
                    break;
                case MILLISECOND:
                    ((TimeStampVector) v).setSafe(i, nanos / 1_000_000L);
                    break;
                case MICROSECOND:
                    ((TimeStampVector) v).setSafe(i, nanos / 1_000L);
                    break;
                default:
                    ((TimeStampVector) v).setSafe(i, nanos);
            }
        } else if (v instanceof ListVector) {
            ListVector list = (ListVector) v;
            List<?> items = (List<?>) value;
            int start = list.startNewValue(i);
            TypeInfo element = ((ArrayTypeInfo) type).getElementTypeInfo();
            for (int k = 0; k < items.size(); k++) {
                set(list.getDataVector(), start + k, items.get(k), element);
            }
            list.endValue(i, items.size());
        } else {
            throw new IllegalArgumentException("Unsupported arrow vector in the fake service: " + v.getField());
        }
    }

    /** The rows of an Arrow batch whose fields follow columns, as the fake holds them. */
    static List<Object[]> fromArrow(VectorSchemaRoot root, List<Column> columns) {
        List<Object[]> rows = new ArrayList<>();
        for (int r = 0; r < root.getRowCount(); r++) {
            Object[] row = new Object[columns.size()];
            for (int c = 0; c < row.length; c++) {
                row[c] = get(root.getVector(c), r, columns.get(c).getTypeInfo());
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object get(FieldVector v, int i, TypeInfo type) {
        if (v.isNull(i)) {
            return null;
        }
        if (v instanceof ListVector) {
            ListVector list = (ListVector) v;
            List<Object> items = new ArrayList<>();
            for (int k = list.getElementStartIndex(i); k < list.getElementEndIndex(i); k++) {
                items.add(get(list.getDataVector(), k, ((ArrayTypeInfo) type).getElementTypeInfo()));
            }
            return items;
        }
        if (v instanceof DateDayVector) {
            return LocalDate.ofEpochDay(((DateDayVector) v).get(i));
        }
        if (v instanceof DateMilliVector) {
            return Instant.ofEpochMilli(((DateMilliVector) v).get(i));
        }
        if (v instanceof TimeStampVector) {
            long value = ((TimeStampVector) v).get(i);
            switch (((ArrowType.Timestamp) v.getField().getType()).getUnit()) {
                case SECOND:
                    return Instant.ofEpochSecond(value);
                case MILLISECOND:
                    return Instant.ofEpochMilli(value);
                case MICROSECOND:
                    return Instant.ofEpochSecond(0, value * 1_000L);
                default:
                    return Instant.ofEpochSecond(0, value);
            }
        }
        Object value = v.getObject(i);
        if (value instanceof byte[] || value instanceof BigDecimal || value instanceof Boolean) {
            return value;
        }
        // Any other vector's value, such as a number or Arrow text, is turned into a string and
        // parsed again, so a 32-bit INT still comes back as the Long that canonical() uses for
        // every integer type.
        return canonical(type, value.toString());
    }

    /** A row of the SDK's records, as the fake holds it. */
    static Object[] fromRecord(com.aliyun.odps.data.Record record, List<Column> columns) {
        Object[] row = new Object[columns.size()];
        for (int c = 0; c < row.length; c++) {
            Object value = record.get(c);
            TypeInfo type = columns.get(c).getTypeInfo();
            if (value == null || value instanceof BigDecimal || value instanceof Boolean || value instanceof List) {
                row[c] = value;
            } else if (value instanceof java.util.Date) {
                row[c] = Instant.ofEpochMilli(((java.util.Date) value).getTime());
            } else if (value instanceof java.time.ZonedDateTime) {
                row[c] = ((java.time.ZonedDateTime) value).toInstant();
            } else if (value instanceof LocalDate) {
                row[c] = value;
            } else {
                row[c] = canonical(type, text(value));
            }
        }
        return row;
    }
}
