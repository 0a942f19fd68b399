/*
 * Static helpers for dp conversion, number and resource formatting, coloured spans, soft-keyboard
 * control, empty checks and manifest meta-data. Several of them read resources through
 * LoanApp.getInstance() instead of a passed context.
 */
package cn.telvotro.android.loan.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.telvotro.android.loan.LoanApp;

import java.text.DecimalFormat;
import java.util.Locale;

public class AppUtils {

    /**
     * The int cast truncates: 10 dp at density 1.5 gives 15, but 0.5 dp gives 0.
     */
    public static int dpToPx(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, LoanApp.getInstance().getResources().getDisplayMetrics());
    }

    public static CharSequence formatColoredResource(Context context,
            int resStringId, String value, int centerTextColor,
            int centerTextSize) {

        String template = context.getResources().getString(resStringId);
        // Null, empty or literal "null" values print as a dash.
        if (isEmpty(value)) {
            value = "-";
        }

        String text = String.format(Locale.CHINA, template, value);

        // The formatted text goes to SpanFormatter with marker {} and the given colour and size,
        // and the built CharSequence is returned.
        return SpanFormatter.of(text)
                .marker("{}")
                .color(centerTextColor)
                .size(centerTextSize)
                .build();
    }

    public static CharSequence formatColoredText(String template, int centerTextColor,
            int centerTextSize) {

        // Like formatColoredResource, but with no format step and no dash substitution.
        return SpanFormatter.of(template)
                .marker("{}")
                .color(centerTextColor)
                .size(centerTextSize)
                .build();
    }

    public static String formatTwoDecimals(double number) {
        // Always two decimals and no grouping: 0.5 gives 0.50 and 1234.567 gives 1234.57;
        // separators follow the default locale.
        DecimalFormat format = new DecimalFormat("#########0.00");
        return format.format(number);
    }

    public static String formatResource(int resID, String arg) {
        String template = LoanApp.getInstance().getResources().getString(resID);
        return String.format(Locale.CHINESE, template, arg);
    }

    public static String formatResource(int resID, String arg1, String arg2) {
        // String.format throws if the template needs more than two arguments.
        String template = LoanApp.getInstance().getResources().getString(resID);
        return String.format(Locale.CHINESE, template, arg1, arg2);
    }

    /**
     * Does nothing when no view has focus or the focused window has no token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && activity.getCurrentFocus() != null) {
            IBinder token = activity.getCurrentFocus().getWindowToken();
            if (token != null) {
                imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static boolean isEmpty(Object object) {
        // Calls equals on the object, so a String "" or "null" is empty, while other types
        // normally count as empty only when null.
        return object == null || object.equals("") || object.equals("null");
    }

    public static boolean isEmpty(String str) {
        // The text "null" also counts, as produced by concatenating a null reference.
        return str == null || "".equals(str) || "null".equals(str);
    }

    public static boolean isNotEmpty(Object object) {
        // Always routes through the Object overload, which gives the same result for strings.
        return !isEmpty(object);
    }

    public static String formatThousands(double number) {
        // Grouped by thousands with at most two decimals: 1234567.5 gives 1,234,567.5, and 12.0
        // gives 12.
        DecimalFormat format = new DecimalFormat("#,###,###,##0.##");
        return format.format(number);
    }

    /**
     * Any exception, such as one from an absent meta-data bundle, is caught and leaves the empty
     * default; a missing or non-string key gives null.
     */
    public static String getMetaDataString(String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = LoanApp.getInstance().getPackageManager()
                    .getApplicationInfo(LoanApp.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void showInputMethod(View view) {
        // Focus is requested first, so the input method has a target view.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }
}
