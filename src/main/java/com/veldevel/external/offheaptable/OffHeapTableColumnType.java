/*
 * Parses an ODPS type string into a tree of column types for the off-heap table. parseType cuts
 * the text at the first '<' or '(' and upper-cases the base name to choose a Type constant. It
 * splits the bracketed part only on top-level commas, so nested parameters such as
 * MAP<STRING,ARRAY<INT>> stay whole. ARRAY, MAP and STRUCT recurse for their children and pass
 * useEpochOffset down. Each Type constant carries the byte size that getTypeSize reports.
 * precision, scale and length are set only for DECIMAL, CHAR and VARCHAR.
 */
package com.veldevel.external.offheaptable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A column type of the off-heap table, parsed from an ODPS type name in either case: BIGINT,
 * DECIMAL(10,2), VARCHAR(20), CHAR(5), ARRAY<INT>, MAP<STRING,BIGINT>, STRUCT<a:INT,b:STRING>.
 * getTypeSize is the bytes one value takes in the off-heap table (see OffHeapTable); it is -1 for
 * the variable-length types (CHAR, VARCHAR, STRING, BINARY, JSON) and the nested ones (ARRAY,
 * MAP, STRUCT), whose values have no fixed width.
 */
public class OffHeapTableColumnType {
    public enum Type {
        BOOLEAN(1), TINYINT(1), SMALLINT(2), INT(4), BIGINT(8), FLOAT(4), DOUBLE(8),
        DECIMAL32(4), DECIMAL64(8), DECIMAL128(16), DECIMALV2(16),
        DATE(4), DATEV2(4), DATETIME(8), DATETIMEV2(8),
        CHAR(-1), VARCHAR(-1), STRING(-1), BINARY(-1), JSON(-1),
        ARRAY(-1), MAP(-1), STRUCT(-1);

        private final int size;

        Type(int size) {
            this.size = size;
        }
    }

    private final Type type;
    private int precision;
    private int scale;
    /**
     * length stays -1 for every type except CHAR and VARCHAR. precision and scale stay 0 unless
     * the type is a DECIMAL.
     */
    private int length = -1;
    private final List<OffHeapTableColumnType> childTypes = new ArrayList<>();
    /**
     * Only STRUCT fills this, with one name per child type in field order. The names passed for
     * ARRAY and MAP children appear only in parse error messages.
     */
    private final List<String> childNames = new ArrayList<>();

    private OffHeapTableColumnType(Type type) {
        this.type = type;
    }

    public static OffHeapTableColumnType parseType(String name, String typeString) {
        return parseType(name, typeString, false);
    }

    /**
     * With useEpochOffset, DATE parses to DATEV2 and DATETIME and TIMESTAMP to DATETIMEV2.
     * Types that no constant stands for fail with an error naming the column and the type.
     */
    public static OffHeapTableColumnType parseType(String name, String typeString, boolean useEpochOffset) {
        String text = typeString.trim();
        int open = indexOfAny(text, "<(");
        // Locale.ROOT keeps the upper-casing independent of the default locale, so 'decimal' and
        // 'DECIMAL' reach the same case.
        String base = (open < 0 ? text : text.substring(0, open)).trim().toUpperCase(Locale.ROOT);
        // The last character is taken as the closing bracket. So 'DECIMAL(10,2)' gives params
        // ["10", "2"], 'ARRAY<INT>' gives ["INT"], and a name with no bracket gives an empty list.
        List<String> params = open < 0 ? Collections.emptyList()
                : splitTopLevel(text.substring(open + 1, text.length() - 1));
        OffHeapTableColumnType result;
        switch (base) {
            case "BOOLEAN":
            case "TINYINT":
            case "SMALLINT":
            case "INT":
            case "BIGINT":
            case "FLOAT":
            case "DOUBLE":
            case "STRING":
            case "BINARY":
            case "JSON":
                // These base names match the Type constants exactly, so valueOf cannot fail here.
                result = new OffHeapTableColumnType(Type.valueOf(base));
                break;
            case "DATE":
                // Example: 'date' gives DATE by default and DATEV2 when useEpochOffset is true.
                result = new OffHeapTableColumnType(useEpochOffset ? Type.DATEV2 : Type.DATE);
                break;
            case "DATETIME":
            case "TIMESTAMP":
            // TIMESTAMP_NTZ maps to the same constants as DATETIME and TIMESTAMP.
            case "TIMESTAMP_NTZ":
                result = new OffHeapTableColumnType(useEpochOffset ? Type.DATETIMEV2 : Type.DATETIME);
                break;
            case "CHAR":
            case "VARCHAR":
                result = new OffHeapTableColumnType(Type.valueOf(base));
                // A CHAR or VARCHAR with no length has an empty params list, so get(0) throws
                // IndexOutOfBoundsException.
                result.length = Integer.parseInt(params.get(0).trim());
                break;
            case "DECIMAL": {
                // A bare DECIMAL is the ODPS default of precision 54, scale 18.
                int precision = params.isEmpty() ? 54 : Integer.parseInt(params.get(0).trim());
                // A single parameter means scale 0: DECIMAL(10) is precision 10, scale 0.
                // DECIMAL(10,2) is precision 10, scale 2.
                int scale = params.size() < 2 ? (params.isEmpty() ? 18 : 0) : Integer.parseInt(params.get(1).trim());
                // Worked: precision 9 gives DECIMAL32, 10 to 18 give DECIMAL64, 19 to 38 give
                // DECIMAL128, and the bare default of 54 gives DECIMALV2.
                Type decimal = precision <= 9 ? Type.DECIMAL32
                        : precision <= 18 ? Type.DECIMAL64
                        : precision <= 38 ? Type.DECIMAL128 : Type.DECIMALV2;
                result = new OffHeapTableColumnType(decimal);
                result.precision = precision;
                result.scale = scale;
                break;
            }
            case "ARRAY":
                result = new OffHeapTableColumnType(Type.ARRAY);
                result.childTypes.add(parseType("element", params.get(0), useEpochOffset));
                break;
            case "MAP":
                result = new OffHeapTableColumnType(Type.MAP);
                result.childTypes.add(parseType("key", params.get(0), useEpochOffset));
                result.childTypes.add(parseType("value", params.get(1), useEpochOffset));
                break;
            case "STRUCT":
                result = new OffHeapTableColumnType(Type.STRUCT);
                for (String field : params) {
                    int colon = field.indexOf(':');
                    // Backticks are removed from the name, so STRUCT<`a`:INT> names its child a.
                    // The text after the first colon is the child type, which may contain more
                    // colons in a nested STRUCT.
                    String fieldName = field.substring(0, colon).trim().replace("`", "");
                    result.childNames.add(fieldName);
                    result.childTypes.add(parseType(fieldName, field.substring(colon + 1), useEpochOffset));
                }
                break;
            default:
                // The message quotes the untrimmed type text together with the column name.
                throw new RuntimeException("Unsupported type " + typeString + " of column " + name);
        }
        return result;
    }

    /**
     * The first bracket of either kind decides where the parameters begin.
     */
    private static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    // Splits on the commas that are not inside <> or ().
    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<' || c == '(') {
                depth++;
            } else if (c == '>' || c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The last part is added after the loop, so text with no comma yields one part, and empty
        // text yields one empty string.
        parts.add(text.substring(start));
        return parts;
    }

    public Type getType() {
        return type;
    }

    public int getTypeSize() {
        return type.size;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getLength() {
        return length;
    }

    public List<OffHeapTableColumnType> getChildTypes() {
        return childTypes;
    }

    public List<String> getChildNames() {
        return childNames;
    }
}
