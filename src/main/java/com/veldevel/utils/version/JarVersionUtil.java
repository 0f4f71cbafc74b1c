package com.veldevel.utils.version;

public class JarVersionUtil {
  private static final int MAJOR_SHIFT = 32;
  private static final int MINOR_SHIFT = 16;
  private static final int MAJOR_PATCH_SHIFT = 8;

  /**
   * call this method to get a specific version.
   *
   * @param major jar major version
   * @param minor minor version
   * @param majorPatch major patch
   * @param minorPatch minor patch
   * @return the jar version which can be compared.
   */
  public static long callVersion(long major, long minor, long majorPatch, long minorPatch) {
    // Each part is masked to its field width, so an oversized value cannot spill into a
    // neighbouring field.
    major = major & 0xFFFFFFFFL;
    minor = minor & 0xFFFFL;
    majorPatch = majorPatch & 0xFFL;
    minorPatch = minorPatch & 0xFFL;
    return (major << MAJOR_SHIFT)
        | (minor << MINOR_SHIFT)
        | (majorPatch << MAJOR_PATCH_SHIFT)
        | minorPatch;
  }

  public static String decodeVersion(long version) {
    // The unsigned shift keeps a major of 2^31 or more from becoming negative.
    long major = version >>> MAJOR_SHIFT & 0xFFFFFFFFL;
    long minor = (version >>> MINOR_SHIFT) & 0xFFFFL;
    long majorPatch = (version >>> MAJOR_PATCH_SHIFT) & 0xFFL;
    long minorPatch = version & 0xFFL;
    StringBuilder sb = new StringBuilder();
    sb.append(major);
    sb.append(".");
    sb.append(minor);
    sb.append(".");
    sb.append(majorPatch);
    sb.append(".");
    sb.append(minorPatch);
    return sb.toString();
  }
}
