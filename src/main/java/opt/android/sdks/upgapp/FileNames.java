/*
 * Takes the text after a URL's last slash as the download file name.
 */
package opt.android.sdks.upgapp;

import android.text.TextUtils;

public class FileNames {

    public static String getFileName(String sourceUrl) {
        // "a/b/app.apk" gives "app.apk"; null or slash-free input comes back unchanged.
        return TextUtils.isEmpty(sourceUrl) || !sourceUrl.contains("/") ? sourceUrl : sourceUrl.substring(
                sourceUrl.lastIndexOf("/") + 1, sourceUrl.length());
    }

}
