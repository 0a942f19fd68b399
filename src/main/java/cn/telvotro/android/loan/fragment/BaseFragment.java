/*
 * Base class for the app's fragments. The three-argument a(...) stores the inflater and binds the
 * fragment through x.view().inject, and d(Bundle) then runs the subclass hooks initViews and
 * loadData, in that order. k() and l() pass the page name to b.a and b.b when statistics are
 * enabled. Subclasses override the hooks, getPageName and isStatEnabled, and call
 * forwardToActivity to set the host's toolbar title.
 */
package cn.telvotro.android.loan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.telvotro.android.loan.toolbar.ToolbarActivity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.Logger;

import com.umeng.analytics.b;

import org.xutils.x;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

    protected LayoutInflater inflater;

    /**
     * The three-argument a(...) sets this, so the two-argument a(...) does not inject a second
     * time. It stays false only if that override was bypassed.
     */
    private boolean viewInjected = false;

    protected void loadData() {

    }

    protected void initViews() {

    }

    public String getPageName() {
        return getClass().getSimpleName();
    }

    public boolean isStatEnabled() {
        return true;
    }


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        viewInjected = true;
        return x.view().inject(this, inflater, container);
    }

    // NOTE 非注解注入方式必须实现才能进行view注解
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        if (!viewInjected) {
            x.view().inject(this, i());
        }
    }

    public Activity getHostActivity() {
        return c();
    }

    public Bundle getArgs() {
        return b();
    }

    public String getStringRes(int resId) {
        return d().getString(resId);
    }

    /**
     * The view this fragment created (its layout's root); the same view as getRootView().
     */
    public View getContentView() {
        return getRootView();
    }

    public View getRootView() {
        return i();
    }

    public void forwardToActivity(Object args) {
        // A null args is ignored. Otherwise c() must be a ToolbarActivity, or the cast throws
        // ClassCastException. Subclasses pass a string resource id, which autoboxes to Integer.
        if (args != null) {
            ((ToolbarActivity) c()).setToolbarTitle(args);
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // initViews runs before loadData so that loading can use the views and adapters set up
        // there, as MessageListFrag does with its adapter.
        initViews();
        loadData();
    }

    @Override
    public void k() {
        super.k();
        // With the default getPageName this is the simple class name, for example
        // "FeedbackFragment". An empty name, or isStatEnabled() returning false, skips both the
        // b.a call and the log line. l() uses the same guard, so every name passed to b.a also
        // reaches b.b.
        String pageName = getPageName();
        if (isStatEnabled() && AppUtils.isNotEmpty(pageName)) {
            b.a(pageName);
            Logger.logLong("##统计页面### >>>" + getPageName());
        }
    }

    @Override
    public void l() {
        super.l();
        String pageName = getPageName();
        if (isStatEnabled() && AppUtils.isNotEmpty(pageName)) {
            b.b(pageName);
        }
    }
}
