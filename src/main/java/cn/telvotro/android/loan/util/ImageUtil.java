/*
 * Loads, rotates, stores and displays images. decodeSampledBitmap downsamples a file and applies
 * its EXIF orientation through rotateBitmap. saveBitmap writes JPEGs to paths such as those from
 * getStoragePath, and getImageOptions gives one shared xUtils display setup.
 */
package cn.telvotro.android.loan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.widget.ImageView;

import cn.telvotro.android.loan.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xutils.image.ImageOptions;

public class ImageUtil {
  private static ImageOptions imageOptions;

  /**
   * Returns a new filtered bitmap of the whole image turned by angle degrees; width and height
   * swap for 90 and 270.
   */
  public static Bitmap rotateBitmap(Bitmap image, int angle) {

    int width = image.getWidth();
    int height = image.getHeight();

    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);

    return image;
  }

  /**
   * The first decode reads only the bounds; the sample size is then the larger of the two
   * rounded-up ratios. For a 4000x3000 file and a 1000x1000 request, X is 4 and Y is 3, so 4 is
   * used and both sides fit the request. Smaller images keep size 1.
   */
  public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
    BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
    bfoOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, bfoOptions);

    float width = bfoOptions.outWidth;
    float height = bfoOptions.outHeight;

    int inSampleSizeX = (int) Math.ceil(width / reqWidth);
    int inSampleSizeY = (int) Math.ceil(height / reqHeight);

    bfoOptions.inSampleSize = 1;
    if (inSampleSizeX > 1 || inSampleSizeY > 1) {
      bfoOptions.inSampleSize = inSampleSizeY >= inSampleSizeX ? inSampleSizeY : inSampleSizeX;
    }

    bfoOptions.inJustDecodeBounds = false;

    Bitmap bitmapImage = BitmapFactory.decodeFile(path, bfoOptions);
    try {
      ExifInterface exif = new ExifInterface(path);
      // Only the three listed tag values cause a rotation; any other or absent value leaves the
      // bitmap as decoded.
      Logger.logPair("EXIF value", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
      // The orientation tag may be missing, so compare from the literal side
      if ("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
        bitmapImage = rotateBitmap(bitmapImage, 90);
      } else if ("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
        bitmapImage = rotateBitmap(bitmapImage, 270);
      } else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
        bitmapImage = rotateBitmap(bitmapImage, 180);
      }
    } catch (IOException e) {
      e.printStackTrace();
      Logger.logPair("EXIF value", "IOException");
    }

    return bitmapImage;
  }


  /**
   * Returns "" when external storage is not mounted. Otherwise it ensures the jushou8 folder
   * exists and returns, for "a.jpg", <storage>/jushou8/a.jpg.
   */
  public static String getStoragePath(String fileName) {
    String rtn = "";
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

      rtn = Environment.getExternalStorageDirectory() + File.separator + "jushou8" + File.separator;
      ensureDir(rtn);
      rtn += fileName;
    }
    return rtn;
  }

  /**
   * Built once and shared: center-crop, with the nophoto image shown while loading and on failure.
   */
  public static ImageOptions getImageOptions() {
    if (imageOptions == null)
      imageOptions = new ImageOptions.Builder()
              .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
              .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
              .setLoadingDrawableId(R.mipmap.nophoto)
              .setFailureDrawableId(R.mipmap.nophoto)
              .setFadeIn(true)
              .build();
    return imageOptions;
  }

  /**
   * Deletes any existing file, then writes JPEG at quality 90; any exception is reported as false.
   */
  public static boolean saveBitmap(Bitmap bitmap, String filePath) {
    try {
      File file = new File(filePath);
      if (file.exists()) {
        file.delete();
      }
      try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        bos.flush();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * mkdir creates only the last folder, so the parent must already exist.
   */
  public static boolean ensureDir(String dir) {
    File file = new File(dir);
    return file.exists() || file.mkdir();
  }
}
