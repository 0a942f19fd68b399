/*
 * Resolves file paths on shared external storage, using the app cache directory when external
 * storage is not mounted.
 */
package opt.android.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    public static File getExternalRoot(Context context) {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/");
    }

    public static File getStorageFile(Context context, String fileName) {
        // Any state other than MEDIA_MOUNTED, read-only included, selects the internal cache
        // directory.
        String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalRoot(context).getPath() : context.getCacheDir().getPath();
        return new File(path + File.separator + fileName);
    }

}
