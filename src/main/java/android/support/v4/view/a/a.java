/*
 * Exposes static helpers over AccessibilityEvent that send content-change-type reads and writes
 * through one implementation, chosen once at class load from Build.VERSION.SDK_INT. On API 19 and
 * up the calls are passed to b. On every lower level the stub behaviour applies: reads return 0
 * and writes are dropped, because the ICS class adds nothing over the stub. a(event) wraps the
 * event in an n record and never goes through IMPL.
 */
package android.support.v4.view.a;

import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class a {

	public static n a(AccessibilityEvent event) {
		return new n(event);
	}
	public static int b(AccessibilityEvent event) {
		return IMPL.getContentChangeTypes(event);
	}
	public static void a(AccessibilityEvent event, int changeTypes) {
		IMPL.setContentChangeTypes(event, changeTypes);
	}
	/**
	 * Declared after the methods but assigned in the static block, which runs during class
	 * initialization before any of the static methods can be called.
	 */
	private static AccessibilityEventVersionImpl IMPL;

	static {
		if (Build.VERSION.SDK_INT >= 19) {
			IMPL = new AccessibilityEventKitKatImpl();
		} else if (Build.VERSION.SDK_INT >= 14) {
			IMPL = new AccessibilityEventIcsImpl();
		} else {
			IMPL = new AccessibilityEventStubImpl();
		}
	}

	interface AccessibilityEventVersionImpl {
		public int getContentChangeTypes(AccessibilityEvent event);
		public void setContentChangeTypes(AccessibilityEvent event, int changeTypes);
	}

	static class AccessibilityEventStubImpl implements AccessibilityEventVersionImpl {
		@Override
		public int getContentChangeTypes(AccessibilityEvent event) {
			return 0;
		}
		@Override
		public void setContentChangeTypes(AccessibilityEvent event, int changeTypes) {
		}
	}

	static class AccessibilityEventIcsImpl extends AccessibilityEventStubImpl {
	}

	static class AccessibilityEventKitKatImpl extends AccessibilityEventIcsImpl {
		@Override
		public int getContentChangeTypes(AccessibilityEvent event) {
			return b.a(event);
		}
		@Override
		public void setContentChangeTypes(AccessibilityEvent event, int changeTypes) {
			b.a(event, changeTypes);
		}
	}
}
