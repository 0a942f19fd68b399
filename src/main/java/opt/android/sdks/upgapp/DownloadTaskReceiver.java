/*
 * Listens for the download service's completion broadcast and opens the saved file with the
 * package installer. The path comes from the FILE_PATH extra that the service adds to the
 * broadcast.
 */
package opt.android.sdks.upgapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class DownloadTaskReceiver extends BroadcastReceiver {

    /**
     * Equals the service's default action string, so a download configured with a custom broadcast
     * action is never handled here.
     */
    public String getCompleteAction() {
        return "opt.android.sdks.upgapp.FileDownloadService.ACTION_DOWNLOAD_COMPLETE";
    }

    public boolean isCompleteAction(String action) {
        return action != null && action.equals(getCompleteAction());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isCompleteAction(intent.getAction())) {
            String filePath = intent.getStringExtra(FileDownloadService.FILE_PATH);
            // A missing or empty path ends handling without starting anything.
            if (!TextUtils.isEmpty(filePath)) {
                Uri fileUri = Uri.fromFile(new File(filePath));
                Intent installIntent = new Intent();
                // Needed because the activity is started from a receiver's context, which is not
                // an activity.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setAction(Intent.ACTION_VIEW);
                installIntent.putExtra("loadapk", "loadapk");
                installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                context.startActivity(installIntent);
            }
        }
    }

}
