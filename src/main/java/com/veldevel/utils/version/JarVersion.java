package com.veldevel.utils.version;

public class JarVersion {
  /** Get the version of the jar. Only call function callVersion(1, 0, 5, 0) */
  public static long getJarVersion() {
    return JarVersionUtil.callVersion(1, 0, 5, 0);
  }
}
