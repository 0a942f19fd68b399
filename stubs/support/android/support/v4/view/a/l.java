/*
 * Stand-in for the Android support library (accessibility compat, Jelly Bean part): builds a
 * platform AccessibilityNodeProvider that hands its calls to k.java's bridge l.a.
 */
package android.support.v4.view.a;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

class l {

	interface a {
		Object a(int virtualViewId);

		List<Object> a(String text, int virtualViewId);

		boolean a(int virtualViewId, int action, Bundle arguments);
	}

	public static Object a(a bridge) {
		return new Provider(bridge);
	}

	static class Provider extends AccessibilityNodeProvider {
		private final a bridge;

		Provider(a bridge) {
			this.bridge = bridge;
		}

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
	}
}
