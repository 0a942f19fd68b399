/*
 * Wraps an opaque record object and forwards each setter to a static IMPL picked once by SDK
 * level. API 15 and up support every setter, including the max scroll values. API 14 supports
 * everything except max scroll. Below 14 every setter is a no-op and a() wraps null. Equality and
 * hashing go to the wrapped record, so two wrappers around the same record compare equal.
 */
package android.support.v4.view.a;

import android.os.Build;
import android.view.View;

public class n {

	private static AccessibilityRecordImpl IMPL;

	static {
		if (Build.VERSION.SDK_INT >= 16) {
			IMPL = new AccessibilityRecordJellyBeanImpl();
		} else if (Build.VERSION.SDK_INT >= 15) {
			IMPL = new AccessibilityRecordIcsMr1Impl();
		} else if (Build.VERSION.SDK_INT >= 14) {
			IMPL = new AccessibilityRecordIcsImpl();
		} else {
			IMPL = new AccessibilityRecordStubImpl();
		}
	}

	/**
	 * Gets a new record through IMPL; below API 14 obtain returns null, so the wrapper holds null
	 * and every later setter on it does nothing.
	 */
	public static n a() {
		return new n(IMPL.obtain());
	}

	/**
	 * Every setter passes the stored record unchanged; the ICS implementation casts it to
	 * AccessibilityRecord in o, so the record must be of that type on API 14 and up.
	 */
	public void b(int fromIndex) {
		IMPL.setFromIndex(mRecord, fromIndex);
	}

	/**
	 * May be null, either from the stub obtain or from a caller passing null; equals and hashCode
	 * both handle that case.
	 */
	private final Object mRecord;

	public n(Object record) {
		this.mRecord = record;
	}

	public void setSource(View view) {
		IMPL.setSource(mRecord, view);
	}

	/**
	 * a(boolean) and a(int) are separate overloads: the boolean one sets scrollability, and the
	 * int one below sets the item count, not a scroll value.
	 */
	public void a(boolean scrollable) {
		IMPL.setScrollable(mRecord, scrollable);
	}

	public void a(int itemCount) {
		IMPL.setItemCount(mRecord, itemCount);
	}

	public void d(int scrollX) {
		IMPL.setScrollX(mRecord, scrollX);
	}

	public void e(int scrollY) {
		IMPL.setScrollY(mRecord, scrollY);
	}

	public void c(int toIndex) {
		IMPL.setToIndex(mRecord, toIndex);
	}

	public void f(int maxScrollX) {
		IMPL.setMaxScrollX(mRecord, maxScrollX);
	}

	public void g(int maxScrollY) {
		IMPL.setMaxScrollY(mRecord, maxScrollY);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		// Uses exact class comparison rather than instanceof, so a subclass wrapper is never equal
		// to a plain n, even around the same record.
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
		// Consistent with equals: a null record hashes to 0, otherwise the record's own hash is
		// used, so two wrappers of one record share a hash.
		return (mRecord == null) ? 0 : mRecord.hashCode();
	}

	static interface AccessibilityRecordImpl {

		void setFromIndex(Object recordObject, int fromIndex);

		Object obtain();

		void setSource(Object recordObject, View view);

		void setScrollable(Object recordObject, boolean scrollable);

		void setItemCount(Object recordObject, int itemCount);

		void setScrollX(Object recordObject, int scrollX);

		void setScrollY(Object recordObject, int scrollY);

		void setToIndex(Object recordObject, int toIndex);

		void setMaxScrollX(Object recordObject, int maxScrollX);

		void setMaxScrollY(Object recordObject, int maxScrollY);

	}

	static class AccessibilityRecordStubImpl implements AccessibilityRecordImpl {
		@Override
		public Object obtain() {
			return null;
		}

		@Override
		public void setSource(Object recordObject, View view) {
		}

		@Override
		public void setScrollable(Object recordObject, boolean scrollable) {
		}

		@Override
		public void setItemCount(Object recordObject, int itemCount) {
		}

		@Override
		public void setScrollX(Object recordObject, int scrollX) {
		}

		@Override
		public void setScrollY(Object recordObject, int scrollY) {
		}

		@Override
		public void setToIndex(Object recordObject, int toIndex) {
		}

		@Override
		public void setFromIndex(Object recordObject, int fromIndex) {
		}

		@Override
		public void setMaxScrollX(Object recordObject, int maxScrollX) {

		}

		@Override
		public void setMaxScrollY(Object recordObject, int maxScrollY) {

		}
	}

	/**
	 * Used on API 14. The max scroll setters are inherited from the stub, so they are silently
	 * ignored at this level.
	 */
	static class AccessibilityRecordIcsImpl extends AccessibilityRecordStubImpl {

		@Override
		public Object obtain() {
			return o.a();
		}

		@Override
		public void setFromIndex(Object recordObject, int fromIndex) {
			o.a(recordObject, fromIndex);
		}

		@Override
		public void setSource(Object recordObject, View view) {
			o.a(recordObject, view);
		}

		@Override
		public void setScrollable(Object recordObject, boolean scrollable) {
			o.a(recordObject, scrollable);
		}

		@Override
		public void setItemCount(Object recordObject, int itemCount) {
			o.b(recordObject, itemCount);
		}

		@Override
		public void setScrollX(Object recordObject, int scrollX) {
			o.c(recordObject, scrollX);
		}

		@Override
		public void setScrollY(Object recordObject, int scrollY) {
			o.d(recordObject, scrollY);
		}

		@Override
		public void setToIndex(Object recordObject, int toIndex) {
			o.e(recordObject, toIndex);
		}
	}

	/**
	 * Adds max scroll support on API 15 and up through p; every other call still goes through the
	 * ICS methods in o.
	 */
	static class AccessibilityRecordIcsMr1Impl extends AccessibilityRecordIcsImpl {
		@Override
		public void setMaxScrollX(Object recordObject, int maxScrollX) {
			p.a(recordObject, maxScrollX);
		}

		@Override
		public void setMaxScrollY(Object recordObject, int maxScrollY) {
			p.b(recordObject, maxScrollY);
		}
	}

	/**
	 * Chosen for API 16 and up but overrides nothing, so it behaves exactly like the MR1
	 * implementation.
	 */
	static class AccessibilityRecordJellyBeanImpl extends AccessibilityRecordIcsMr1Impl {
	}
}
