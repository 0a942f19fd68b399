/*
 * Stand-in for the Android support library (accessibility compat, KitKat part): builds a platform
 * AccessibilityNodeProvider that hands its calls, including findFocus, to k.java's bridge m.a.
 */
package android.support.v4.view.a;

import android.view.accessibility.AccessibilityNodeInfo;

class m {

	interface a extends l.a {
		Object b(int focus);
	}

	public static Object a(final a bridge) {
		return new l.Provider(bridge) {
			@Override
			public AccessibilityNodeInfo findFocus(int focus) {
				return (AccessibilityNodeInfo) bridge.b(focus);
			}
		};
	}
}
