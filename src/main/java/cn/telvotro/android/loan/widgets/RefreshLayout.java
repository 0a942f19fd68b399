/*
 * Adds load-more to pull-to-refresh by listening to the ListView's scrolling. Three conditions
 * decide when OnLoadListener fires. loadMore turns the feature on, loading blocks repeat calls,
 * and isRefreshing() keeps a load away from a running pull refresh.
 */
package cn.telvotro.android.loan.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A SwipeRefreshLayout over a ListView that can also load more: with load-more on, reaching the
 * list's last item calls OnLoadListener.onLoad() once, and again only after setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener onLoadListener;
    private boolean loadMore;
    /**
     * Set true by this class when it fires; only the caller clears it, with setLoading(false) once
     * the page has loaded.
     */
    private boolean loading;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Load-more works only after this call, and it replaces any scroll listener the list already
     * had.
     */
    public void setChildView(ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last item is on screen and nothing is loading yet.
                if (loadMore && !loading && !isRefreshing() && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Example: first visible 12, 8 visible and 20 in all gives 20 >= 20, so the
                    // load starts; an empty list (total 0) never fires. loading is set before
                    // onLoad so further onScroll calls at the same position do not fire again.
                    // onLoadListener must be set whenever loadMore is on.
                    setLoading(true);
                    onLoadListener.onLoad();
                }
            }
        });
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }
}
