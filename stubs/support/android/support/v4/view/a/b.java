/*
 * Stand-in for the Android support library (accessibility compat, KitKat part): what a.java calls on
 * API 19+. The int that a.java reads and writes on an event is its content change types, the event
 * field that API 19 added; the platform AccessibilityEvent keeps it.
 */
package android.support.v4.view.a;

import android.view.accessibility.AccessibilityEvent;

class b {

	public static int a(AccessibilityEvent event) {
		return event.getContentChangeTypes();
	}

	public static void a(AccessibilityEvent event, int types) {
		event.setContentChangeTypes(types);
	}
}
