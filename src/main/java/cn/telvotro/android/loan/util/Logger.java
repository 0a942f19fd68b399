package cn.telvotro.android.loan.util;

import android.util.Log;

/**
 * Writes messages at warning level under tag "debug", gated by the static enabled flag.
 */
public class Logger {
  public static boolean enabled = true;
  private static String tag = "debug";

  /**
   * A null message is logged as "debug_empty".
   */
  public static void logLong(Object msg) {
    if (enabled) {
      String s;
      if (msg != null)
        s = msg.toString();
      else
        s = "debug_empty";
      int length = s.length();
      // A 7000-character message is split into 0–3000, 3000–6000 and 6000–7000.
      int max = 3000;
      // Log in chunks so long messages are not cut off
      for (int i = 0; i < length; i += max) {
        int min = i + max >= length ? length : i + max;
        Log.w(tag, s.substring(i, min));
      }
    }
  }

  public static void logPair(String key, String val) {
    if (enabled) {
      logLong(key + ":" + val);
    }
  }

}
