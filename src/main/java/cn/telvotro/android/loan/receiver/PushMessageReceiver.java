/*
 * Sends an app-internal broadcast on each pushed text message, asking listening screens to
 * refresh; the message content itself is not used.
 */
package cn.telvotro.android.loan.receiver;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * 信鸽消息接收，通知首页和消息列表刷新
 */
public class PushMessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
