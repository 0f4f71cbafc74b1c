package com.veldevel.external.offheaptable;

/**
 * A row convert interface: takes the values of a row and returns the converted values.
 */
public interface ColumnValueConverter {
    /**
     * Input and output are positional arrays holding one row's column values.
     */
    Object[] convert(Object[] odpsRow);
}
