/*
 * Opens one batch read session on an ODPS table and exposes its split plan. The constructor turns
 * the split mode and requested parallelism into split options. It then configures a
 * TableReadSessionBuilder with the required columns, the partitions for partitioned tables and an
 * optional raw predicate, and creates the session and its split assigner with retries. The getters
 * accept or reject a call depending on the assigner type the session returned. The session can be
 * handed on by id or as a Base64 string of its Java serialization.
 */
package com.veldevel.external.odps.reader;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.configuration.SplitOptions;
import com.aliyun.odps.table.enviroment.Credentials;
import com.aliyun.odps.table.enviroment.EnvironmentSettings;
import com.aliyun.odps.table.optimizer.predicate.Predicate;
import com.aliyun.odps.table.optimizer.predicate.RawPredicate;
import com.aliyun.odps.table.read.TableBatchReadSession;
import com.aliyun.odps.table.read.TableReadSessionBuilder;
import com.aliyun.odps.table.read.split.InputSplitAssigner;
import com.aliyun.odps.table.read.split.impl.IndexedInputSplitAssigner;
import com.aliyun.odps.table.read.split.impl.RowRangeInputSplitAssigner;
import com.veldevel.external.odps.OdpsTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OdpsStorageMetaService {
  private static final Logger LOG = LogManager.getLogger(OdpsStorageMetaService.class);
  private OdpsTable table;
  private EnvironmentSettings settings;
  private TableReadSessionBuilder builder;
  /**
   * Set only in the constructor, through buildSessionWithRetry and the trial build. sessionId and
   * serializedSession read it, and with it the final session, never the trial.
   */
  private TableBatchReadSession scan;
  private InputSplitAssigner assigner;
  private SplitOptions splitOption;
  private Predicate predicate;
  /**
   * 256 MiB is the starting block size and also the per-worker size above which the trial session
   * is built; MIN_SPLIT_SIZE of 10 MiB is the floor after rescaling.
   */
  private static final long DEFAULT_SPLIT_SIZE = 256L * 1024 * 1024;
  private static final long MIN_SPLIT_SIZE = 10L * 1024 * 1024;
  private static final long ONE_MEGA = 1024L * 1024;

  public OdpsStorageMetaService(OdpsTable table, String quota, SplitOptions.SplitMode mode,
                                Long parallel, List<String> dataCol, List<String> partCol,
                                List<PartitionSpec> reqPart, String rawPredicateStr)
      throws IOException {
    this.table = table;
    Odps odps = this.table.getOdps();
    Credentials credentials = Credentials.newBuilder()
        .withAccount(odps.getAccount())
        .withAppAccount(odps.getAppAccount())
        .build();
    settings = EnvironmentSettings.newBuilder()
        .withCredentials(credentials)
        .withQuotaName(quota)
        .withServiceEndpoint(odps.getEndpoint())
        .build();
    if (mode == SplitOptions.SplitMode.SIZE) {
      // Unboxed here, so parallel must be non-null in SIZE mode.
      if (parallel > 1) {
        long estTotalTableSize = this.table.getTableObj().getSize();
        // by default we take it use 256MiB as split size
        long blockSize = DEFAULT_SPLIT_SIZE;
        // Integer division of the estimated table size by parallel picks the tier. For example, a
        // 200 MiB table with parallel 4 gives 50 MiB per worker and 16 MiB blocks. A 600 MiB table
        // gives 150 MiB per worker and 64 MiB blocks. Only at 256 MiB per worker or more is the
        // trial session built.
        if (estTotalTableSize / parallel < 64 * ONE_MEGA) {
          blockSize = 16 * ONE_MEGA;
          LOG.info("DEBUG JNI READER: blockSize : {}", blockSize);
        } else if (estTotalTableSize / parallel < DEFAULT_SPLIT_SIZE) {
          blockSize = 64 * ONE_MEGA;
          LOG.info("DEBUG JNI READER: blockSize : {}", blockSize);
        } else {
          if (this.table.getTableObj().isPartitioned()) {
            builder = new TableReadSessionBuilder()
                .table(this.table.getTableObj())
                .withSettings(settings)
                .withSplitOptions(splitOption)
                .requiredDataColumns(dataCol)
                .requiredPartitionColumns(partCol)
                .requiredPartitions(reqPart);
          } else {
            builder = new TableReadSessionBuilder()
                .table(this.table.getTableObj())
                .withSettings(settings)
                .withSplitOptions(splitOption)
                .requiredDataColumns(dataCol)
                .requiredPartitionColumns(partCol);
          }
          // here is a trick of test split mode
          scan = builder.buildBatchReadSession();
          assigner = scan.getInputSplitAssigner();
          long testSplitCount = assigner.getSplitsCount();
          // if split count is outside [parallel, 100 * parallel], rescale blockSize
          if (testSplitCount < parallel || testSplitCount > 100 * parallel) {
            // blockSize = 256MiB * (split/(parallel * 2))
            blockSize = (long) Math.ceil(blockSize * (1.0) * (testSplitCount * 1.0)
                  / (parallel * 2.0));
          }
          // if blockSize < 10MiB, reset it to 10MiB
          if (blockSize < MIN_SPLIT_SIZE) {
            // A trial count of 0 rescales to 0 bytes, and this floor lifts it to 10 MiB.
            blockSize = MIN_SPLIT_SIZE;
          }
          LOG.info("DEBUG JNI READER: blockSize : {}, testSplitCount : {}, parallel {}",
              blockSize, testSplitCount, parallel);
        }
        // specify split options
        splitOption = SplitOptions.newBuilder()
            .SplitByByteSize(blockSize)
            .withCrossPartition(true)
            .build();
      } else {
        // With parallel 1 or less, the byte limit is Long.MAX_VALUE, so the byte size never limits
        // a split.
        splitOption = SplitOptions.newBuilder()
            .SplitByByteSize(Long.MAX_VALUE)
            .withCrossPartition(true)
            .build();
      }
    } else {
      // Non-SIZE modes use row-offset splitting, and parallel is not read here.
      splitOption = SplitOptions.newBuilder()
          .SplitByRowOffset()
          .build();
    }

    // requiredPartitions is applied only to partitioned tables; for others reqPart is ignored.
    if (this.table.getTableObj().isPartitioned()) {
      builder = new TableReadSessionBuilder()
          .table(this.table.getTableObj())
          .withSettings(settings)
          .withSplitOptions(splitOption)
          .requiredDataColumns(dataCol)
          .requiredPartitionColumns(partCol)
          .requiredPartitions(reqPart);
    } else {
      builder = new TableReadSessionBuilder()
          .table(this.table.getTableObj())
          .withSettings(settings)
          .withSplitOptions(splitOption)
          .requiredDataColumns(dataCol)
          .requiredPartitionColumns(partCol);
    }

    // A null string means no filter. Otherwise the text is passed unparsed as a RawPredicate.
    if (rawPredicateStr != null) {
      System.out.println("show raw predicate str:");
      System.out.println(rawPredicateStr);
      predicate = new RawPredicate(rawPredicateStr);
      builder = builder.withFilterPredicate(predicate);
    }

    try {
      // Up to four build attempts in all. The last IOException becomes a RuntimeException that
      // keeps only its message.
      buildSessionWithRetry(3);
    } catch (IOException e) {
      System.err.println("IO error of MetaService");
      e.printStackTrace(System.err);
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Recurses on IOException with one fewer retry; at 0 it rethrows. Both scan and assigner are
   * assigned only when the build succeeds.
   */
  private void buildSessionWithRetry(int retryCount) throws IOException {
    try {
      LOG.debug("DEBUG JNI READER: buildSessionWithRetry start {}", System.currentTimeMillis());
      scan = builder.buildBatchReadSession();
      assigner = scan.getInputSplitAssigner();
      LOG.debug("DEBUG JNI READER: buildSessionWithRetry end {}", System.currentTimeMillis());
    } catch (IOException e) {
      if (retryCount == 0)
        throw e;
      buildSessionWithRetry(retryCount - 1);
    }
  }

  /**
   * Rejected when the assigner is an IndexedInputSplitAssigner; any other assigner type answers
   * directly.
   */
  public long getTotalRowCount() {
    if (assigner instanceof IndexedInputSplitAssigner) {
      throw new RuntimeException("now use split by size");
    }
    return assigner.getTotalRowCount();
  }

  /**
   * The size comes from the table object, not from the session, so any partition selection or
   * predicate has no effect on it.
   */
  public long getTotalSize() {
    if (assigner instanceof RowRangeInputSplitAssigner) {
      throw new RuntimeException("now use split by row count");
    }
    return table.getTableObj().getSize();
  }

  public int getSplitsCount() {
    // Rejected for RowRangeInputSplitAssigner, which the size-based calls do not support.
    if (assigner instanceof RowRangeInputSplitAssigner) {
      throw new RuntimeException("now use split by row count");
    }
    LOG.info("DEBUG JNI READER: getSplitsCount {}", assigner.getSplitsCount());
    return assigner.getSplitsCount();
  }

  public String sessionId() {
    return scan.getId();
  }

  /**
   * Prints the encoded session to stderr before returning it.
   */
  public String serializedSession() throws IOException {
    String str = serializeSession(scan);
    System.err.println(str);
    return str;
  }

  /**
   * Standard Java object serialization, then standard Base64 without line breaks. The whole object
   * graph of the session must be serializable, or writeObject throws.
   */
  private static String serializeSession(Serializable object) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
    objectOutputStream.writeObject(object);
    byte[] serializedBytes = byteArrayOutputStream.toByteArray();
    return Base64.getEncoder().encodeToString(serializedBytes);
  }
}
