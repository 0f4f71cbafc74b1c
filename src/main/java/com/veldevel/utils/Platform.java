/*
 * Wraps sun.misc.Unsafe, which it reaches by reflection on the theUnsafe field, in static methods
 * that read, write and copy longs, ints, bytes and memory ranges. Each method takes a base object
 * and an offset.
 */
package com.veldevel.utils;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Raw memory access over sun.misc.Unsafe. A null base object makes the offset an absolute native
 * address.
 */
public final class Platform {
  private static final Unsafe UNSAFE;

  public static final long BYTE_ARRAY_OFFSET;

  static {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      UNSAFE = (Unsafe) field.get(null);
    } catch (ReflectiveOperationException e) {
      // If Unsafe cannot be reached, class initialisation fails instead of leaving UNSAFE null.
      throw new ExceptionInInitializerError(e);
    }
    // This is the offset of element 0 inside a byte[]. Passing an array as the base with this
    // offset reaches the array's first byte, as OdpsColumnValue does.
    BYTE_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);
  }

  public static void putLong(Object object, long offset, long value) {
    UNSAFE.putLong(object, offset, value);
  }

  public static long getLong(Object object, long offset) {
    return UNSAFE.getLong(object, offset);
  }

  public static void putInt(Object object, long offset, int value) {
    UNSAFE.putInt(object, offset, value);
  }

  public static int getInt(Object object, long offset) {
    return UNSAFE.getInt(object, offset);
  }

  public static void putByte(Object object, long offset, byte value) {
    UNSAFE.putByte(object, offset, value);
  }

  public static void copyMemory(Object src, long srcOffset, Object dst, long dstOffset, long length) {
    UNSAFE.copyMemory(src, srcOffset, dst, dstOffset, length);
  }
}
