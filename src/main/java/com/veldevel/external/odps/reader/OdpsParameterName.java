/*
 * Holds the string keys under which reader parameters arrive, a few shared defaults, and three
 * converters. Two map a compression name to the codec of the table read API or to a tunnel
 * CompressOption. The third maps an OffHeapTableColumnType, including nested ones, to an ODPS
 * TypeInfo. The two compression converters accept different name sets and disagree on unknown
 * names: one falls back to no compression, the other throws.
 */
package com.veldevel.external.odps.reader;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.table.configuration.CompressionCodec;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoFactory;
import com.veldevel.external.offheaptable.OffHeapTableColumnType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OdpsParameterName {
  public static final String PROJECT = "project";
  public static final String REGION = "region";
  public static final String PARTITION_SPEC = "partition_spec";
  public static final String SCHEMA = "schema";
  public static final String QUOTA = "quota";
  public static final String TABLE = "table_name";
  public static final String ACCESS_ID = "access_id";
  public static final String ACCESS_KEY = "access_key";
  public static final String ODPS_URL = "odps_url";
  public static final String TUNNEL_URL = "tunnel_url";
  public static final String START_OFFSET = "start_offset";
  public static final String SPLIT_SIZE = "split_size";
  public static final String SERIALIZED_SESSION = "serialized_session";
  public static final String SESSION_ID = "session_id";
  public static final String PUBLIC_ACCESS = "public_access";
  public static final String REQUIRED_FIELDS = "required_fields";
  public static final String COLUMNS_TYPES = "columns_types";
  public static final String USE_EPOCH_OFFSET = "use_epoch_offset";
  public static final String COMPRESS_OPTION = "compress_option";
  public static final String API_MODE = "api_mode";
  public static final String TRANSFER_MODE = "transfer_mode";
  public static final String SERVICE = "service";
  public static final String SPLIT_OPTION = "split_option";
  public static final String PARALLEL = "parallel";
  public static final String SPLIT_BLOCK_SIZE = "split_block_size";
  public static final String CAPACITY = "capacity";

  // 按字节切分
  public static final String SPLIT_BY_BYTE_SIZE_STRATEGY = "byte_size";
  // 按行数切分
  public static final String SPLIT_BY_ROW_COUNT_STRATEGY = "row_count";

  /**
   * Boxed Long, so it can be passed straight to parameters typed Long, such as the parallel
   * argument of OdpsStorageMetaService.
   */
  public static final Long DEFAULT_PARALLELISM = 1L;

  public static final String NON_PARTITION_FLAG = "__NaN__";

  public static final int DEFAULT_BATCH_ROW_NUM = 256;

  public static final String START_SPLIT_IDX = "start_split_offset";
  public static final String END_SPLIT_IDX = "end_split_offset";

  public static final String PUSHDOWN_PREDICATE = "pushdown_predicate";

  public static final String TRACE_ID = "trace_id";

  /**
   * Matching ignores case. Null or empty selects ZSTD, "zstd" gives ZSTD, "lz4" gives LZ4_FRAME,
   * and any other text, such as "snappy" or "none", quietly becomes NO_COMPRESSION instead of
   * failing.
   */
  public static CompressionCodec getCompressCode(String compress) {
    if (StringUtils.isEmpty(compress)) {
      return CompressionCodec.ZSTD;
    }

    String compressLower = StringUtils.lowerCase(compress);
    switch (compressLower) {
      case "zstd":
        return CompressionCodec.ZSTD;
      case "lz4":
        return CompressionCodec.LZ4_FRAME;
      default:
        return CompressionCodec.NO_COMPRESSION;
    }
  }

  /**
   * Null or empty returns a default-constructed CompressOption. Otherwise names are compared in
   * lower case: "zstd" and "zlib" both select ODPS_ZLIB, and "lz4" and "odps_lz4" both select
   * ODPS_ARROW_LZ4_FRAME. An unknown name throws UnsupportedOperationException, so "Gzip" fails
   * while "ZLIB" succeeds.
   */
  public static CompressOption getCompressOption(String compress) {
    if (StringUtils.isEmpty(compress)) {
      return new CompressOption();
    }
    String compressLower = StringUtils.lowerCase(compress);
    // This initial value is always replaced by the switch or left behind by the throw; it only
    // gives the variable a definite assignment.
    CompressOption.CompressAlgorithm compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_RAW;
    switch (compressLower) {
      case "none":
        compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_RAW;
        break;
      case "zstd":
      case "zlib":
        compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_ZLIB;
        break;
      case "lz4":
      case "odps_lz4":
        compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_ARROW_LZ4_FRAME;
        break;
      case "snappy":
        compressAlgorithm = CompressOption.CompressAlgorithm.ODPS_SNAPPY;
        break;
      default:
        throw new UnsupportedOperationException("Unsupport compress algorithm :" + compressLower);
    }
    return new CompressOption(compressAlgorithm, 1, 0);
  }

  /**
   * Recursive: container types convert their children first, then wrap them. For example, ARRAY
   * whose child is MAP of STRING to INT becomes getArrayTypeInfo(getMapTypeInfo(STRING, INT)). Any
   * type without a case throws RuntimeException naming it.
   */
  public static TypeInfo getOdpsType(OffHeapTableColumnType obType) {
    TypeInfo odpsType;
    switch (obType.getType()) {
      case BOOLEAN:
        odpsType = TypeInfoFactory.BOOLEAN;
        break;
      case TINYINT:
        odpsType = TypeInfoFactory.TINYINT;
        break;
      case SMALLINT:
        odpsType = TypeInfoFactory.SMALLINT;
        break;
      case INT:
        odpsType = TypeInfoFactory.INT;
        break;
      case BIGINT:
        odpsType = TypeInfoFactory.BIGINT;
        break;
      // All four decimal variants collapse to one ODPS decimal and keep only precision and scale.
      case DECIMAL32:
      case DECIMAL64:
      case DECIMAL128:
      case DECIMALV2:
        odpsType = TypeInfoFactory.getDecimalTypeInfo(obType.getPrecision(), obType.getScale());
        break;
      case FLOAT:
        odpsType = TypeInfoFactory.FLOAT;
        break;
      case DOUBLE:
        odpsType = TypeInfoFactory.DOUBLE;
        break;
      // Both datetime variants map to DATETIME and both date variants to DATE, so the V2
      // distinction does not survive the conversion.
      case DATETIME:
      case DATETIMEV2:
        odpsType = TypeInfoFactory.DATETIME;
        break;
      case DATE:
      case DATEV2:
        odpsType = TypeInfoFactory.DATE;
        break;
      case CHAR:
        odpsType = TypeInfoFactory.getCharTypeInfo(obType.getLength());
        break;
      case VARCHAR:
        odpsType = TypeInfoFactory.getVarcharTypeInfo(obType.getLength());
        break;
      case STRING:
        odpsType = TypeInfoFactory.getPrimitiveTypeInfo(OdpsType.STRING);
        break;
      case BINARY:
        odpsType = TypeInfoFactory.getPrimitiveTypeInfo(OdpsType.BINARY);
        break;
      case JSON:
        odpsType = TypeInfoFactory.getPrimitiveTypeInfo(OdpsType.JSON);
        break;
      case ARRAY:
        // Only the first child is read, so an ARRAY type must carry at least one child type.
        TypeInfo elementType = getOdpsType(obType.getChildTypes().get(0));
        odpsType = TypeInfoFactory.getArrayTypeInfo(elementType);
        break;
      case MAP:
        // Child 0 is the key and child 1 the value; fewer than two children throws from the list
        // access.
        TypeInfo keyType = getOdpsType(obType.getChildTypes().get(0));
        TypeInfo valueType = getOdpsType(obType.getChildTypes().get(1));
        odpsType = TypeInfoFactory.getMapTypeInfo(keyType, valueType);
        break;
      case STRUCT:
        // Names and converted types are paired by position, so getChildNames must list the fields
        // in the same order as getChildTypes.
        List<String> names = obType.getChildNames();
        List<TypeInfo> typeInfos = new ArrayList<>();
        for (OffHeapTableColumnType childType : obType.getChildTypes()) {
          typeInfos.add(getOdpsType(childType));
        }
        odpsType = TypeInfoFactory.getStructTypeInfo(names, typeInfos);
        break;
      default:
        throw new RuntimeException("Unsupported transform for column type: " + obType.getType());
    }
    return odpsType;
  }
}
