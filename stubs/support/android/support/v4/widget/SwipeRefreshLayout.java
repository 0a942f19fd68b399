/*
 * Stand-in for the Android support library's SwipeRefreshLayout
 * (android.support.v4.widget.SwipeRefreshLayout): holds one content child. A downward drag of more
 * than 64dp that starts while the child cannot scroll up starts a refresh and calls the listener(s).
 * While refreshing, a ring in the first scheme colour is drawn at the top centre. setEnabled(false)
 * turns the gesture off.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup {

	public interface a {
		void a();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	private a listener;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private int[] colors = {Color.BLACK};

	private final int touchSlop;
	private final float density;
	private float downY;
	private boolean dragging;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		density = getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(a listener) {
		this.listener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setColorSchemeResources(int... colorResIds) {
		colors = new int[colorResIds.length];
		for (int i = 0; i < colorResIds.length; i++) {
			colors[i] = getContext().getColor(colorResIds[i]);
		}
		invalidate();
	}

	private View target() {
		return getChildAt(0);
	}

	private boolean canStartDrag() {
		return isEnabled() && !refreshing && getChildCount() > 0 && !target().canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			dragging = false;
		}
		if (!canStartDrag()) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (ev.getY() - downY > touchSlop) {
					dragging = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// nothing below took the touch: follow it ourselves when a pull may start
				if (!canStartDrag()) {
					return false;
				}
				downY = ev.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (ev.getY() - downY > touchSlop) {
					dragging = true;
				}
				return true;
			case MotionEvent.ACTION_UP:
				// The raw finger distance counts here; the support class damps the pull, so it
				// needs a longer move before a refresh starts.
				if (dragging && isEnabled() && !refreshing && ev.getY() - downY > 64 * density) {
					setRefreshing(true);
					if (listener != null) {
						listener.a();
					}
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				return true;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (getChildCount() > 0) {
			target().measure(
					MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			View child = target();
			child.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!refreshing) {
			return;
		}
		float radius = 20 * density;
		float cx = getWidth() / 2f;
		float cy = 16 * density + radius;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * density);
		// Only the first scheme colour is used and the ring stays still; the support spinner
		// animates and cycles through all the scheme colours.
		paint.setColor(colors[0]);
		float ring = radius * 0.6f;
		canvas.drawArc(new RectF(cx - ring, cy - ring, cx + ring, cy + ring), -90, 270, false, paint);
	}
}
