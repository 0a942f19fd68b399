/*
 * Stand-in for the Android support library (accessibility compat, KitKat part): builds a platform
 * AccessibilityNodeProvider that hands its calls, including findFocus, to k.java's bridge m.a.
 */
package android.support.v4.view.a;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

class m {

	interface a {
		Object a(int virtualViewId);

		List<Object> a(String text, int virtualViewId);

		boolean a(int virtualViewId, int action, Bundle arguments);

		Object b(int focus);
	}

	public static Object a(final a bridge) {
		return new AccessibilityNodeProvider() {
			@Override
			public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
				return (AccessibilityNodeInfo) bridge.a(virtualViewId);
			}

			@Override
			@SuppressWarnings("unchecked")
			public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
				return (List<AccessibilityNodeInfo>) (List<?>) bridge.a(text, virtualViewId);
			}

			@Override
			public boolean performAction(int virtualViewId, int action, Bundle arguments) {
				return bridge.a(virtualViewId, action, arguments);
			}

			@Override
			public AccessibilityNodeInfo findFocus(int focus) {
				return (AccessibilityNodeInfo) bridge.b(focus);
			}
		};
	}
}
