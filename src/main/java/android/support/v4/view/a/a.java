package android.support.v4.view.a;

import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class a {

	public static n a(AccessibilityEvent event) {
		return new n(event);
	}
	public static int b(AccessibilityEvent event) {
		return IMPL.a(event);
	}
	public static void a(AccessibilityEvent event, int index) {
		IMPL.a(event, index);
	}
	private static d IMPL;

	static {
		if (Build.VERSION.SDK_INT >= 19) {
			IMPL = new b();
		} else if (Build.VERSION.SDK_INT >= 14) {
			IMPL = new Api14Impl();
		} else {
			IMPL = new c();
		}
	}

	interface d {
		public int a(AccessibilityEvent event);
		public void a(AccessibilityEvent event, int index);
	}

	static class c implements d {
		@Override
		public int a(AccessibilityEvent event) {
			return 0;
		}
		@Override
		public void a(AccessibilityEvent event, int index) {
		}
	}

	static class Api14Impl extends c {
	}

	static class b extends Api14Impl {
		@Override
		public int a(AccessibilityEvent event) {
			return android.support.v4.view.a.b.a(event);
		}
		@Override
		public void a(AccessibilityEvent event, int index) {
			android.support.v4.view.a.b.a(event, index);
		}
	}
}
