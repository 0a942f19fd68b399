/*
 * Base class for fragments that need a photo. showPickDialog offers camera, gallery or cancel, and
 * takePhoto and pickPhoto start the matching activity with request code 0 or 1. a(int, int,
 * Intent) turns the result into a file path. compressImage decodes that file at a reduced size,
 * saves it as a new JPEG and hands the bitmap and path to the subclass through onImageReady,
 * retrying at a smaller size on failure.
 */
package cn.telvotro.android.loan.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.util.ImageUtil;
import cn.telvotro.android.loan.util.Logger;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 选择照片
 */
public abstract class PhotoPickFragment extends BaseFragment implements View.OnClickListener {
    private Dialog dialog;
    private File cameraFile;
    /**
     * Target edge length passed to decodeSampledBitmap; each retry uses 100 less.
     */
    int imageSize = 650;
    /**
     * Retries left for the current photo, reset to 2 for every result.
     */
    int retryCount = 2;

    /**
     * 显示拍照/选图对话框
     */
    protected void showPickDialog() {
        // The dialog is built once and reused; its buttons call onClick.
        if (dialog == null) {
            dialog = new Dialog(c());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_photo_pick);
            dialog.findViewById(R.id.btn_take_photo).setOnClickListener(this);
            dialog.findViewById(R.id.btn_pick_photo).setOnClickListener(this);
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 从选图返回的Intent中取得照片的存储路径
     * @param context 用于获取ContentResolver
     * @param data 包含照片URI的Intent
     * @return 照片的存储路径，三星自动备份的图片或读不到路径时返回null
     */
    public static String getPathFromUri(Context context, Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (uri != null) {
            String uriString = uri.toString();
            if (uriString.substring(10, uriString.length()).startsWith("com.sec.android.gallery3d")) {
                Logger.logLong("It's auto backup pic path:" + uri.toString());
                return imagePath;
            }
        }
        String[] proj = {MediaStore.Images.Media.DATA};
        ContentResolver cr = context.getContentResolver();
        //获得用户选择的图片的存储MediaStore.Images.Media.DATA字段
        // 没有URI、没有结果或没有路径列时返回null
        Cursor cursor = uri == null ? null : cr.query(uri, proj, null, null, null);
        if (cursor == null) {
            return imagePath;
        }
        try {
            int column = cursor.getColumnIndex(proj[0]);
            //返回图片所在的路径
            if (column >= 0 && cursor.moveToFirst()) {
                imagePath = cursor.getString(column);
            }
        } finally {
            cursor.close();
        }
        return imagePath;
    }

    private void compressImage(String filePath, int imageSize) {
        try {
            Bitmap bitmap = ImageUtil.decodeSampledBitmap(filePath, imageSize, imageSize);
            String storagePath = ImageUtil.getStoragePath(System.currentTimeMillis() + ".jpg");
            ImageUtil.saveBitmap(bitmap, storagePath);
            // onImageReady is inside the try, so an exception it throws is handled like a decode
            // failure and leads to a retry.
            onImageReady(bitmap, storagePath);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            // Each retry shrinks the size by 100: after 650 fails, 550 is tried, then 450. Once
            // the second retry fails, the counter is 0 and a toast is shown instead.
            if (retryCount > 0) {
                retryCount--;
                compressImage(filePath, imageSize - 100);
            } else {
                ToastUtil.showToast(c(), R.string.hint_upload_failed);
            }
        }
    }

    /**
     * 打开摄像头拍照
     */
    protected void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 应用自己的外部目录：相机可写入，而不必让文件对所有应用可写
        cameraFile = new File(c().getExternalFilesDir(null), "camera.jpg");
        // Opening and closing a FileOutputStream creates the file, or truncates a leftover one to
        // 0 bytes. The length check in the result handler therefore passes only if the camera
        // wrote a new image.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(cameraFile);
            fileOutputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        a(intent, 0);
    }

    /**
     * 调用图库挑选照片
     */
    protected void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        a(intent, 1);// 打开相册

    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // The dialog is closed on any result, including a cancelled one.
        dismissDialog();
        // 每张照片都有自己的重试次数
        retryCount = 2;
        switch (requestCode) {
            case 0:
                // The camera case needs both a non-empty cameraFile and RESULT_OK. A cancelled
                // capture leaves the truncated file, and nothing is compressed.
                if (cameraFile != null && cameraFile.length() > 0) {
                    // 数码相机取得的照片可能很大，输出时解码生成较小的位图
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = Uri.fromFile(cameraFile);
                        compressImage(uri.getPath(), imageSize);
                    }
                }

                break;
            case 1:
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        compressImage(getPathFromUri(c(), data), imageSize);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Receives the decoded bitmap and the path of the JPEG just saved by compressImage.
     */
    protected abstract void onImageReady(Bitmap bitmap, String path);

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_take_photo:
                takePhoto();
                break;
            case R.id.btn_pick_photo:
                pickPhoto();
                break;
            case R.id.btn_cancel:
                dismissDialog();
                break;
            default:
                break;
        }
    }
}
