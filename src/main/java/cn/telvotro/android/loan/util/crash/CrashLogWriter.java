/*
 * Writes one throwable's stack trace, followed by each cause's trace, into a timestamped file
 * under a fixed directory on external storage. Exceptions raised while writing are logged and not
 * rethrown.
 */
package cn.telvotro.android.loan.util.crash;

import android.content.Context;
import android.os.Environment;

import cn.telvotro.android.loan.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashLogWriter {

    private static final String crashLogDir = Environment.getExternalStorageDirectory()
            + "/hchc/log/CrashLog/";
    /**
     * A per-instance field, so no formatter is shared between writers.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE);
    private Throwable throwable;

    public CrashLogWriter(Context context, Throwable ex) {
        throwable = ex;
    }

    public void saveCrashLog() {

        if (throwable == null) {
            return;
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        Throwable cause = throwable.getCause();
        // Walks the cause chain to the root, printing each cause's full trace in order.
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        pw.close();
        String result = sw == null ? "" : sw.toString();
        StringBuilder sb = new StringBuilder();
        sb.append(result);

        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // The millisecond timestamp after the second-level time keeps names distinct when two
            // crashes fall in the same second.
            String fileName = "crash-" + time + "-" + timestamp + ".log";
            String directory = crashLogDir;
            File fileDir = new File(directory);
            if (!fileDir.exists()) {
                // The result of mkdirs is not checked; if the directory is missing, opening the
                // stream throws and the catch logs it.
                fileDir.mkdirs();
            }
            String content = sb.toString();
            try (FileOutputStream fos = new FileOutputStream(directory + fileName)) {
                // getBytes uses the platform default charset.
                fos.write(content.getBytes());
            }
        } catch (Exception ex) {
            Logger.logPair("CrashLog", "an error occured while writing file..." + ex);
        }
    }
}
