/*
 * Hosts a WebView for a URL passed as argument arg0 and finishes the host when that argument is
 * empty or absent. After each load the page title replaces the toolbar title. Links containing
 * goback?refresh=1 set the host's result to 1002 while still going through the app router.
 */
package cn.telvotro.android.loan.fragment.web;

import android.os.Bundle;
import android.webkit.WebView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.fragment.BaseFragment;
import cn.telvotro.android.loan.toolbar.ToolbarActivity;
import cn.telvotro.android.loan.util.AppUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_web)
public class WebFragment extends BaseFragment {

    @ViewInject(R.id.wv)
    private WebView webView;
    private String url;

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity("");
        WebHelper.syncCookies(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new TitleWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArgs();
        if (args != null) {
            url = args.getString("arg0");
        }
        if (AppUtils.isEmpty(url)) {
            getHostActivity().finish();
        }
    }

    class TitleWebViewClient extends ProgressWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Guarded because the callback can come when no host activity is returned. The host
            // must be a ToolbarActivity for the cast to succeed.
            if (getHostActivity() != null) {
                ((ToolbarActivity) getHostActivity()).setToolbarTitle(view.getTitle());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = super.shouldOverrideUrlLoading(view, url);
            // Checked after routing, whatever the router returned. For example, a link ending in
            // app/goback?refresh=1 sets 1002, while refresh=0 does not.
            if (url.contains("goback?refresh=1")) {
                getHostActivity().setResult(1002);
            }
            return handled;
        }
    }
}
