/*
 * Base activity that wraps every layout set by resource id in a root view carrying a shared
 * toolbar, built by ToolbarHelper. Setting the content also runs setToolbarTitle and initToolbar,
 * both of which subclasses can override. Selecting the home menu item finishes the activity.
 */
package cn.telvotro.android.loan.toolbar;

import android.support.v7.app.d;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.telvotro.android.loan.R;

/**
 * 封装了Toolbar的Activity基类
 */
public class ToolbarActivity extends d {

    /**
     * Null until setContentView(int) runs; setToolbarTitle and setBackButtonVisible need it.
     */
    public Toolbar toolbar;

    private ToolbarHelper helper;

    @Override
    public void setContentView(int layoutId) {
        helper = new ToolbarHelper(this, layoutId);
        toolbar = helper.getToolbar();
        // Calls the View overload, not this method, so there is no recursion.
        setContentView(helper.getRootLayout());
        // The Toolbar matches neither Integer nor String, so the title keeps its layout text.
        setToolbarTitle(toolbar);
        initToolbar(toolbar);
    }

    public void setToolbarTitle(Object arg) {
        // An Integer is used as a string resource id; other argument types are ignored.
        if (arg instanceof Integer) {
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(((int)arg));
        } else if (arg instanceof String) {
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(((String) arg));
        }

    }

    public void initToolbar(Toolbar toolbar) {
        toolbar.a(0, 0);//有些默认的内边距
    }

    public void setBackButtonVisible(boolean visible){
        toolbar.findViewById(R.id.toolbar_back).setVisibility(visible? View.VISIBLE: View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isBack = false;
        if (item.getItemId() == android.R.id.home) {//点击返回图标事件
            isBack = true;
            finish();
        }else{
            isBack = super.onOptionsItemSelected(item);
        }
        return isBack;
    }
}
