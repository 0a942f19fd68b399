/*
 * Downloads one file per request into a configured directory and shows its progress in a custom
 * notification. startDownload checks the DownloadConfig and passes it as a serialized extra, and
 * onHandleIntent reads it back on the worker thread. It then creates the directory, derives the
 * file name from the URL and posts notification 0 before handing the request to the xUtils HTTP
 * client. The callbacks share the notification fields with that setup code: they update the
 * progress bar, and on success they broadcast the saved path under FILE_PATH so a receiver can
 * install it.
 */
package opt.android.sdks.upgapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.util.Logger;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FileDownloadService extends IntentService {

    /**
     * Set in onHandleIntent and reused by the callbacks, so each new request replaces the objects
     * a pending download's callbacks still refer to.
     */
    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews notificationView;

    public FileDownloadService() {
        super("opt.android.sdks.upgappFile.DownloadService");
    }

    /**
     * An invalid config is dropped here without any error, before a service is started.
     */
    public static void startDownload(Context context, DownloadConfig config) {
        if (config == null || TextUtils.isEmpty(config.getDesDir()) || TextUtils.isEmpty(config.getSourceUrl())) {
            return;
        }
        Intent serviceIntent = new Intent(context, FileDownloadService.class);
        Bundle bundle = new Bundle();
        // This key must match the one read back in onHandleIntent.
        bundle.putSerializable("opt.android.sdks.upgappFile.DownloadService.config", config);
        serviceIntent.putExtras(bundle);
        context.startService(serviceIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DownloadConfig config = (DownloadConfig) intent.getExtras().getSerializable("opt.android.sdks.upgappFile.DownloadService.config");
        // Checked again because the service can receive intents that did not come through
        // startDownload.
        if (config == null || TextUtils.isEmpty(config.getDesDir()) || TextUtils.isEmpty(config.getSourceUrl())) {
            return;
        }
        String sourceUrl = config.getSourceUrl();
        String desDir = config.getDesDir();
        File desDirFile = new File(desDir);
        // mkdirs may fail; the second exists check then ends the request silently.
        if (!desDirFile.exists()) {
            desDirFile.mkdirs();
        }
        if (desDirFile.exists()) {
            String fileName = FileNames.getFileName(sourceUrl);
            // A URL ending in a slash gives an empty name and aborts the request.
            if (TextUtils.isEmpty(fileName)) {
                return;
            }
            final File destFile = new File(desDirFile, fileName);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notification = new Notification();
            notification.icon = config.getNotificationSmallIconResId();
            notification.tickerText = config.getNotificationTitle();
            notification.when = System.currentTimeMillis();
            notificationView = new RemoteViews(getPackageName(), R.layout.notification_download);
            // 指定个性化视图中的进度条
            // 后面两个参数，一个是进度最大值，一个是当前进度
            // 最后一个参数设置进度是否明确
            notificationView.setProgressBar(R.id.pb_downloading, 100, 0, false);
            notificationView.setTextViewText(R.id.tvTitle, config.getNotificationTitle());
            notification.contentView = notificationView;
            // 发送通知
            notificationManager.notify(0, notification);

            Logger.logLong(sourceUrl);
            RequestParams params = new RequestParams(sourceUrl);
            // Auto-resume continues a partial file, and auto-rename may store the download under a
            // name other than destFile's.
            params.setAutoResume(true);
            params.setAutoRename(true);
            params.setSaveFilePath(destFile.getAbsolutePath());
            params.setExecutor(new PriorityExecutor(true));
            // The request runs asynchronously, so onHandleIntent returns at once and the callbacks
            // clear the notification and call stopSelf themselves.
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    Logger.logLong("onCancelled download");
                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    notificationManager.cancel(0);
                    stopSelf();
                    Logger.logLong("onError download" + e.getCause() + "-" + e.getMessage());
                }

                @Override
                public void onFinished() {
                    Logger.logLong("onFinished download");
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    Logger.logLong("onLoading download");
                    // Percent is 100 × current / total truncated, e.g. 500 of 2000 bytes gives 25;
                    // an unknown total of 0 or less shows 0.
                    notificationView.setProgressBar(R.id.pb_downloading, 100, total > 0 ? (int) (100L * current * 1.0F / total) : 0,
                            false);
                    notification.contentView = notificationView;
                    notificationManager.notify(0, notification);
                }

                @Override
                public void onStarted() {
                    Logger.logLong("onStarted download");
                }

                @Override
                public void onSuccess(File file) {
                    notificationManager.cancel(0);
                    // The default action is used for a null or empty custom action.
                    String action = TextUtils.isEmpty(config.getCustomBroadCast()) ? getDefaultAction()
                            : config.getCustomBroadCast();
                    Intent completeIntent = new Intent(action);
                    // the saved file: auto-rename may have given it the server's name
                    completeIntent.putExtra(FILE_PATH, file.getAbsolutePath());
                    sendBroadcast(completeIntent);
                    stopSelf();
                }

                @Override
                public void onWaiting() {
                    Logger.logLong("onWaiting download");
                }
            });
        }
    }

    private String getDefaultAction() {
        // Builds "opt.android.sdks.upgapp.FileDownloadService.ACTION_DOWNLOAD_COMPLETE", the same
        // string the receiver's getCompleteAction returns.
        return FileDownloadService.class.getName() + "." + "ACTION_DOWNLOAD_COMPLETE";
    }

    /**
     * Extra key for the saved file's absolute path; the receiver reads it.
     */
    public static final String FILE_PATH = "FILE_PATH";

}
