/*
 * Parses in-app route URLs of the form prefix + path + "?key=value&..." and acts on them. The
 * constructor URL-decodes the whole string once, keeps the text between the prefix and the first
 * '?' as the path, and splits the query into a map. The two static route methods, one for a
 * Context and one for a support Fragment, map each known path to an action. Actions are opening a
 * sub page (some behind a login check), closing the activity, dialing a number or showing a toast.
 * Each returns true only when the path was recognised.
 */
package cn.telvotro.android.loan.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.telvotro.android.loan.LoanApp;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.fragment.IdentifyInfoFragment;
import cn.telvotro.android.loan.fragment.MyAuthFragment;
import cn.telvotro.android.loan.fragment.OrderListFragment;
import cn.telvotro.android.loan.fragment.RefundListFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 路由器
 */
public class UrlRouter {
    /**
     * Stays null when decoding fails; the constructor then treats it as empty.
     */
    private String url; //原始路由路径
    private String path; //路径
    /**
     * Replaced only for URLs with the route prefix, so getParams never returns null.
     */
    private Map<String, String> params = new HashMap<>(); //参数

    public UrlRouter(String route) {
        try {
            // Decoding happens before the query is split, so an encoded & or = in a value becomes
            // a separator. Example: msg=a%26b decodes to msg=a&b, which yields msg = "a" and a key
            // b with an empty value.
            url = URLDecoder.decode(route, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(url)) {
            path = "";
        } else if (url.startsWith("telvotro://")) {
            int start = url.indexOf("telvotro://");
            int fullPathStart = start + "telvotro://".length();
            // The path runs to the first '?' or to the end; a trailing '/' is kept, so "goback/"
            // matches no path below.
            int fullPathEnd = url.indexOf("?") == -1 ? url.length() : url.indexOf("?");
            path = url.substring(fullPathStart, fullPathEnd);
            params = parseParams(url);
        } else { //不是协议主机路由
            path = "";
        }

    }

    /**
     * Example: path my_borrow opens the order list only if LoanApp.checkLogin passes, yet the
     * method still returns true when the check fails, because any recognised path sets result.
     * Non-route URLs and unknown paths return false, leaving them to the caller.
     */
    public static boolean route(Context context, String url) {
        boolean result = false;
        // The prefix is tested on the raw string here, and on the decoded string in the
        // constructor.
        if (isRouteUrl(url)) { //符合路由规则的url
            UrlRouter router = new UrlRouter(url);
            String path = router.getPath();
            Map<String, String> params;
            if (AppUtils.isNotEmpty(path)) { //url有效
                params = router.getParams();
                if ("identity_auth".equals(path)) {
                    SubPageAct.start(context, IdentifyInfoFragment.class.getName());
                } else if ("my_auth".equals(path)) {
                    if (LoanApp.checkLogin(context)) {
                        SubPageAct.start(context, MyAuthFragment.class.getName());
                    }
                } else if ("my_borrow".equals(path)) {
                    if (LoanApp.checkLogin(context)) {
                        SubPageAct.start(context, OrderListFragment.class.getName());
                    }
                } else if ("my_repayment".equals(path)) {
                    if (LoanApp.checkLogin(context)) {
                        SubPageAct.start(context, RefundListFragment.class.getName());
                    }
                } else if ("goback".equals(path)) {
                    if (context instanceof Activity) {
                        // Only the key's presence counts: refresh= and refresh=0 both set result
                        // code 1002.
                        if (params.containsKey("refresh")) { //刷新请求结果
                            ((Activity) context).setResult(1002);
                        }
                        ((Activity) context).finish();
                    }
                } else if("tel".equals(path)){
                    // Without tel_no nothing happens, but the route still counts as handled.
                    // ACTION_DIAL only opens the dialer with the number filled in, and a failure
                    // to start it is caught and logged.
                    if(params.containsKey("tel_no")){
                        String telephone = params.get("tel_no");
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telephone, null));
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if("toast".equals(path)){
                    // Map keys are unique, so at most one toast is shown. The msg value is decoded
                    // again, on top of the decode in the constructor, unless it no longer decodes.
                    for (String key : params.keySet()) {
                        if ("msg".equals(key)) {
                            try {
                                ToastUtil.showToast(context,URLDecoder.decode(params.get(key),"utf-8"));
                            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                // 已是解码后的文字（如含 %）：原样显示
                                e.printStackTrace();
                                ToastUtil.showToast(context, params.get(key));
                            }
                        }
                    }
                } else {//不支持的路由
                    // Returns before result is set, so unknown paths report false.
                    return result;
                }
                result = true;
            }

        }
        return result;
    }

    /**
     * Uses the same path table as the Context version, but starts sub pages and login checks from
     * the fragment. goback finishes the object fragment.c() returns, with no instanceof check.
     * There is no tel branch here, so a tel route returns false.
     */
    public static boolean route(Fragment fragment, String url){
        boolean result = false;
        if (isRouteUrl(url)) { //符合路由规则的url
            UrlRouter router = new UrlRouter(url);
            String path = router.getPath();
            Map<String, String> params;
            if (AppUtils.isNotEmpty(path)) { //url有效
                params = router.getParams();
                if ("identity_auth".equals(path)) {
                    SubPageAct.start(fragment, IdentifyInfoFragment.class.getName());
                } else if ("my_auth".equals(path)) {
                    if (LoanApp.checkLogin(fragment)) {
                        SubPageAct.start(fragment, MyAuthFragment.class.getName());
                    }
                } else if ("my_borrow".equals(path)) {
                    if (LoanApp.checkLogin(fragment)) {
                        SubPageAct.start(fragment, OrderListFragment.class.getName());
                    }
                } else if ("my_repayment".equals(path)) {
                    if (LoanApp.checkLogin(fragment)) {
                        SubPageAct.start(fragment, RefundListFragment.class.getName());
                    }
                } else if ("goback".equals(path)) {
                    if (params.containsKey("refresh")) { //刷新请求结果
                        fragment.c().setResult(1002);
                    }
                    fragment.c().finish();
                } else if("toast".equals(path)){
                    // Decodes msg a second time, as the Context version does, and falls back to
                    // the stored text when that fails.
                    for (String key : params.keySet()) {
                        if ("msg".equals(key)) {
                            try {
                                String msg = URLDecoder.decode(params.get(key), "utf-8");
                                ToastUtil.showToast(fragment.c(),msg);
                            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                // 已是解码后的文字（如含 %）：原样显示
                                e.printStackTrace();
                                ToastUtil.showToast(fragment.c(), params.get(key));
                            }
                        }
                    }
                } else {//不支持的路由
                    return result;
                }
                result = true;
            }

        }
        return result;
    }

    public static boolean isRouteUrl(String url) {
        return url == null ? false : url.startsWith("telvotro://");
    }

    /**
     * Splits on & and then on =, keeping only the first two parts, so a=b=c maps a to b. A key
     * with no '=' or with an empty value (a or a=) maps to "". A pair starting with '=' maps the
     * empty key, empty pairs are skipped, and later duplicates overwrite earlier ones. Values are
     * not decoded here.
     */
    public static Map<String, String> parseParams(String url) {
        Map<String, String> resultMap = new HashMap<String, String>();
        String paramsStr = extractQuery(url);
        if (paramsStr != null) {
            String[] pairs = paramsStr.split("[&]");
            for (String param : pairs) {
                String key = "";
                String value = "";
                String[] keyValue = param.split("[=]");
                if (keyValue.length > 1) {
                    key = keyValue[0];
                    value = keyValue[1];
                    resultMap.put(key, value);
                } else if (!keyValue[0].isEmpty()) {
                    key = keyValue[0];
                    resultMap.put(key, "");
                }
            }
        }

        return resultMap;
    }

    /**
     * Returns the text between the first and second '?', or null when nothing follows the first
     * one. Example: x?a=1?b=2 yields a=1, while x? yields null because split drops the trailing
     * empty part.
     */
    private static String extractQuery(String input) {
        String source = input.trim();
        String[] params = source.split("[?]");
        return source.length() > 1 && params.length > 1 && params[1] != null ? params[1] : null;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
