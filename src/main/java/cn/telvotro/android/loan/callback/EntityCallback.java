/*
 * Turns an xUtils request callback that receives a JSON object into typed success and failure
 * calls. The subclass's generic argument is read once at construction and used, through JsonUtils
 * and Gson, to parse each response. A response with a positive status goes to doSuccess. Any other
 * status, and every transport error reported to onError, goes to doFailure as a BaseEntity
 * carrying a code and a message. When built with a non-null Context, the callback creates a
 * loading dialog, shows it on onStarted and dismisses it on onFinished.
 */
package cn.telvotro.android.loan.callback;

import android.app.Dialog;
import android.content.Context;

import cn.telvotro.android.loan.LoanAct;
import cn.telvotro.android.loan.LoanApp;
import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.util.Logger;
import cn.telvotro.android.loan.widgets.LoadingDialog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;

/**
 * Json转换回调
 */
public abstract class EntityCallback<T extends BaseEntity> implements
        Callback.CommonCallback<JSONObject> {

    /**
     * Created only by initDialog; stays null without a Context, so showDialog and onFinished skip
     * it.
     */
    private Dialog dialog;
    Context context;
    /**
     * Set to true by onError; nothing in this class resets it.
     */
    boolean hasError;
    private boolean loadingEnabled = false;

    /**
     * Raw class of T as resolved by parseEntityClass; when it is null, onSuccess only logs
     * positive responses.
     */
    private Class<?> entityClass;

    public EntityCallback() {
        parseEntityClass();
    }

    public EntityCallback(Context context) {
        this();
        initDialog(context);
    }

    /**
     * Works for a direct subclass such as new EntityCallback<UserEntity>(){...}, whose generic
     * superclass is a ParameterizedType with UserEntity at index 0. A raw subclass fails the
     * ParameterizedType cast, and a type-variable argument fails the Class cast; the catch
     * swallows both.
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

    private void handleError(int errorCode, String message) {
    }

    private void showDialog() {
        if (dialog != null && loadingEnabled) {
            dialog.show();
        }
    }

    public abstract void doSuccess(T result);

    public abstract void doFailure(BaseEntity result);

    /**
     * A non-null context both enables loading and creates the dialog through LoadingDialog.show;
     * touches outside the dialog don't cancel it.
     */
    public void initDialog(Context context) {
        this.context = context;
        if (context != null) {
            this.loadingEnabled = true;
            dialog = LoadingDialog.show(context);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 发生网络错误时的回传
     */
    public void onNetError() {
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        Logger.logLong("onCancelled");
    }

    /**
     * An HTTP error reaches doFailure with its code, a timeout (the pool's or the socket's) as
     * status 504, and any other error (no connection, a failure inside the callback) as 0.
     */
    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // getCause() may be null, which the concatenation prints as "null".
        Logger.logLong("isOnCallback:" + isOnCallback + " onError case:" + ex.getCause() + " msg:" + ex.getMessage());
        hasError = true;
        if (ex instanceof HttpException) {
            HttpException httpEx = (HttpException) ex;
            Logger.logLong("onError" + httpEx.getCode() + httpEx.getMessage() + httpEx.getResult());
            doFailure(new BaseEntity(httpEx.getCode(), "error:" + httpEx.getCode()));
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
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onStarted() {
        Logger.logLong("onStarted");
        showDialog();
    }

    @Override
    public void onSuccess(JSONObject result) {
        Logger.logLong("onSuccess:" + (result != null ? JsonUtils.formatJson(result.toString()) : null));
        if (result != null) {
            // A missing or unparseable status falls back to 0, which takes the failure branch
            // below.
            int statusCode = result.optInt("status",0);
            String statusMsg = result.optString("msg");
            Object dataObj = result.opt("data");
            // For an object data field this is its JSON text; a JSON null arrives as
            // JSONObject.NULL, whose text "null" Gson parses to null, which triggers the fallback
            // below.
            String dataString = dataObj == null ? "" : dataObj.toString();
            // For an array, the whole response envelope is parsed into the entity instead of the
            // bare array.
            if(dataObj instanceof JSONArray){//返回的是JsonArray
                dataString = result.toString();
            }
            if (statusCode > 0) {
                if (entityClass != null) {
                    T entity = (T) JsonUtils.parseEntity(dataString,entityClass);
                    // The fallback runs when data is absent, two characters or fewer (such as
                    // "{}"), or unparseable. Only the first path copies status and msg onto the
                    // entity. If both parses fail, doSuccess receives null.
                    if (entity == null) {//两种接口返回格式
                        entity = (T) JsonUtils.parseEntity(result.toString(),entityClass);
                    }else{
                        entity.setStatus(statusCode);
                        entity.setMsg(statusMsg);
                    }
                    doSuccess(entity);//返回成功逻辑
                } else {
                    // Without an entity class, a positive response reaches neither doSuccess nor
                    // doFailure.
                    Logger.logLong("entityClass is null,deal json data");
                }
            } else {//返回错误逻辑
                if(context != null && context instanceof LoanAct){
                    handleError(statusCode,statusMsg);
                }
                // Example: {"status":-1,"msg":"x"} gives doFailure(code -1, "x"); status 0 takes
                // the same path.
                doFailure(new BaseEntity(statusCode, statusMsg));
            }
        } else {
            Logger.logLong("JSONObject result null");
        }
    }

    /**
     * Only sets the flag; without a dialog from initDialog, showDialog still does nothing, and it
     * must run before onStarted to matter.
     */
    public void showLoading(){
        this.loadingEnabled = true;
    }
}
