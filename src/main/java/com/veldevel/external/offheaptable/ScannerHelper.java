package com.veldevel.external.offheaptable;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Helpers for the scanner's parameter strings.
 */
public class ScannerHelper {
    /**
     * Splits value on the literal separator and drops the empty parts.
     */
    public static String[] splitAndOmitEmptyStrings(String value, String separator) {
        return Arrays.stream(value.split(Pattern.quote(separator)))
                .filter(part -> !part.isEmpty())
                .toArray(String[]::new);
    }
}
