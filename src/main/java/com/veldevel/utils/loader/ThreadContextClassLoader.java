package com.veldevel.utils.loader;

/**
 * Makes the given loader the current thread's context class loader until close(), which puts the
 * previous one back. Meant for try-with-resources.
 */
public class ThreadContextClassLoader implements AutoCloseable {
  private final ClassLoader previous;

  public ThreadContextClassLoader(ClassLoader loader) {
    this.previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
  }

  @Override
  public void close() {
    Thread.currentThread().setContextClassLoader(previous);
  }
}
