package com.veldevel.external.offheaptable;

/**
 * A column value that can supply its native value address, which is backed by off heap memory.
 */
public interface NativeColumnValue {
  boolean isNull();

  NativeValue getNativeValue(OffHeapTableColumnType.Type type);

  class NativeValue {
    /** The base object is the off heap memory object and offset represent address. */
    public final Object baseObject;

    /**
     * Offset is relative to baseObject, or an absolute address when baseObject is null.
     */
    public final long offset;
    public final int length;

    /**
     * This form sets length to -1, meaning no length is recorded for the value.
     */
    public NativeValue(Object baseObject, long offset) {
      this.baseObject = baseObject;
      this.offset = offset;
      this.length = -1;
    }

    public NativeValue(Object baseObject, long offset, int length) {
      this.baseObject = baseObject;
      this.offset = offset;
      this.length = length;
    }
  }
}
