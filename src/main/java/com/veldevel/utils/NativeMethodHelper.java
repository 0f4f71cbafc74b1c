package com.veldevel.utils;

/**
 * Every address from memoryTrackerMalloc must be released with memoryTrackerFree, not with another
 * allocator.
 */
public final class NativeMethodHelper {
  /**
   * Malloc memory with the native memory tracker.
   *
   * @param nbytes number of bytes to allocate
   * @return pointer to the malloced memory.
   */
  public native static long memoryTrackerMalloc(long nbytes);

  /**
   * Free memory allocated by memoryTrackerMalloc function.
   */
  public native static void memoryTrackerFree(long address);
}
