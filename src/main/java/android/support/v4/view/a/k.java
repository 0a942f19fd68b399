/*
 * Base node-provider type whose four query methods return null or false until a subclass overrides
 * them. The no-argument constructor asks the SDK-selected IMPL for a platform object that wraps an
 * anonymous callback routing every query back into this instance, and a() hands that object out.
 * On API 16 to 18 the callback forwards node lookup, text search and actions; on API 19 and up it
 * also forwards b(focus); below 16 no object is built and mProvider is null. Each c result is
 * unwrapped with c.a(), so the platform side only receives plain objects.
 */
package android.support.v4.view.a;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class k {

	private final Object mProvider;

	public c a(int virtualViewId) {
		return null;
	}

	public c b(int focus) {
		return null;
	}

	public List<c> a(String text,
													int virtualViewId) {
		return null;
	}

	public boolean a(int virtualViewId, int action, Bundle arguments) {
		return false;
	}

	/**
	 * Depends on IMPL already being set, which holds because the static block finishes during
	 * class initialization, before any constructor runs.
	 */
	public k() {
		mProvider = IMPL.newAccessibilityNodeProviderBridge(this);
	}

	/**
	 * Stores the given object unchanged; no callback object is created here, so queries on it are
	 * not routed through this instance's overrides.
	 */
	public k(Object provider) {
		mProvider = provider;
	}

	public Object a() {
		return mProvider;
	}

	private static AccessibilityNodeProviderImpl IMPL;

	static {
		if (Build.VERSION.SDK_INT >= 19) {
			IMPL = new AccessibilityNodeProviderKitKatImpl();
		} else if (Build.VERSION.SDK_INT >= 16) {
			IMPL = new AccessibilityNodeProviderJellyBeanImpl();
		} else {
			IMPL = new AccessibilityNodeProviderStubImpl();
		}
	}

	interface AccessibilityNodeProviderImpl {
		public Object newAccessibilityNodeProviderBridge(k compat);
	}

	static class AccessibilityNodeProviderStubImpl implements AccessibilityNodeProviderImpl {
		@Override
		public Object newAccessibilityNodeProviderBridge(k compat) {
			return null;
		}
	}

	static class AccessibilityNodeProviderJellyBeanImpl extends AccessibilityNodeProviderStubImpl {
		@Override
		public Object newAccessibilityNodeProviderBridge(final k provider) {
			return l.a(new l.a() {

				@Override
				public Object a(int virtualViewId) {
					c compat = provider
							.a(virtualViewId);
					// A subclass returning null for an unknown id passes null through, instead of
					// a() being called on null.
					return compat == null ? null : compat.a();
				}

				@Override
				public List<Object> a(String text, int virtualViewId) {
					List<c> compats = provider
							.a(text,
									virtualViewId);
					List<Object> results = new ArrayList<Object>();
					// A null list from the subclass becomes an empty result rather than null, and
					// the order of the entries is kept.
					int size = compats == null ? 0 : compats.size();
					for (int i = 0; i < size; i++) {
						results.add(compats.get(i).a());
					}
					return results;
				}

				@Override
				public boolean a(int virtualViewId, int action,
								 Bundle arguments) {
					return provider.a(virtualViewId, action,
							arguments);
				}
			});
		}
	}

	static class AccessibilityNodeProviderKitKatImpl extends AccessibilityNodeProviderStubImpl {
		@Override
		public Object newAccessibilityNodeProviderBridge(final k compat) {
			return m.a(new m.a() {
				@Override
				public Object a(int virtualViewId) {
					c info = compat
							.a(virtualViewId);
					return info == null ? null : info.a();
				}

				@Override
				public List<Object> a(String text, int virtualViewId) {
					List<c> compats = compat
							.a(text,
									virtualViewId);
					List<Object> results = new ArrayList<Object>();
					int size = compats == null ? 0 : compats.size();
					for (int i = 0; i < size; i++) {
						results.add(compats.get(i).a());
					}
					return results;
				}

				@Override
				public boolean a(int virtualViewId, int action,
								 Bundle arguments) {
					return compat.a(virtualViewId, action,
							arguments);
				}

				// Focus lookup is forwarded only by this API 19 callback; the API 16 one has no
				// such override, so b(focus) is never reached there.
				@Override
				public Object b(int focus) {
					c info = compat.b(focus);
					return info == null ? null : info.a();
				}
			});
		}
	}

}
