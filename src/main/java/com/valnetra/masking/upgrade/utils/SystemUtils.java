/*
 * Classifies the current operating system from the os.name property by case-insensitive substring
 * tests.
 */
package com.valnetra.masking.upgrade.utils;

public final class SystemUtils {
  public static boolean isWindows() {
    return getOperationSystem() == OS.WINDOWS;
  }

  public static OS getOperationSystem() {
    // A missing property becomes an empty string, which matches nothing and yields UNKNOWN.
    String os = System.getProperty("os.name", "").toLowerCase();
    // The checks run in this order and the first match wins.
    if (os.contains("win")) {
      return OS.WINDOWS;
    }
    else if (os.contains("nix") || os.contains("nux")) {
      return OS.LINUX;
    }
    else if (os.contains("mac")) {
      return OS.MACOS;
    }

    return OS.UNKNOWN;
  }

  private SystemUtils() {
  }

  public enum OS {WINDOWS, LINUX, MACOS, UNKNOWN}
}
