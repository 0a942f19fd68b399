/*
 * Prepares and opens web content. syncCookies writes device, version, channel and, for the app's
 * own hosts, token cookies into the WebView cookie store. openUrl sends a URL either to UrlRouter
 * or to a WebFragment hosted in SubPageAct. isAppHost matches hosts against the base URLs in
 * ApiClient.
 */
package cn.telvotro.android.loan.callback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.fragment.web.WebFragment;
import cn.telvotro.android.loan.route.UrlRouter;
import cn.telvotro.android.loan.util.DeviceUtil;
import cn.telvotro.android.loan.util.PrefsUtil;

import java.net.URL;

public class WebHelper {
  /**
   * Does nothing for an empty URL or host. Only hosts matching the API or portal base receive the
   * token cookie.
   */
  public static void syncCookies(String urlString) {
    if (!TextUtils.isEmpty(urlString)) {
      String host = getHost(urlString);
      if (!TextUtils.isEmpty(host)) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(host, "PHONEID=" + DeviceUtil.getDeviceId());
        if (isAppHost(host)) {
          cookieManager.setCookie(host, "AUTH-TOKEN=" + PrefsUtil.getString("token"));
        }
        cookieManager.setCookie(host, "APP-VERSION=Android" + DeviceUtil.getVersionName());
        cookieManager.setCookie(host, "APP-CHANNEL=" + DeviceUtil.getChannel());
      }
    }
  }

  /**
   * Route URLs take priority over web URLs; a string that is neither returns false and opens
   * nothing.
   */
  public static boolean openUrl(Context context, String url) {
    boolean rtn = false;
    if (!TextUtils.isEmpty(url)) {
      if (UrlRouter.isRouteUrl(url)) {
        rtn = UrlRouter.route(context, url);
      } else if (URLUtil.isNetworkUrl(url)) {
        Bundle bundle = new Bundle();
        bundle.putString("className", WebFragment.class.getName());
        bundle.putString("arg0", url);
        SubPageAct.start(context, bundle);
        rtn = true;
      }
    }
    return rtn;
  }

  /**
   * Same rules as the Context variant, passing the fragment on to UrlRouter and SubPageAct.
   */
  public static boolean openUrl(Fragment context, String url) {
    boolean rtn = false;
    if (!TextUtils.isEmpty(url)) {
      if (UrlRouter.isRouteUrl(url)) {
        rtn = UrlRouter.route(context, url);
      } else if (URLUtil.isNetworkUrl(url)) {
        Bundle bundle = new Bundle();
        bundle.putString("className", WebFragment.class.getName());
        bundle.putString("arg0", url);
        SubPageAct.start(context, bundle);
        rtn = true;
      }
    }
    return rtn;
  }

  private static boolean isAppHost(String host) {
    // buildUrl("", null) yields the portal base and also logs it on every call.
    return host.equalsIgnoreCase(getHost(ApiClient.httpsBaseUrl))
            || host.equalsIgnoreCase(getHost(ApiClient.buildUrl("", null)));
  }

  /**
   * If the string does not parse as a URL, the fallback string is returned unchanged, which is a
   * whole URL rather than a bare host.
   */
  public static String getHost(String urlString) {
    String rtn = "https://api.loan-service.example/";
    try {
      URL url = new URL(urlString);
      rtn = url.getHost();
    } catch (Exception e) {

    }
    return rtn;
  }
}
