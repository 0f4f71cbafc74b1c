/*
 * Stand-in for the MaxCompute (ODPS) service, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the requests the ODPS SDK sends for the calls the connector makes
 * (project, table and partition metadata, the tunnel's downloads and uploads, and the storage
 * API's batch reads), over the tables of FakeTables. It accepts any access id and key.
 *
 * Usage: FakeMaxCompute PORT SEED_FILE
 */
package com.veldevel.stubs;

import com.aliyun.odps.Column;
import com.aliyun.odps.commons.util.ArrowUtils;
import com.aliyun.odps.commons.proto.ProtobufRecordStreamReader;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.table.configuration.ArrowOptions;
import com.aliyun.odps.table.utils.SchemaUtils;
import com.aliyun.odps.tunnel.io.ArrowHttpInputStream;
import com.aliyun.odps.tunnel.io.ArrowHttpOutputStream;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;
import org.apache.arrow.compression.CommonsCompressionFactory;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.VectorUnloader;
import org.apache.arrow.vector.compression.CompressionUtil;
import org.apache.arrow.vector.dictionary.DictionaryProvider;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.ipc.ReadChannel;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import org.apache.arrow.vector.ipc.message.IpcOption;
import org.apache.arrow.vector.ipc.message.MessageChannelReader;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.pojo.Schema;
import org.xerial.snappy.SnappyFramedInputStream;
import org.xerial.snappy.SnappyFramedOutputStream;

public class FakeMaxCompute {
    private static final int BATCH_ROWS = 4096;

    private final FakeTables data;
    private final HttpServer server;
    private final BufferAllocator allocator = new RootAllocator();
    private final Map<String, DownloadSession> downloads = new ConcurrentHashMap<>();
    private final Map<String, UploadSession> uploads = new ConcurrentHashMap<>();
    private final Map<String, ReadSession> reads = new ConcurrentHashMap<>();

    private static class DownloadSession {
        FakeTables.Table table;
        String partKey;
        List<Object[]> rows;
    }

    private static class UploadSession {
        FakeTables.Table table;
        String partKey;
        boolean overwrite;
        String status = "normal";
        final TreeMap<Long, List<Object[]>> blocks = new TreeMap<>();
    }

