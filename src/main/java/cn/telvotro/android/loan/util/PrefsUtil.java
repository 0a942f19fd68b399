/*
 * Wraps the private "user_info_pre" preferences, opened from LoanApp on first use; every write
 * uses commit, which blocks until stored.
 */
package cn.telvotro.android.loan.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.telvotro.android.loan.LoanApp;

public class PrefsUtil {

  private static SharedPreferences prefs;

  /**
   * Missing keys read as "" rather than null.
   */
  public static String getString(String key) {
    return getPrefs().getString(key, "");
  }

  /**
   * Removes every key, including the token that ApiClient sends.
   */
  public static void clearAll() {
    getPrefs().edit().clear().commit();
  }

  /**
   * The activity argument is not used.
   */
  public static void markFirstUpgrade(Activity context) {
    putString("KEY_FIRST_UPGRADE", "1");
  }

  public static void putString(String key, String value) {
    getPrefs().edit().putString(key, value).commit();
  }

  public static void putBoolean(String key, boolean value) {
    getPrefs().edit().putBoolean(key, value).commit();
  }

  private static SharedPreferences getPrefs() {
    if (prefs == null) {
      prefs = LoanApp.getInstance().getSharedPreferences("user_info_pre", Context.MODE_PRIVATE);
    }
    return prefs;
  }

  public static String getStringOrDefault(String key, String defaultValue) {
    return getPrefs().getString(key, defaultValue);
  }

  public static boolean getBoolean(String key) {
    return getPrefs().getBoolean(key, false);
  }
}
