/*
 * Stand-in for the Android support library (accessibility compat): wraps a platform
 * AccessibilityNodeInfo; a() hands back the wrapped platform object (what k.java returns to the
 * platform's node provider).
 */
package android.support.v4.view.a;

public class c {

	private final Object mInfo;

	/** info: a platform AccessibilityNodeInfo. */
	public c(Object info) {
		mInfo = info;
	}

	public Object a() {
		return mInfo;
	}
}
