/*
 * Builds a full-screen FrameLayout holding the given layout, with a toolbar layered on top. The
 * constructor's order matters: the root must exist before anything is added. The content goes in
 * first, so the toolbar, inflated last, draws above it. The content's top margin comes from the
 * theme: zero when the action bar overlays the window, otherwise the theme's action bar height.
 */
package cn.telvotro.android.loan.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.util.AppUtils;

/**
 * 创建带Toolbar的根布局，内容视图根据主题决定是否留出ActionBar的高度
 */
public class ToolbarHelper{

    private Context context;

    private LayoutInflater inflater;

    /**
     * 根布局，包含内容视图和Toolbar
     */
    private FrameLayout rootLayout;
    private View contentView;

    /**
     * Index order matters: addContent reads the overlay flag at 0 and the bar height at 1.
     */
    private static int[] themeAttrs = {R.attr.windowActionBarOverlay, R.attr.actionBarSize};

    public ToolbarHelper(Context context, int layoutId) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        createRootLayout();
        addContent(layoutId);
        bindToolbar();
    }

    private Toolbar toolbar;

    private void addContent(int layoutId) {
        contentView = inflater.inflate(layoutId, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TypedArray a = context.getTheme().obtainStyledAttributes(themeAttrs);
        boolean windowActionBar = a.getBoolean(0, false);
        // Without an action bar size in the theme, the fallback is the default material bar height
        // from resources.
        int actionBarSize = (int) a.getDimension(1, (int) context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
        a.recycle();
        // Example: with no overlay, a 56dp bar at density 3 gives a 168px top margin, so the
        // toolbar doesn't cover the content.
        params.topMargin = windowActionBar ? 0 : actionBarSize;
        rootLayout.addView(contentView, params);
    }

    private void createRootLayout() {
        rootLayout = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);
    }

    private void bindToolbar() {
        //use toolbar
        View actionBarView = inflater.inflate(R.layout.layout_toolbar, rootLayout);
        toolbar = actionBarView.findViewById(R.id.toolbar);
        // Clears the built-in title; ToolbarActivity writes titles into the toolbar_title view
        // instead.
        toolbar.setTitle("");

        toolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then goes back, only when the context is an Activity;
                // otherwise the click does nothing.
                if(context instanceof Activity){
                    AppUtils.hideKeyboard((Activity)context);
                    ((Activity) context).onBackPressed();
                }
            }
        });
    }

    public FrameLayout getRootLayout() {
        return rootLayout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
