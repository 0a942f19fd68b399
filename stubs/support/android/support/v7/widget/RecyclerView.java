/*
 * Stand-in for the Android support library's RecyclerView (android.support.v7.widget.RecyclerView):
 * a ViewGroup that makes one child per adapter item (onCreateViewHolder + onBindViewHolder), again
 * on setAdapter and on notifyDataSetChanged, and lets its LayoutManager (af: a grid) measure and
 * place them, each item inset by the offsets its ItemDecorations give. No scrolling, no recycling.
 * Its height comes from its layout params, or wraps the items.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

	public static abstract class Adapter<VH extends ViewHolder> {
		private RecyclerView attached;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			if (attached != null) {
				// Every item gets a newly created holder each time, where the support class reuses
				// holders from its pool.
				attached.rebuild();
			}
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public static abstract class ItemDecoration {
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
		}
	}

	/** Measures and places the item views of a RecyclerView. */
	public static abstract class LayoutManager {
		/** Measures the children within the given width; returns the height they take. */
		abstract int measureChildren(RecyclerView parent, int width);

		/** Places the measured children. */
		abstract void layoutChildren(RecyclerView parent, int width);
	}

	private Adapter adapter;
	private LayoutManager layoutManager;
	private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		requestLayout();
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		// A null adapter throws NullPointerException here, while the support RecyclerView accepts
		// null to remove its adapter.
		adapter.attached = this;
		rebuild();
	}

	/** Adds an item decoration. */
	public void a(ItemDecoration decoration) {
		decorations.add(decoration);
		requestLayout();
	}

	public int getChildAdapterPosition(View child) {
		return indexOfChild(child);
	}

	@SuppressWarnings("unchecked")
	private void rebuild() {
		removeAllViews();
		for (int position = 0; position < adapter.getItemCount(); position++) {
			ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
			adapter.onBindViewHolder(holder, position);
			addView(holder.itemView);
		}
		requestLayout();
		invalidate();
	}

	/** The sum of the decorations' offsets for the child. */
	Rect offsetsOf(View child) {
		Rect total = new Rect();
		Rect one = new Rect();
		for (ItemDecoration decoration : decorations) {
			one.setEmpty();
			decoration.getItemOffsets(one, child, this);
			total.left += one.left;
			total.top += one.top;
			total.right += one.right;
			total.bottom += one.bottom;
		}
		return total;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int contentWidth = width - getPaddingLeft() - getPaddingRight();
		int contentHeight = layoutManager == null ? 0 : layoutManager.measureChildren(this, contentWidth);
		int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (layoutManager != null) {
			layoutManager.layoutChildren(this, r - l - getPaddingLeft() - getPaddingRight());
		}
	}
}
