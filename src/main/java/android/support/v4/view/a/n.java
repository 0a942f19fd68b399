package android.support.v4.view.a;

import android.os.Build;
import android.view.View;

public class n {

	private static c IMPL;

	static {
		if (Build.VERSION.SDK_INT >= 16) {
			IMPL = new d();
		} else if (Build.VERSION.SDK_INT >= 15) {
			IMPL = new b();
		} else if (Build.VERSION.SDK_INT >= 14) {
			IMPL = new a();
		} else {
			IMPL = new e();
		}
	}

	public static n a() {
		return new n(IMPL.a());
	}

	public void b(int fromIndex) {
		IMPL.a(mRecord, fromIndex);
	}

	private final Object mRecord;

	public n(Object record) {
		this.mRecord = record;
	}

	public void setSource(View view) {
		IMPL.a(mRecord, view);
	}

	public void a(boolean scrollable) {
		IMPL.a(mRecord, scrollable);
	}

	public void a(int itemCount) {
		IMPL.b(mRecord, itemCount);
	}

	public void d(int scrollX) {
		IMPL.c(mRecord, scrollX);
	}

	public void e(int scrollY) {
		IMPL.d(mRecord, scrollY);
	}

	public void c(int toIndex) {
		IMPL.e(mRecord, toIndex);
	}

	public void f(int maxScrollX) {
		IMPL.f(mRecord, maxScrollX);
	}

	public void g(int maxScrollY) {
		IMPL.g(mRecord, maxScrollY);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;
		n other = (n) obj;
		if (mRecord == null) {
			if (other.mRecord != null)
				return false;
		} else if (!mRecord.equals(other.mRecord))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return (mRecord == null) ? 0 : mRecord.hashCode();
	}

	static interface c {

		void a(Object recordObject, int fromIndex);

		Object a();

		void a(Object recordObject, View view);

		void a(Object recordObject, boolean scrollable);

		void b(Object recordObject, int itemCount);

		void c(Object recordObject, int scrollX);

		void d(Object recordObject, int scrollY);

		void e(Object recordObject, int toIndex);

		void f(Object recordObject, int maxScrollX);

		void g(Object recordObject, int maxScrollY);

	}

	static class e implements c {
		@Override
		public Object a() {
			return null;
		}

		@Override
		public void a(Object recordObject, View view) {
		}

		@Override
		public void a(Object recordObject, boolean scrollable) {
		}

		@Override
		public void b(Object recordObject, int itemCount) {
		}

		@Override
		public void c(Object recordObject, int scrollX) {
		}

		@Override
		public void d(Object recordObject, int scrollY) {
		}

		@Override
		public void e(Object recordObject, int toIndex) {
		}

		@Override
		public void a(Object recordObject, int fromIndex) {
		}

		@Override
		public void f(Object recordObject, int maxScrollX) {

		}

		@Override
		public void g(Object recordObject, int maxScrollY) {

		}
	}

	static class a extends e {

		@Override
		public Object a() {
			return o.a();
		}

		@Override
		public void a(Object recordObject, int fromIndex) {
			o.a(recordObject, fromIndex);
		}

		@Override
		public void a(Object recordObject, View view) {
			o.a(recordObject, view);
		}

		@Override
		public void a(Object recordObject, boolean scrollable) {
			o.a(recordObject, scrollable);
		}

		@Override
		public void b(Object recordObject, int itemCount) {
			o.b(recordObject, itemCount);
		}

		@Override
		public void c(Object recordObject, int scrollX) {
			o.c(recordObject, scrollX);
		}

		@Override
		public void d(Object recordObject, int scrollY) {
			o.d(recordObject, scrollY);
		}

		@Override
		public void e(Object recordObject, int toIndex) {
			o.e(recordObject, toIndex);
		}
	}

	static class b extends a {
		@Override
		public void f(Object recordObject, int maxScrollX) {
			p.a(recordObject, maxScrollX);
		}

		@Override
		public void g(Object recordObject, int maxScrollY) {
			p.b(recordObject, maxScrollY);
		}
	}

	static class d extends b {
	}
}
