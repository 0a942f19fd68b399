/*
 * Static helpers that each cast an untyped record to AccessibilityRecord and make one platform
 * call on it. n's ICS implementation calls them, so n itself never names AccessibilityRecord.
 * Passing anything that is not an AccessibilityRecord throws ClassCastException.
 */
package android.support.v4.view.a;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

class o {

	public static Object a() {
		return AccessibilityRecord.obtain();
	}

	public static void a(Object recordObject, View view) {
		AccessibilityRecord record = (AccessibilityRecord) recordObject;
		record.setSource(view);
	}

	public static void a(Object recordObject, boolean scrollable) {
		AccessibilityRecord record = (AccessibilityRecord) recordObject;
		record.setScrollable(scrollable);
	}

	public static void b(Object recordObject, int itemCount) {
		AccessibilityRecord record = (AccessibilityRecord) recordObject;
		record.setItemCount(itemCount);
	}

	public static void c(Object recordObject, int scrollX) {
		AccessibilityRecord record = (AccessibilityRecord) recordObject;
		record.setScrollX(scrollX);
	}

	public static void d(Object recordObject, int scrollY) {
		AccessibilityRecord record = (AccessibilityRecord) recordObject;
		record.setScrollY(scrollY);
	}

	public static void e(Object recordObject, int toIndex) {
		AccessibilityRecord record = (AccessibilityRecord) recordObject;
		record.setToIndex(toIndex);
	}

	/**
	 * Overloads share a name: the int form of a sets the from index, a(Object, View) sets the
	 * source, and a(Object, boolean) sets scrollability; b through e set item count, scroll X,
	 * scroll Y and to index.
	 */
	public static void a(Object recordObject, int fromIndex) {
		AccessibilityRecord record = (AccessibilityRecord) recordObject;
		record.setFromIndex(fromIndex);
	}
}
