/*
 * Checks loan amounts and phone numbers against fixed patterns.
 */
package cn.telvotro.android.loan.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

  /**
   * Accepts multiples of 100 from 100 to 9999900 with no leading zero: "500" passes, while "550"
   * and "0500" fail.
   */
  public static boolean isValidAmount(String amount) {
    if (AppUtils.isEmpty(amount)) {
      return false;
    }
    Pattern pattern = Pattern.compile("^[1-9][0-9]{0,4}00$");
    Matcher matcher = pattern.matcher(amount);
    return matcher.matches();
  }

  /**
   * Accepts exactly 11 digits starting with 1.
   */
  public static boolean isValidPhone(String phone) {
    Pattern pattern = Pattern.compile("^1\\d{10}$");
    Matcher matcher = pattern.matcher(phone);
    return matcher.matches();
  }

}
