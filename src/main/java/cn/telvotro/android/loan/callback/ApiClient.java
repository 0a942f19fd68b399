/*
 * Builds request URLs and sends form-style HTTP calls through the xUtils http client. getForm,
 * postForm and uploadFile target the API base, while buildUrl targets the portal base. Every
 * sending method first checks isNetworkAvailable and shows a toast instead of sending when
 * offline; otherwise it composes the full URL, gets headers from buildRequestParams and hands the
 * callback to xUtils. Because the headers carry the stored token, the token must already be in
 * PrefsUtil before authenticated calls.
 */
package cn.telvotro.android.loan.callback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.telvotro.android.loan.LoanApp;
import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.Status;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.DeviceUtil;
import cn.telvotro.android.loan.util.Logger;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ApiClient {
  public static String uploadPath = "images/upload";
  public static String informPath = "inform";

  private final static String baseUrl = "https://www.loan-portal.example/";
  /**
   * Read from the loan.api.url system property when set, otherwise the default; package-visible
   * because WebHelper compares hosts against it.
   */
  final static String httpsBaseUrl = System.getProperty("loan.api.url", "https://api.loan-service.example/");

  private static String userImgsPath = "user/%simgs";
  private static String userImgsByDatePath = "user/%simgs/group_by_dt";

  private static String orderDetailPath = "orders/%s/detail";
  private static String orderBillsPath = "orders/%s/bills";

  /**
   * Fills the order id into the template, e.g. "42" gives "orders/42/detail", for use as the
   * relative path of getForm or postForm.
   */
  public static String buildOrderDetailPath(String order_id) {
    return String.format(Locale.CHINA, orderDetailPath, order_id);
  }

  public static String buildOrderBillsPath(String order_id) {
    return String.format(Locale.CHINA, orderBillsPath, order_id);
  }

  /**
   * Joins the portal base, not the API base, with relativePath and a URL-encoded query string. For
   * path "p" and params {"a": "x y"} the result is the portal base plus "p?a=x+y", since
   * URLEncoder turns spaces into '+'. Null or empty params add no '?', and pair order follows the
   * map's iteration order.
   */
  public static String buildUrl(String relativePath, Map<String, String> params) {
    StringBuilder url = new StringBuilder();
    url.append(baseUrl).append(relativePath);

    if (params != null && params.size() > 0) {
      StringBuilder param = new StringBuilder();
      Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
      try {
        url.append("?");
        while (iter.hasNext()) {
          Map.Entry<String, String> entry = iter.next();
          param.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                  .append('=')
                  .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
          // The separator goes only between pairs, so the last pair has no trailing '&'.
          if (iter.hasNext()) {
            param.append('&');
          }
        }
        url.append(param.toString());
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        Logger.logLong("URL:UnsupportedEncodingException" + url.toString());
      }
    }

    Logger.logLong("URL:" + url.toString());

    return url.toString();
  }

  /**
   * The upper-case %S conversion also upper-cases the id, so "ab12" is sent as "AB12".
   */
  public static String buildUnbindCardPath(String bankcardId) {
    return String.format(Locale.CHINA, "user/bank_cards/%S/unbind", bankcardId);
  }

  public static void getStatus(EntityProgressCallback<Status> statusEntityProgressCallback) {
    // An empty map behaves the same as null here: no query string is added.
    ApiClient.getForm("user/status", new HashMap<String, String>(), statusEntityProgressCallback);
  }

  public static void updateLocation(String lat, String lng, String des) {
    Map<String, String> params = new HashMap<>();
    params.put("lat", lat);
    params.put("lng", lng);
    params.put("des", des);
    // The response is ignored, so the outcome of this update is never reported.
    ApiClient.postForm("user/location", params, new EntityProgressCallback<BaseEntity>() {
      @Override
      public void doFailure(BaseEntity entity) {

      }

      @Override
      public void doSuccess(BaseEntity entity) {

      }
    });
  }

  public static void uploadImage(String path, Callback.CommonCallback<JSONObject> callBack) {
    uploadFile(uploadPath, path, callBack);
  }

  /**
   * Sends the file at path as a multipart POST under the "photo" field. When offline it only shows
   * the toast; unlike postForm and getForm it never notifies the callback.
   */
  public static void uploadFile(String url, String path, Callback.CommonCallback<JSONObject> callBack) {
    if (!isNetworkAvailable(LoanApp.getInstance())) {
      ToastUtil.showToast(LoanApp.getInstance(), R.string.net_remind);
    } else {
      StringBuilder strUrl = new StringBuilder();
      strUrl.append(httpsBaseUrl).append(url);
      Logger.logLong("URL:" + strUrl.toString());
      Logger.logLong("filePath:" + path);
      RequestParams params = buildRequestParams(strUrl.toString());
      File file = new File(path);
      params.setMultipart(true);
      params.addBodyParameter("photo", file);
      x.http().post(params, callBack);
    }
  }

  /**
   * Only Wi-Fi and mobile connections count, so any other connection type reports as unavailable.
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    // Either network type may be absent on the device
    return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
  }

  public static void postForm(String url, Map<String, String> params, Callback.CommonCallback<JSONObject> callBack) {
    if (!isNetworkAvailable(LoanApp.getInstance())) {
      ToastUtil.showToast(LoanApp.getInstance(), R.string.net_remind);
      // On no network, only EntityProgressCallback instances get onNetError; other callback types
      // receive no call at all.
      if (callBack instanceof EntityProgressCallback) {
        ((EntityProgressCallback) callBack).onNetError();
      }
    } else {
      StringBuilder strUrl = new StringBuilder();
      strUrl.append(httpsBaseUrl).append(url);
      Logger.logLong("URL:" + strUrl.toString());
      RequestParams requestParams = buildRequestParams(strUrl.toString());
      // Null params sends a POST carrying headers only; each pair is logged before it is added as
      // a form body field.
      if (params != null) {
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, String> entry = iter.next();
          Logger.logPair(entry.getKey(), entry.getValue());
          requestParams.addBodyParameter(entry.getKey(), entry.getValue());
        }
      }
      x.http().post(requestParams, callBack);
    }
  }

  /**
   * Same flow as postForm, but the pairs are URL-encoded into the query string, built the same way
   * as in buildUrl but on the API base.
   */
  public static void getForm(String url, Map<String, String> params, Callback.CommonCallback<JSONObject> callBack) {
    if (!isNetworkAvailable(LoanApp.getInstance())) {
      ToastUtil.showToast(LoanApp.getInstance(), R.string.net_remind);
      if (callBack instanceof EntityProgressCallback) {
        ((EntityProgressCallback) callBack).onNetError();
      }
    } else {
      StringBuilder strUrl = new StringBuilder();
      strUrl.append(httpsBaseUrl).append(url);
      if (params != null && params.size() > 0) {
        StringBuilder param = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        try {
          strUrl.append("?");
          while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            param.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            if (iter.hasNext()) {
              param.append('&');
            }
          }
          strUrl.append(param.toString());
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          Logger.logLong("URL:UnsupportedEncodingException" + strUrl.toString());
        }
      }
      Logger.logLong("URL:" + strUrl.toString());
      RequestParams requestParams = buildRequestParams(strUrl.toString());
      x.http().get(requestParams, callBack);
    }
  }

  /**
   * Every request gets PHONEID and APP-VERSION headers, the latter "Android" plus the version
   * name, e.g. "Android1.2.0". AUTH-TOKEN is added only for a non-empty stored token;
   * PrefsUtil.getString yields "" when none is stored, so such requests carry no token header.
   */
  private static RequestParams buildRequestParams(String url) {
    RequestParams requestParams = new RequestParams(url);
    String token = PrefsUtil.getString("token");
    if (AppUtils.isNotEmpty(token)) {
      requestParams.addHeader("AUTH-TOKEN", token);
    }
    requestParams.addHeader("PHONEID", DeviceUtil.getDeviceId());
    requestParams.addHeader("APP-VERSION", "Android" + DeviceUtil.getVersionName());
    return requestParams;
  }

}
