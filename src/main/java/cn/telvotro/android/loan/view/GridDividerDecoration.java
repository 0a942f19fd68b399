/*
 * Works out each cell's left, right and top offsets from its adapter position. Gaps between
 * columns come out equal, and no gap lies at the outer edges or above the first row.
 */
package cn.telvotro.android.loan.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves spacePx between the cells of a grid of spanCount columns (between columns and between
 * rows, not at the outer edges). Each cell of a row gives up the same width.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int spanCount;

    public GridDividerDecoration(int spacePx, int spanCount) {
        this.space = spacePx;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // Taking the position mod spanCount assumes every item takes exactly one span.
        int column = position % spanCount;
        // With space 30 and spanCount 3, columns 0, 1 and 2 get left 0, 10, 20 and right 20, 10,
        // 0. Every cell gives up 20, and each inner gap is 20 + 10 = 30.
        outRect.left = column * space / spanCount;
        outRect.right = space - (column + 1) * space / spanCount;
        // Every row after the first gets the full space above it.
        outRect.top = position >= spanCount ? space : 0;
    }
}
