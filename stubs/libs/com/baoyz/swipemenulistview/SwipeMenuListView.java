// Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview): a ListView whose rows, swiped left,
// show the menu the SwipeMenuCreator made for the row's view type. A tap on a menu item calls the
// OnMenuItemClickListener and closes the menu unless the listener returns true.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Only left swipes are handled here, whereas the library also offers setSwipeDirection for right
 * swipes and smoothOpenMenu to open a row from code.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        /** A swipe on the row at position starts. */
        void a(int position);

        /** The swipe ends. */
        void b(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downScroll;
    private boolean swiping;
    private SwipeMenuLayout touchRow;
    private SwipeMenuLayout openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.getMenu(), index);
        if (!keepOpen) {
            row.close();
            if (openRow == row) {
                openRow = null;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onTouchEvent(ev);
    }

    /**
     * Follows a horizontal drag on a row that has a menu; true while the drag is a swipe.
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchRow = child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).getMenuWidth() > 0
                        ? (SwipeMenuLayout) child : null;
                if (openRow != null && openRow != touchRow) {
                    openRow.close();
                    openRow = null;
                }
                downScroll = touchRow == null ? 0 : touchRow.getScrollX();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!swiping && touchRow != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (swipeListener != null) {
                        swipeListener.a(touchRow.position);
                    }
                }
                if (swiping) {
                    touchRow.scrollMenu(downScroll - (int) dx);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // Only the distance dragged decides here, whereas the library also opens or closes
                // a row on a quick fling.
                if (touchRow.getScrollX() > touchRow.getMenuWidth() / 2) {
                    touchRow.open();
                    openRow = touchRow;
                } else {
                    touchRow.close();
                    if (openRow == touchRow) {
                        openRow = null;
                    }
                }
                if (swipeListener != null) {
                    swipeListener.b(touchRow.position);
                }
                return true;
        }
        return false;
    }

    /**
     * Puts each row of the app's adapter into a SwipeMenuLayout with the menu for its view type.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = (SwipeMenuLayout) convertView;
            View content = adapter.getView(position, row == null ? null : row.getContent(), parent);
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeMenuLayout(getContext(), content, menu, SwipeMenuListView.this);
            } else if (row.getContent() != content) {
                row.setContent(content);
            }
            row.position = position;
            row.close();
            if (openRow == row) {
                openRow = null;
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
