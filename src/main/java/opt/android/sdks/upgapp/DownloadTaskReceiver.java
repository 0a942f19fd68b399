package opt.android.sdks.upgapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class DownloadTaskReceiver extends BroadcastReceiver {

    public String getCompleteAction() {
        return "opt.android.sdks.upgapp.FileDownloadService.ACTION_DOWNLOAD_COMPLETE";
    }

    public boolean isCompleteAction(String action) {
        return action != null && action.equals(getCompleteAction());
    }

    @Override
    public void onReceive(Context myContext, Intent myIntent) {
        if (isCompleteAction(myIntent.getAction())) {
            String filePath = myIntent.getStringExtra(FileDownloadService.FILE_PATH);
            if (!TextUtils.isEmpty(filePath)) {
                Uri fileUri = Uri.fromFile(new File(filePath));
                Intent installappIntent = new Intent();
                installappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installappIntent.setAction(Intent.ACTION_VIEW);
                installappIntent.putExtra("loadapk", "loadapk");
                installappIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                myContext.startActivity(installappIntent);
            }
        }
    }

}
