package android.support.v4.view.a;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class k {

	private final Object mProvider;

	public android.support.v4.view.a.c a(int virtualViewId) {
		return null;
	}

	public android.support.v4.view.a.c b(int focus) {
		return null;
	}

	public List<android.support.v4.view.a.c> a(String text,
													int virtualViewId) {
		return null;
	}

	public boolean a(int virtualViewId, int action, Bundle arguments) {
		return false;
	}

	public k() {
		mProvider = IMPL.a(this);
	}

	public k(Object provider) {
		mProvider = provider;
	}

	public Object a() {
		return mProvider;
	}

	private static a IMPL;

	static {
		if (Build.VERSION.SDK_INT >= 19) {
			IMPL = new c();
		} else if (Build.VERSION.SDK_INT >= 16) {
			IMPL = new b();
		} else {
			IMPL = new d();
		}
	}

	interface a {
		public Object a(k compat);
	}

	static class d implements a {
		@Override
		public Object a(k compat) {
			return null;
		}
	}

	static class b extends d {
		@Override
		public Object a(final k provider) {
			return l.a(new l.a() {

				@Override
				public Object a(int virtualViewId) {
					android.support.v4.view.a.c compat = provider
							.a(virtualViewId);
					return compat == null ? null : compat.a();
				}

				@Override
				public List<Object> a(String text, int virtualViewId) {
					List<android.support.v4.view.a.c> compats = provider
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
					return provider.a(virtualViewId, action,
							arguments);
				}
			});
		}
	}

	static class c extends d {
		@Override
		public Object a(final k compat) {
			return m.a(new m.a() {
				@Override
				public Object a(int virtualViewId) {
					android.support.v4.view.a.c c = compat
							.a(virtualViewId);
					return c == null ? null : c.a();
				}

				@Override
				public List<Object> a(String text, int virtualViewId) {
					List<android.support.v4.view.a.c> compats = compat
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

				@Override
				public Object b(int focus) {
					android.support.v4.view.a.c c = compat.b(focus);
					return c == null ? null : c.a();
				}
			});
		}
	}

}
