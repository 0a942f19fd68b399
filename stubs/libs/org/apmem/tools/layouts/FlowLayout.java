// Replacement for the FlowLayout library (org.apmem.tools.layouts): lays its children out left to right, starting a
// new row when the next child does not fit, with the children's margins kept. A child's gravity (FlowLayout.a's
// e(gravity)) places it vertically within its row; a child with MATCH_PARENT height fills its row.
package org.apmem.tools.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    public static class a extends MarginLayoutParams {

        int gravity = Gravity.TOP;
        int x;
        int y;
        int rowHeight;

        public a(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public a(int width, int height) {
            super(width, height);
        }

        public a(ViewGroup.LayoutParams source) {
            super(source);
        }

        /** The child's gravity in its row. */
        public void e(int gravity) {
            this.gravity = gravity;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int rowStart = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int top = getPaddingTop();
        int widest = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            a lp = (a) child.getLayoutParams();
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            int childHeightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (rowWidth > 0 && rowWidth + w > maxWidth) {
                finishRow(rowStart, i, rowHeight);
                widest = Math.max(widest, rowWidth);
                top += rowHeight;
                rowStart = i;
                rowWidth = 0;
                rowHeight = 0;
            }
            lp.x = getPaddingLeft() + rowWidth + lp.leftMargin;
            lp.y = top;
            rowWidth += w;
            rowHeight = Math.max(rowHeight, h);
        }
        finishRow(rowStart, count, rowHeight);
        widest = Math.max(widest, rowWidth);
        top += rowHeight;
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(top + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Gives children [from, to) their row's height; MATCH_PARENT heights are measured again to fill it.
     */
    private void finishRow(int from, int to, int rowHeight) {
        for (int i = from; i < to; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            a lp = (a) child.getLayoutParams();
            lp.rowHeight = rowHeight;
            if (lp.height == LayoutParams.MATCH_PARENT) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(rowHeight - lp.topMargin - lp.bottomMargin, 0),
                                MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            a lp = (a) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int space = lp.rowHeight - lp.topMargin - lp.bottomMargin - h;
            int top = lp.y + lp.topMargin;
            switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    top += space / 2;
                    break;
                case Gravity.BOTTOM:
                    top += space;
                    break;
            }
            child.layout(lp.x, top, lp.x + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof a;
    }

    @Override
    protected a generateDefaultLayoutParams() {
        return new a(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public a generateLayoutParams(AttributeSet attrs) {
        return new a(getContext(), attrs);
    }

    @Override
    protected a generateLayoutParams(ViewGroup.LayoutParams p) {
        return new a(p);
    }
}
