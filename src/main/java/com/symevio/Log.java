/*
 * Wraps android.util.Log, tagging every message "ADSDK". Each level is emitted only when
 * isLoggable allows it for that tag. By platform default that means INFO and above, and the
 * threshold can be changed with the log.tag.ADSDK system property.
 */
package com.symevio;

public final class Log {
  public static final boolean LOG_AD_RESPONSES    = false;
  public static final String  TAG                 = "ADSDK";

  /**
   * Every method below checks this first, so a suppressed message is never passed to the platform
   * logger.
   */
  public static boolean isLoggable(int logLevel) {
    return android.util.Log.isLoggable(TAG, logLevel);
  }

  public static void d(String msg) {
    if (isLoggable(android.util.Log.DEBUG)) {
      android.util.Log.d(TAG, msg);
    }
  }

  public static void d(String msg, Throwable tr) {
    if (isLoggable(android.util.Log.DEBUG)) {
      android.util.Log.d(TAG, msg, tr);
    }
  }

  public static void e(String msg) {
    if (isLoggable(android.util.Log.ERROR)) {
      android.util.Log.e(TAG, msg);
    }
  }

  public static void e(String msg, Throwable tr) {
    if (isLoggable(android.util.Log.ERROR)) {
      android.util.Log.e(TAG, msg, tr);
    }
  }

  public static void i(String msg) {
    if (isLoggable(android.util.Log.INFO)) {
      android.util.Log.i(TAG, msg);
    }
  }

  public static void i(String msg, Throwable tr) {
    if (isLoggable(android.util.Log.INFO)) {
      android.util.Log.i(TAG, msg, tr);
    }
  }
  
  public static void v(String msg) {
    if (isLoggable(android.util.Log.VERBOSE)) {
      android.util.Log.v(TAG, msg);
    }
  }

  public static void v(String msg, Throwable tr) {
    if (isLoggable(android.util.Log.VERBOSE)) {
      android.util.Log.v(TAG, msg, tr);
    }
  }

  public static void w(String msg) {
    if (isLoggable(android.util.Log.WARN)) {
      android.util.Log.w(TAG, msg);
    }
  }

  public static void w(String msg, Throwable tr) {
    if (isLoggable(android.util.Log.WARN)) {
      android.util.Log.w(TAG, msg, tr);
    }
  }
}
