/*
 * Performs the same JSON-to-entity dispatch as EntityCallback, but on xUtils' progress callback,
 * so onWaiting and onLoading are also received and logged. Generic argument resolution, routing by
 * status to doSuccess or doFailure, and error mapping in onError follow the same steps. In
 * addition, a non-positive status with code -1007, when the context is a LoanAct, opens a
 * forced-logout dialog before doFailure runs. Dismissing the loading dialog through onFinished or
 * onNetError also turns loading off, so a reused callback shows nothing on its next onStarted
 * until showLoading(true).
 */
package cn.telvotro.android.loan.callback;

import android.app.Dialog;
import android.content.Context;

import cn.telvotro.android.loan.LoanAct;
import cn.telvotro.android.loan.LoanApp;
import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.fragment.LoginFragment;
import cn.telvotro.android.loan.util.Logger;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.widgets.LoadingDialog;

import com.tencent.android.tpush.XGPushManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;

/**
 * 有进度提醒的回调
 */
public abstract class EntityProgressCallback<T extends BaseEntity> implements
    Callback.ProgressCallback<JSONObject> {

    /**
     * Created only by initDialog; null when no Context was given.
     */
    private Dialog dialog;
    Context context;
    /**
     * Set to true by onError; nothing in this class resets it.
     */
    boolean hasError;
    private boolean loadingEnabled = false;

    /**
     * Resolved by parseEntityClass; null leaves positive responses only logged.
     */
    private Class<?> entityClass;

    public EntityProgressCallback() {
        parseEntityClass();
    }

    public EntityProgressCallback(Context context) {
        this();
        initDialog(context);
    }

    /**
     * Resolves T only for a direct subclass with a concrete type argument; raw or type-variable
     * cases throw and are swallowed.
     */
    private void parseEntityClass(){
        try {
            Type type = getClass().getGenericSuperclass();
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            entityClass = (Class<?>) typeArguments[0];
        } catch (Exception e) {
            // 未指定泛型参数时entityClass保持为null
        }
    }

    /**
     * Codes other than -1007 do nothing here. On OK, all preferences are cleared, the login page
     * opens from the current activity, that activity finishes and push registration is dropped.
     * The LoanAct casts rely on the instanceof check in onSuccess.
     */
    private void handleLoginConflict(int errorCode, String message) {
        if (errorCode == -1007) {//同一用户在别的设备登录
            final ConfirmDialog confirmDialog = new ConfirmDialog(context,
                    R.mipmap.alert_icon, "您的帐号在其他设备上登录，您已被迫下线！", "知道了", null, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onOkClick() {
                    PrefsUtil.clearAll();
                    SubPageAct.start((LoanAct) context, LoginFragment.class.getName());
                    ((LoanAct) context).finish();
                    //取消绑定信鸽
                    XGPushManager.unregisterPush(context);
                }

                @Override
                public void onCancel() {

                }
            });
            confirmDialog.show();
        }
    }

    private void showDialog() {
        if (dialog != null && loadingEnabled) {
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the flag means a later onStarted shows no dialog unless showLoading(true)
            // is called first.
            loadingEnabled = false;//关闭
        }
    }

    public abstract void doSuccess(T result);

    public abstract void doFailure(BaseEntity result);

    public void initDialog(Context context) {
        this.context = context;
        if (context != null) {
            this.loadingEnabled = true;
            dialog = LoadingDialog.show(context);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 发生网络错误时的回传，默认让loading消失
     */
    public void onNetError() {
        // Goes through onFinished, so loadingEnabled is also cleared and the call is logged.
        onFinished();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        Logger.logLong("onCancelled");
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        Logger.logLong("isOnCallback:" + isOnCallback + " onError case:" + ex.getCause() + " msg:" + ex.getMessage());
        hasError = true;
        // An HTTP error reaches doFailure with its code, a timeout (the pool's or the socket's) as
        // status 504, and any other error (no connection, a failure inside the callback) as 0.
        if (ex instanceof HttpException) {
            HttpException httpEx = (HttpException) ex;
            int errorCode = httpEx.getCode();
            Logger.logLong("onError" + errorCode + httpEx.getMessage() + httpEx.getResult());
            doFailure(new BaseEntity(errorCode, "error:" + errorCode));
        } else if (ex instanceof TimeoutException || ex instanceof SocketTimeoutException) {
            Logger.logLong("onError TimeoutException");
            doFailure(new BaseEntity(504, "访问超时"));
        } else {
            doFailure(new BaseEntity(0, LoanApp.getInstance().getString(R.string.hint_unknown_error)));
        }
    }

    @Override
    public void onFinished() {
        Logger.logLong("onFinished");
        dismissDialog();
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Example: current 512 and total 2048 give 512*100/2048 = 25; the product is computed as a
        // long before the int cast.
        Logger.logLong("onLoading:" +(int)(current * 100/total)+ "% " + current + "/" + total);
    }

    @Override
    public void onStarted() {
        Logger.logLong("onStarted");
        showDialog();
    }

    @Override
    public void onSuccess(JSONObject result) {
        Logger.logLong("onSuccess:" + (result != null ? JsonUtils.formatJson(result.toString()) : null));
        if (result != null) {
            // Missing or unparseable status becomes 0 and takes the failure branch.
            int statusCode = result.optInt("status",0);
            String statusMsg = result.optString("msg");
            Object dataObj = result.opt("data");
            String dataString = dataObj == null? "" : dataObj.toString();
            // An array payload makes the whole envelope the parse source, as in EntityCallback.
            if(dataObj instanceof JSONArray){//返回的是JsonArray
                dataString = result.toString();
            }
            if (statusCode > 0) {
                if (entityClass != null) {
                    T entity = (T) JsonUtils.parseEntity(dataString,entityClass);
                    // Fallback to the full response when data is absent, too short or unparseable;
                    // doSuccess can receive null if both parses fail.
                    if (entity == null) {//两种接口返回格式
                        entity = (T) JsonUtils.parseEntity(result.toString(),entityClass);
                    }else{
                        entity.setStatus(statusCode);
                        entity.setMsg(statusMsg);
                    }
                    doSuccess(entity);//返回成功逻辑
                } else {
                    Logger.logLong("entityClass is null,deal json data");
                }
            } else {//返回错误逻辑
                // context is set only by initDialog, so a callback built without a Context never
                // shows the logout dialog; doFailure still runs either way.
                if(context != null && context instanceof LoanAct){
                    handleLoginConflict(statusCode,statusMsg);
                }
                doFailure(new BaseEntity(statusCode, statusMsg));
            }
        } else {
            Logger.logLong("JSONObject result null");
        }
    }

    @Override
    public void onWaiting() {
        Logger.logLong("onWaiting");
    }

    /**
     * Unlike EntityCallback.showLoading, this can also switch loading off, suppressing the dialog
     * on onStarted even when one exists.
     */
    public void showLoading(boolean enable){
        this.loadingEnabled = enable;
    }
}
