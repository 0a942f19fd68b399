/*
 * Shows a loading dialog while a WebView page loads and hands each URL the page navigates to over
 * to the app's URL router. The dialog is created once per client on the first page start with an
 * Activity context. It is then reused, shown on each later start and dismissed on each finish.
 */
package cn.telvotro.android.loan.fragment.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.route.UrlRouter;
import cn.telvotro.android.loan.util.Logger;
import cn.telvotro.android.loan.widgets.LoadingDialog;

public class ProgressWebViewClient extends WebViewClient {

    /**
     * Stays null until the first onPageStarted whose WebView context is an Activity.
     */
    Dialog loadingDialog;
    protected String url = "";
    /**
     * When false, onPageStarted still creates the dialog but never shows it.
     */
    public boolean loadingEnabled = true;

    private void showLoading(Context context) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(context);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs for every page start, including those with a non-Activity context where no dialog
        // is used.
        WebHelper.syncCookies(url);
        super.onPageStarted(view, url, favicon);
        final Context context = view.getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            showLoading(activity);
            // Showing is skipped for a finishing activity, and any exception from show() is
            // swallowed so it cannot break the load.
            if (activity != null && !activity.isFinishing() && loadingEnabled && loadingDialog != null) {
                try {
                    loadingDialog.show();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logPair("shouldOverrideUrlLoading", url);
        // Returning true tells the WebView the router took the URL and it should not load it;
        // false lets the WebView load it itself.
        return UrlRouter.route(view.getContext(), url);
    }
}