    private static class ReadSession {
        String json;
        List<Column> columns;
        Schema schema;
        List<Object[]> rows;
        List<int[]> splits;
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public FakeMaxCompute(FakeTables data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        FakeMaxCompute fake = new FakeMaxCompute(FakeTables.load(args[1]), Integer.parseInt(args[0]));
        fake.start();
        System.out.println("fake MaxCompute on " + fake.endpoint());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public FakeTables data() {
        return data;
    }

    /** The odps_url; the tunnel and the storage API answer under the same address. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (HttpError e) {
            error(ex, e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 400, e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        List<String> seg = new ArrayList<>();
        for (String s : path.substring(path.indexOf("/projects/") + 1).split("/")) {
            seg.add(URLDecoder.decode(s, "UTF-8"));
        }
        int schemas = seg.indexOf("schemas");
        if (schemas > 0) {
            seg.subList(schemas, schemas + 2).clear();
        }
        FakeTables.Project project = data.projects.get(seg.get(1));
        if (project == null) {
            throw new HttpError(404, "Project not found: " + seg.get(1));
        }
        if (seg.size() == 2) {
            projectMeta(ex, seg.get(1), project);
        } else if (seg.get(2).equals("tunnel")) {
            reply(ex, 200, "text/plain", "127.0.0.1:" + server.getAddress().getPort());
        } else if (seg.size() == 3) {
            listTables(ex, project, q);
        } else {
            FakeTables.Table table = project.tables.get(seg.get(3));
            if (table == null) {
                throw new HttpError(404, "Table not found: " + seg.get(3));
            }
            synchronized (table) {
                if (seg.size() > 4 && seg.get(4).equals("sessions")) {
                    readSession(ex, table, q, seg.size() > 5 ? seg.get(5) : null);
                } else if (seg.size() > 4 && seg.get(4).equals("data")) {
                    readData(ex, q);
                } else {
                    tableRequest(ex, method, seg.get(1), table, q);
                }
            }
        }
    }

    private void tableRequest(HttpExchange ex, String method, String project, FakeTables.Table table,
                              Map<String, String> q)
            throws IOException {
        if (method.equals("POST") && q.containsKey("downloads")) {
            createDownload(ex, table, q.get("partition"));
        } else if (q.containsKey("downloadid")) {
            DownloadSession session = session(downloads, q.get("downloadid"));
            if (q.containsKey("data")) {
                download(ex, session, q);
            } else {
                replyJson(ex, downloadJson(q.get("downloadid"), session));
            }
        } else if (method.equals("POST") && q.containsKey("uploads")) {
            createUpload(ex, table, q);
        } else if (q.containsKey("uploadid")) {
            UploadSession session = session(uploads, q.get("uploadid"));
            if (method.equals("PUT")) {
                writeBlock(ex, session, Long.parseLong(q.get("blockid")), q.containsKey("arrow"));
            } else if (method.equals("POST")) {
                commit(session);
            }
            replyJson(ex, uploadJson(q.get("uploadid"), session));
        } else if (q.containsKey("partitions")) {
            StringBuilder xml = new StringBuilder("<Partitions>");
            table.parts.keySet().forEach(k -> xml.append("<Partition><Name>").append(esc(k)).append("</Name></Partition>"));
            // All partitions come back in one page with an empty marker, whatever maxitems asks,
            // whereas the MaxCompute service pages partition lists by marker as it does tables.
            replyXml(ex, xml.append("<Marker></Marker></Partitions>").toString());
        } else if (q.containsKey("partition")) {
            FakeTables.Part part = existingPart(table, q.get("partition"));
            JsonObject meta = new JsonObject();
            meta.addProperty("createTime", part.created);
            meta.addProperty("lastDDLTime", part.created);
            meta.addProperty("lastModifiedTime", part.modified);
            meta.addProperty("partitionSize", part.size());
            meta.addProperty("partitionRecordNum", part.rows.size());
            replyXml(ex, "<Partition><Schema><![CDATA[" + meta + "]]></Schema></Partition>");
        } else {
            JsonObject meta = schemaJson(table, "name", "type");
            meta.addProperty("createTime", table.created);
            meta.addProperty("lastDDLTime", table.metaModified);
            meta.addProperty("lastModifiedTime", table.dataModified);
            meta.addProperty("size", table.size());
            replyXml(ex, "<Table><Name>" + esc(table.name) + "</Name><Project>" + esc(project)
                    + "</Project><Schema><![CDATA[" + meta
                    + "]]></Schema></Table>");
        }
    }

    private void projectMeta(HttpExchange ex, String name, FakeTables.Project project) throws IOException {
        StringBuilder xml = new StringBuilder("<Project><Name>").append(esc(name)).append("</Name><Properties>");
        project.properties.forEach((k, v) -> xml.append("<Property><Name>").append(esc(k))
                .append("</Name><Value>").append(esc(v)).append("</Value></Property>"));
        xml.append("</Properties></Project>");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        String now = rfc822.format(new Date());
        // The owner is always "fake", and the creation time is the time of each request, whereas a
        // real project reports its actual owner and when it was created.
        ex.getResponseHeaders().add("x-odps-owner", "fake");
        ex.getResponseHeaders().add("x-odps-creation-time", now);
        ex.getResponseHeaders().add("Last-Modified", now);
        replyXml(ex, xml.toString());
    }

    // Pages by the SDK's marker: the index of the next table, empty after the last page.
    private void listTables(HttpExchange ex, FakeTables.Project project, Map<String, String> q) throws IOException {
        List<String> names = new ArrayList<>(project.tables.keySet());
        int from = q.containsKey("marker") && !q.get("marker").isEmpty() ? Integer.parseInt(q.get("marker")) : 0;
        int max = q.containsKey("maxitems") ? Integer.parseInt(q.get("maxitems")) : 100;
        int to = Math.min(names.size(), from + max);
        StringBuilder xml = new StringBuilder("<Tables>");
        for (String name : names.subList(from, to)) {
            xml.append("<Table><Name>").append(esc(name)).append("</Name></Table>");
        }
        xml.append("<Marker>").append(to < names.size() ? String.valueOf(to) : "").append("</Marker>");
        replyXml(ex, xml.append("<MaxItems>").append(max).append("</MaxItems></Tables>").toString());
    }

    private static FakeTables.Part existingPart(FakeTables.Table table, String spec) {
        if (table.isPartitioned() && (spec == null || spec.isEmpty())) {
            throw new HttpError(400, "Partition spec required for partitioned table " + table.name);
        }
        FakeTables.Part part = table.part(spec);
        if (part == null) {
            throw new HttpError(404, "NoSuchPartition: " + spec);
        }
        return part;
    }

    private static <T> T session(Map<String, T> sessions, String id) {
        T session = sessions.get(id);
        if (session == null) {
            throw new HttpError(404, "NoSuchSession: " + id);
        }
        return session;
    }

    // ---- tunnel download ----

    private void createDownload(HttpExchange ex, FakeTables.Table table, String spec) throws IOException {
        DownloadSession session = new DownloadSession();
        session.table = table;
        session.partKey = FakeTables.partKey(spec);
        session.rows = new ArrayList<>(existingPart(table, spec).rows);
        String id = UUID.randomUUID().toString();
        downloads.put(id, session);
        replyJson(ex, downloadJson(id, session));
    }

    private JsonObject downloadJson(String id, DownloadSession session) {
        JsonObject json = new JsonObject();
        json.addProperty("DownloadID", id);
        json.addProperty("Status", "normal");
        json.addProperty("RecordCount", session.rows.size());
        json.add("Schema", schemaJson(session.table, "name", "type"));
        return json;
    }

    // The rows of the range, only the columns asked for, as Arrow record batches in the tunnel's
    // chunk and CRC framing, compressed as the request accepts.
    private void download(HttpExchange ex, DownloadSession session, Map<String, String> q) throws IOException {
        String[] range = q.get("rowrange").replaceAll("[()]", "").split(",");
        int start = Integer.parseInt(range[0].trim());
        int end = (int) Math.min(session.rows.size(), start + Long.parseLong(range[1].trim()));
        if (start < 0 || start > session.rows.size()) {
            throw new HttpError(400, "InvalidRowRange: " + q.get("rowrange"));
        }
        List<Column> all = session.table.schema.getColumns();
        List<Column> columns = new ArrayList<>();
        int[] index = columnIndexes(all, q.get("columns"), columns);
        String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null) {
            ex.getResponseHeaders().add("Content-Encoding", encoding);
        }
        ex.sendResponseHeaders(200, 0);
        ArrowHttpOutputStream out = new ArrowHttpOutputStream(compressed(ex.getResponseBody(), encoding));
        Schema schema = ArrowUtils.tableSchemaToArrowSchema(session.table.schema, columns);
        WriteChannel channel = new WriteChannel(out);
        for (int from = start; from < end; from += BATCH_ROWS) {
            List<Object[]> batch = project(session.rows.subList(from, Math.min(end, from + BATCH_ROWS)), index);
            try (VectorSchemaRoot root = FakeTables.toArrow(schema, columns, batch, allocator);
                 ArrowRecordBatch records = new VectorUnloader(root).getRecordBatch()) {
                MessageSerializer.serialize(channel, records);
            }
        }
        ArrowStreamWriter.writeEndOfStream(channel, IpcOption.DEFAULT);
        out.close();
    }

    // The positions of the named columns (all columns when none is named); chosen gets the columns.
    private static int[] columnIndexes(List<Column> all, String names, List<Column> chosen) {
        List<Integer> index = new ArrayList<>();
        if (names == null || names.isEmpty()) {
            for (int i = 0; i < all.size(); i++) {
                index.add(i);
            }
        } else {
            for (String name : names.split(",")) {
                int i = indexOf(all, name);
                if (i < 0) {
                    throw new HttpError(400, "InvalidColumnSpec: " + name);
                }
                index.add(i);
            }
        }
        index.forEach(i -> chosen.add(all.get(i)));
        return index.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int indexOf(List<Column> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static List<Object[]> project(List<Object[]> rows, int[] index) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] out = new Object[index.length];
            for (int i = 0; i < index.length; i++) {
                out[i] = row[index[i]];
            }
            result.add(out);
        }
        return result;
    }

    private static OutputStream compressed(OutputStream out, String encoding) throws IOException {
        if (encoding == null) {
            return out;
        }
        switch (encoding) {
            case "deflate":
                return new DeflaterOutputStream(out);
            case "x-snappy-framed":
                return new SnappyFramedOutputStream(out);
            case "x-odps-lz4-frame":
                return new LZ4FrameOutputStream(out);
            default:
                throw new HttpError(400, "Unsupported encoding " + encoding);
        }
    }

    private static InputStream decompressed(InputStream in, String encoding) throws IOException {
        if (encoding == null) {
            return in;
        }
        switch (encoding) {
            case "deflate":
                return new InflaterInputStream(in);
            case "x-snappy-framed":
                return new SnappyFramedInputStream(in);
            case "x-odps-lz4-frame":
                return new LZ4FrameInputStream(in);
            default:
                throw new HttpError(400, "Unsupported encoding " + encoding);
        }
    }

    // ---- tunnel upload ----

    private void createUpload(HttpExchange ex, FakeTables.Table table, Map<String, String> q) throws IOException {
        UploadSession session = new UploadSession();
        session.table = table;
        existingPart(table, q.get("partition"));
        session.partKey = FakeTables.partKey(q.get("partition"));
        session.overwrite = "true".equals(q.get("overwrite"));
        String id = UUID.randomUUID().toString();
        uploads.put(id, session);
        replyJson(ex, uploadJson(id, session));
    }

    private JsonObject uploadJson(String id, UploadSession session) {
        JsonObject json = new JsonObject();
        json.addProperty("UploadID", id);
        json.addProperty("Status", session.status);
        json.add("Schema", schemaJson(session.table, "name", "type"));
        JsonArray blocks = new JsonArray();
        for (Long blockId : session.blocks.keySet()) {
            JsonObject block = new JsonObject();
            block.addProperty("BlockID", blockId);
            blocks.add(block);
        }
        json.add("UploadedBlockList", blocks);
        return json;
    }

    // A block is Arrow record batches in the tunnel's framing, or the SDK's protobuf records.
    private void writeBlock(HttpExchange ex, UploadSession session, long blockId, boolean arrow) throws IOException {
        if (!session.status.equals("normal")) {
            throw new HttpError(400, "InvalidStatus: upload session is " + session.status);
        }
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        List<Column> columns = session.table.schema.getColumns();
        List<Object[]> rows = new ArrayList<>();
        if (arrow) {
            Schema schema = ArrowUtils.tableSchemaToArrowSchema(session.table.schema);
            ArrowHttpInputStream in = new ArrowHttpInputStream(decompressed(ex.getRequestBody(), encoding), null);
            MessageChannelReader reader = new MessageChannelReader(new ReadChannel(in), allocator);
            ArrowRecordBatch batch;
            while ((batch = (ArrowRecordBatch) MessageSerializer.deserializeMessageBatch(reader)) != null) {
                try (VectorSchemaRoot root = VectorSchemaRoot.create(schema, allocator)) {
                    new VectorLoader(root).load(batch);
                    rows.addAll(FakeTables.fromArrow(root, columns));
                } finally {
                    batch.close();
                }
            }
        } else {
            // Any Content-Encoding is read as zlib for protobuf blocks, whereas the tunnel also
            // accepts snappy-compressed record uploads, which this stub would misread.
            CompressOption option = new CompressOption(encoding == null ? CompressOption.CompressAlgorithm.ODPS_RAW
                    : CompressOption.CompressAlgorithm.ODPS_ZLIB, 1, 0);
            ProtobufRecordStreamReader reader = new ProtobufRecordStreamReader(session.table.schema,
                    ex.getRequestBody(), option);
            Record record;
            while ((record = reader.read()) != null) {
                rows.add(FakeTables.fromRecord(record, columns));
            }
        }
        session.blocks.put(blockId, rows);
    }

    // Adds the blocks' rows to the table or partition, replacing its rows when overwriting.
    private void commit(UploadSession session) {
        if (!session.status.equals("normal")) {
            throw new HttpError(400, "InvalidStatus: upload session is " + session.status);
        }
        FakeTables.Part part = existingPart(session.table, session.partKey);
        if (session.overwrite) {
            part.rows.clear();
        }
        session.blocks.values().forEach(part.rows::addAll);
        long now = System.currentTimeMillis() / 1000;
        part.modified = now;
        session.table.givenSize = null;
        session.table.dataModified = now;
        session.status = "closed";
    }

    // ---- storage API batch read ----

    private void readSession(HttpExchange ex, FakeTables.Table table, Map<String, String> q, String id)
            throws IOException {
        if (id != null) {
            reply(ex, 200, "application/json", session(reads, id).json);
            return;
        }
        JsonObject req = new JsonParser().parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        List<String> dataCols = strings(req.getAsJsonArray("RequiredDataColumns"));
        List<String> partCols = strings(req.getAsJsonArray("RequiredPartitionColumns"));
        List<String> partitions = strings(req.getAsJsonArray("RequiredPartitions"));
        ReadSession session = new ReadSession();
        session.columns = new ArrayList<>();
        List<Column> all = table.schema.getColumns();
        int[] dataIndex = columnIndexes(all, dataCols.isEmpty() ? null : String.join(",", dataCols), session.columns);
        List<Column> partColumns = new ArrayList<>();
        for (String name : partCols) {
            partColumns.add(table.schema.getPartitionColumn(name));
        }
        session.columns.addAll(partColumns);
        JsonObject arrow = req.getAsJsonObject("ArrowOptions");
        ArrowOptions options = ArrowOptions.newBuilder()
                .withTimestampUnit(ArrowOptions.TimestampUnit.valueOf(arrow.get("TimestampUnit").getAsString().toUpperCase()))
                .withDatetimeUnit(ArrowOptions.TimestampUnit.valueOf(arrow.get("DatetimeUnit").getAsString().toUpperCase()))
                .build();
        session.schema = SchemaUtils.toArrowSchema(session.columns, options);
        // The rows of the chosen partitions (all of them when none is named), each with its
        // partition's values; the filter predicate is kept but not applied.
        session.rows = new ArrayList<>();
        List<Integer> partStarts = new ArrayList<>();
        List<Long> partSizes = new ArrayList<>();
        for (Map.Entry<String, FakeTables.Part> e : table.parts.entrySet()) {
            if (!partitions.isEmpty() && partitions.stream().noneMatch(p -> FakeTables.partKey(p).equals(e.getKey()))) {
                continue;
            }
            partStarts.add(session.rows.size());
            partSizes.add(table.isPartitioned() ? e.getValue().size() : table.size());
            for (Object[] row : project(e.getValue().rows, dataIndex)) {
                Object[] full = Arrays.copyOf(row, session.columns.size());
                for (int i = 0; i < partColumns.size(); i++) {
                    full[dataIndex.length + i] = table.partitionValue(e.getKey(), partColumns.get(i));
                }
                session.rows.add(full);
            }
        }
        partStarts.add(session.rows.size());
        JsonObject split = req.getAsJsonObject("SplitOptions");
        String sessionId = UUID.randomUUID().toString();
        JsonObject json = new JsonObject();
        json.addProperty("SessionId", sessionId);
        json.addProperty("SessionType", "batch_read");
        json.addProperty("SessionStatus", "NORMAL");
        // The expiration is only reported and never checked, so a session here stays readable
        // until the server stops, while the service refuses expired sessions.
        json.addProperty("ExpirationTime", System.currentTimeMillis() + 24 * 3600 * 1000L);
        json.addProperty("FilterPredicate", req.get("FilterPredicate").getAsString());
        JsonObject schema = new JsonObject();
        schema.add("DataColumns", columnsJson(session.columns.subList(0, dataIndex.length), "Name", "Type"));
        schema.add("PartitionColumns", columnsJson(partColumns, "Name", "Type"));
        json.add("DataSchema", schema);
        JsonObject format = new JsonObject();
        format.addProperty("Type", "arrow");
        format.addProperty("Version", "v5");
        JsonArray formats = new JsonArray();
        formats.add(format);
        json.add("SupportedDataFormat", formats);
        if (split.get("SplitMode").getAsString().equals("Size")) {
            session.splits = sizeSplits(partStarts, partSizes, split.get("SplitNumber").getAsLong(),
                    split.get("CrossPartition").getAsBoolean());
            json.addProperty("SplitsCount", session.splits.size());
        } else {
            json.addProperty("RecordCount", session.rows.size());
        }
        session.json = json.toString();
        reads.put(sessionId, session);
        reply(ex, 200, "application/json", session.json);
    }

    // ceil(size / splitSize) splits of consecutive rows, over all rows or within each partition.
    private static List<int[]> sizeSplits(List<Integer> partStarts, List<Long> partSizes, long splitSize, boolean cross) {
        List<int[]> splits = new ArrayList<>();
        for (int b = 0; b < partSizes.size(); b++) {
            int from = partStarts.get(cross ? 0 : b);
            int to = partStarts.get(cross ? partSizes.size() : b + 1);
            long bytes = cross ? partSizes.stream().mapToLong(Long::longValue).sum() : partSizes.get(b);
            long count = bytes == 0 ? 0 : (bytes - 1) / Math.max(1, splitSize) + 1;
            for (long k = 0; k < count; k++) {
                splits.add(new int[] {(int) (from + k * (to - from) / count), (int) (from + (k + 1) * (to - from) / count)});
            }
            if (cross) {
                break;
            }
        }
        return splits;
    }

    // One split, or one row range, as an Arrow stream in batches of at most max_batch_rows.
    private void readData(HttpExchange ex, Map<String, String> q) throws IOException {
        ReadSession session = session(reads, q.get("session_id"));
        int from;
        int to;
        if (q.containsKey("split_index")) {
            if (session.splits == null) {
                throw new HttpError(400, "InvalidSplit: the session splits by row offset");
            }
            int index = Integer.parseInt(q.get("split_index"));
            if (index < 0 || index >= session.splits.size()) {
                throw new HttpError(400, "InvalidSplit: no split " + index);
            }
            from = session.splits.get(index)[0];
            to = session.splits.get(index)[1];
        } else {
            from = Integer.parseInt(q.get("row_index"));
            to = (int) Math.min(session.rows.size(), from + Long.parseLong(q.get("row_count")));
            if (from < 0 || from > session.rows.size()) {
                throw new HttpError(400, "InvalidRowRange: " + from);
            }
        }
        int batchRows = Integer.parseInt(q.getOrDefault("max_batch_rows", String.valueOf(BATCH_ROWS)));
        String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
        CompressionUtil.CodecType codec = "ZSTD".equals(encoding) ? CompressionUtil.CodecType.ZSTD
                : "LZ4_FRAME".equals(encoding) ? CompressionUtil.CodecType.LZ4_FRAME : CompressionUtil.CodecType.NO_COMPRESSION;
        ex.sendResponseHeaders(200, 0);
        try (VectorSchemaRoot root = VectorSchemaRoot.create(session.schema, allocator);
             ArrowStreamWriter writer = new ArrowStreamWriter(root, new DictionaryProvider.MapDictionaryProvider(), Channels.newChannel(ex.getResponseBody()),
                     IpcOption.DEFAULT, CommonsCompressionFactory.INSTANCE, codec)) {
            writer.start();
            for (int start = from; start < to; start += batchRows) {
                List<Object[]> rows = session.rows.subList(start, Math.min(to, start + batchRows));
                try (VectorSchemaRoot batch = FakeTables.toArrow(session.schema, session.columns, rows, allocator);
                     ArrowRecordBatch records = new VectorUnloader(batch).getRecordBatch()) {
                    new VectorLoader(root).load(records);
                }
                writer.writeBatch();
            }
            writer.end();
        }
    }

    // ---- helpers ----

    private static JsonObject schemaJson(FakeTables.Table table, String nameKey, String typeKey) {
        JsonObject json = new JsonObject();
        json.add("columns", columnsJson(table.schema.getColumns(), nameKey, typeKey));
        json.add("partitionKeys", columnsJson(table.schema.getPartitionColumns(), nameKey, typeKey));
        return json;
    }

    private static JsonArray columnsJson(List<Column> columns, String nameKey, String typeKey) {
        JsonArray array = new JsonArray();
        for (Column column : columns) {
            JsonObject c = new JsonObject();
            c.addProperty(nameKey, column.getName());
            c.addProperty(typeKey, column.getTypeInfo().getTypeName().toLowerCase());
            c.addProperty(nameKey.equals("name") ? "nullable" : "Nullable", true);
            array.add(c);
        }
        return array;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void replyXml(HttpExchange ex, String xml) throws IOException {
        reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static void replyJson(HttpExchange ex, JsonObject json) throws IOException {
        reply(ex, 200, "application/json", json.toString());
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("Code", message.split(":")[0]);
        json.addProperty("Message", message);
        reply(ex, status, "application/json", json.toString());
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("x-odps-request-id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
