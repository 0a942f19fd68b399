// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush): settings; only the debug flag is kept.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static boolean debug;

    public static void enableDebug(Context context, boolean enabled) {
        debug = enabled;
    }
}
