/*
 * Stand-in for the Android support library's grid layout manager (android.support.v7.widget.af):
 * places a RecyclerView's items row by row in spanCount equal columns; a row is as high as its
 * highest item. Each item is inset by its decoration offsets.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class af extends RecyclerView.LayoutManager {

	private final int spanCount;

	public af(Context context, int spanCount) {
		// A spanCount below 1 is not rejected here, unlike the support grid, which throws
		// IllegalArgumentException.
		this.spanCount = spanCount;
	}

	@Override
	int measureChildren(RecyclerView parent, int width) {
		// Integer division drops the remainder (1000px over 3 spans: 333px cells, 1px spare); the
		// support grid spreads it over the columns.
		int cellWidth = width / spanCount;
		int height = 0;
		int rowHeight = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			Rect off = parent.offsetsOf(child);
			int childWidth = Math.max(0, cellWidth - off.left - off.right);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int heightSpec = lp.height >= 0
					? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), heightSpec);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + off.top + off.bottom);
			if (i % spanCount == spanCount - 1 || i == parent.getChildCount() - 1) {
				height += rowHeight;
				rowHeight = 0;
			}
		}
		return height;
	}

	@Override
	void layoutChildren(RecyclerView parent, int width) {
		int cellWidth = width / spanCount;
		int top = parent.getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			Rect off = parent.offsetsOf(child);
			int left = parent.getPaddingLeft() + (i % spanCount) * cellWidth + off.left;
			child.layout(left, top + off.top, left + child.getMeasuredWidth(), top + off.top + child.getMeasuredHeight());
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + off.top + off.bottom);
			if (i % spanCount == spanCount - 1) {
				top += rowHeight;
				rowHeight = 0;
			}
		}
	}
}
