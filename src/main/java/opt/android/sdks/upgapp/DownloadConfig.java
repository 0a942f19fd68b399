/*
 * Holds the settings for one download: the target directory, the source URL, the progress
 * notification's text and icons, and an optional broadcast action for completion. It is
 * Serializable so the whole object can travel in an Intent's extras to the download service and be
 * read back there.
 */
package opt.android.sdks.upgapp;

import java.io.Serializable;

public class DownloadConfig implements Serializable {
    private static final long serialVersionUID = 4676505126439655032L;
    private String desDir;
    private String sourceUrl;
    private String notificationTitle = "";
    private String notificationText = "";
    /**
     * Both icon ids stay -1 until a setter is called; the small icon id is copied straight into
     * the notification's icon.
     */
    private int notificationSmallIconResId = -1;
    private int notificationLargeIconResId = -1;
    /**
     * Left empty, the service broadcasts its default completion action, which is the only action
     * the receiver in this package accepts.
     */
    private String customBroadcast = "";

    /**
     * Both values must be non-empty or the service drops the request without starting a download.
     */
    public DownloadConfig(String desDir, String sourceUrl) {
        this.desDir = desDir;
        this.sourceUrl = sourceUrl;
    }

    public String getCustomBroadCast() {
        return customBroadcast;
    }

    public String getDesDir() {
        return desDir;
    }

    public int getNotificationLargeIconResId() {
        return notificationLargeIconResId;
    }

    public int getNotificationSmallIconResId() {
        return notificationSmallIconResId;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setCustomBroadCast(String customBroadcast) {
        this.customBroadcast = customBroadcast;
    }

    public void setDesDir(String desDir) {
        this.desDir = desDir;
    }

    public void setNotificationLargeIconResId(int notificationLargeIconResId) {
        this.notificationLargeIconResId = notificationLargeIconResId;
    }

    public void setNotificationSmallIconResId(int notificationSmallIconResId) {
        this.notificationSmallIconResId = notificationSmallIconResId;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

}
