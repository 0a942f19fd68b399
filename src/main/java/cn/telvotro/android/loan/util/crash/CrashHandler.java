/*
 * Process-wide uncaught-exception handler held as an eagerly built singleton. init must run first:
 * it stores the context, saves the previous default handler and installs this one. On a crash it
 * writes a log, shows a toast from a helper thread, waits three seconds and kills the process.
 */
package cn.telvotro.android.loan.util.crash;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

import cn.telvotro.android.loan.widgets.ToastUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Returns false only for null, the one path that can hand the crash to the saved default
     * handler.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        CrashLogWriter writer = new CrashLogWriter(this.context, ex);
        writer.saveCrashLog();

        new Thread() {
            @Override
            public void run() {
                // The new thread prepares its own Looper, which Toast needs on a thread without
                // one.
                Looper.prepare();
                ToastUtil.showToast(context, "出错了");
                Looper.loop();
            }

        }.start();
        return true;
    }

    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The pause gives the toast time to appear before the process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }
}
