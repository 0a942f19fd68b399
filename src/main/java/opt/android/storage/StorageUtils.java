package opt.android.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    public static File getExternalRoot(Context mContext) {
        return new File(android.os.Environment.getExternalStorageDirectory().getPath() + "/");
    }

    public static File getStorageFile(Context mContext, String fileName) {
        String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalRoot(mContext).getPath() : mContext.getCacheDir().getPath();
        return new File(path + File.separator + fileName);
    }

}
