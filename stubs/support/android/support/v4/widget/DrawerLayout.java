/*
 * Stand-in for the Android support library's DrawerLayout (android.support.v4.widget.DrawerLayout):
 * a content child filling the layout and drawer children placed by android:layout_gravity
 * (start/end). A closed drawer sits invisible just outside its edge; an open one lies over the
 * content at that edge. d/e/f/g(gravity) open, close, ask open, ask visible; no animation.
 * A tap outside an open drawer closes it.
 */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {

	/** Drawer callbacks: a(view, offset) slide offset, a(state) drag state (0 idle), opened, closed. */
	public interface f {
		void a(View drawerView, float slideOffset);

		void a(int newState);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public int gravity = Gravity.NO_GRAVITY;
		boolean open;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
			gravity = a.getInt(0, Gravity.NO_GRAVITY);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private f listener;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerListener(f listener) {
		this.listener = listener;
	}

	/** Opens the drawer at gravity. */
	public void d(int gravity) {
		// A missing drawer is ignored here, while the support DrawerLayout's openDrawer throws
		// IllegalArgumentException when no drawer has that gravity.
		View drawer = findDrawer(gravity);
		if (drawer != null) {
			setOpen(drawer, true);
		}
	}

	/** Closes the drawer at gravity. */
	public void e(int gravity) {
		// Also ignored here, where the support closeDrawer throws IllegalArgumentException.
		View drawer = findDrawer(gravity);
		if (drawer != null) {
			setOpen(drawer, false);
		}
	}

	/** Whether the drawer at gravity is open. */
	public boolean f(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && ((LayoutParams) drawer.getLayoutParams()).open;
	}

	/** Whether the drawer at gravity is visible (without animation: the same as open). */
	public boolean g(int gravity) {
		return f(gravity);
	}

	private void setOpen(View drawer, boolean open) {
		LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
		if (lp.open == open) {
			return;
		}
		lp.open = open;
		drawer.setVisibility(open ? VISIBLE : INVISIBLE);
		requestLayout();
		if (listener != null) {
			// The change is instant: the listener gets one slide offset of 1 or 0 and then the
			// idle state, where the support class animates, reporting many offsets and a settling
			// state first.
			listener.a(drawer, open ? 1f : 0f);
			if (open) {
				listener.onDrawerOpened(drawer);
			} else {
				listener.onDrawerClosed(drawer);
			}
			listener.a(0);
		}
	}

	private int edgeOf(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private boolean isDrawer(View child) {
		int edge = edgeOf(child);
		return edge == Gravity.LEFT || edge == Gravity.RIGHT;
	}

	private View findDrawer(int gravity) {
		int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && edgeOf(child) == edge) {
				return child;
			}
		}
		return null;
	}

	private View openDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && ((LayoutParams) child.getLayoutParams()).open) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (isDrawer(child)) {
			// an open drawer takes the touches within it, so they do not fall through to the content
			child.setClickable(true);
			if (!((LayoutParams) child.getLayoutParams()).open) {
				child.setVisibility(INVISIBLE);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (isDrawer(child)) {
				// A drawer may take up to the full width here; the support class always leaves at
				// least a 64dp strip of content beside an open drawer.
				child.measure(getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width),
						getChildMeasureSpec(exactHeight, lp.topMargin + lp.bottomMargin, LayoutParams.MATCH_PARENT));
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left;
			if (!isDrawer(child)) {
				left = lp.leftMargin;
			} else if (edgeOf(child) == Gravity.LEFT) {
				left = lp.open ? 0 : -w;
			} else {
				left = lp.open ? width - w : width;
			}
			child.layout(left, lp.topMargin, left + w, lp.topMargin + h);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View drawer = openDrawer();
		return drawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isInside(drawer, ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View drawer = openDrawer();
		if (drawer == null) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !isInside(drawer, ev)) {
			setOpen(drawer, false);
		}
		return true;
	}

	private boolean isInside(View child, MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		return x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
