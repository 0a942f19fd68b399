// Stand-in for the Umeng analytics SDK (com.umeng.analytics): page and session statistics are only written to
// the app's log; nothing leaves the app.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class b {

    /** A page starts. */
    public static void a(String page) {
        Log.d("analytics", "pageStart " + page);
    }

    /** A page ends. */
    public static void b(String page) {
        Log.d("analytics", "pageEnd " + page);
    }

    /** The session pauses (activity onPause). */
    public static void a(Context context) {
        Log.d("analytics", "pause " + context.getClass().getSimpleName());
    }

    /** The session resumes (activity onResume). */
    public static void b(Context context) {
        Log.d("analytics", "resume " + context.getClass().getSimpleName());
    }
}
