/*
 * Stand-in for the Android support library (accessibility compat, API 15 part): the max scroll
 * values that n.java sets on a platform AccessibilityRecord.
 */
package android.support.v4.view.a;

import android.view.accessibility.AccessibilityRecord;

class p {

	public static void a(Object recordObject, int maxScrollX) {
		((AccessibilityRecord) recordObject).setMaxScrollX(maxScrollX);
	}

	public static void b(Object recordObject, int maxScrollY) {
		((AccessibilityRecord) recordObject).setMaxScrollY(maxScrollY);
	}
}
