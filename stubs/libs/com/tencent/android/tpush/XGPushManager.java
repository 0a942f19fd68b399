// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush): no push service is contacted. registerPush
// answers on the main thread with a token made from the account; deliverMessage is how a message "arrives"
// (while an account is registered): it broadcasts ACTION_PUSH_MESSAGE to the app's own package, where the
// app's XGPushBaseReceiver posts the notification. onActivityStarted reports, once, the custom content of the
// notification the activity was opened from.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {

    /** The launch-intent extra a push notification carries its custom content in. */
    public static final String EXTRA_CUSTOM_CONTENT = "com.tencent.android.tpush.custom_content";

    private static volatile String registeredAccount;

    public static void registerPush(Context context, final String account, String ticket, int ticketType,
                                    String qua, final XGIOperateCallback callback) {
        registeredAccount = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess("stand-in-token-" + account, 0);
                }
            }
        });
    }

    public static void unregisterPush(Context context) {
        registeredAccount = null;
    }

    /**
     * Sends a message to the app's own push receiver; false (nothing sent) when no account is registered.
     */
    public static boolean deliverMessage(Context context, String title, String content, String customContent) {
        if (registeredAccount == null) {
            return false;
        }
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("custom_content", customContent);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * The notification the activity's intent came from, or null; the intent's extra is taken so it is reported once.
     */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_CUSTOM_CONTENT)) {
            return null;
        }
        String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        intent.removeExtra(EXTRA_CUSTOM_CONTENT);
        return new XGPushClickedResult(custom);
    }

    public static void onActivityStoped(Activity activity) {
    }
}
