/*
 * Reads device and package facts from the LoanApp context, used for request headers and cookies.
 * The device id is kept in a static field once a non-empty value is read.
 */
package cn.telvotro.android.loan.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.telvotro.android.loan.LoanApp;

public class DeviceUtil {
  private static String deviceId;

  /**
   * A null or empty result is not kept, so the telephony service is asked again on the next call.
   */
  public static String getDeviceId() {
    if (TextUtils.isEmpty(deviceId)) {
      deviceId =
              ((TelephonyManager) LoanApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE))
                      .getDeviceId();
    }
    return deviceId;
  }

  /**
   * Reads the app's UMENG_CHANNEL meta-data entry; any failure, including absent meta-data, yields
   * "".
   */
  public static String getChannel() {
    Object channel = "";
    try {
      channel = LoanApp.getInstance()
              .getPackageManager()
              .getApplicationInfo(LoanApp.getInstance()
                              .getPackageName(),
                      PackageManager.GET_META_DATA)
              .metaData.get("UMENG_CHANNEL");
    } catch (Exception e) {

    }
    return channel != null ? channel.toString() : "";
  }

  public static int getScreenWidth() {
    return LoanApp.getInstance().getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * Returns null when the package lookup fails, after logging the message.
   */
  public static String getVersionName() {
    String versionName = null;
    try {
      PackageInfo packageInfo =
              LoanApp.getInstance()
                      .getPackageManager()
                      .getPackageInfo(LoanApp.getInstance().getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logLong(e.getMessage());
    }
    return versionName;
  }

  /**
   * A null view is ignored.
   */
  public static final void hideIME(View view) {
    if (view != null) {
      InputMethodManager imm =
              (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
}
