// Stand-in for the xUtils library (org.xutils): x.image(). Shows the loading drawable, fetches the URL's bytes
// in the background, decodes them and sets the bitmap on the main thread (the failure drawable on error).
package org.xutils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import org.xutils.common.task.PriorityExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;

public class ImageManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor = new PriorityExecutor(true);

    /**
     * Each call downloads the URL again and decodes it at full size; unlike xUtils, this stub
     * keeps no memory or disk cache, does not scale down to the view's size and does not cancel an
     * older load still pending for the same view.
     */
    public void bind(final ImageView view, final String url, final ImageOptions options) {
        if (options.getLoadingDrawableId() != 0) {
            view.setScaleType(options.getPlaceholderScaleType());
            view.setImageResource(options.getLoadingDrawableId());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    byte[] bytes = load(url);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            view.setScaleType(options.getImageScaleType());
                            view.setImageBitmap(result);
                            if (options.isFadeIn()) {
                                AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                                fade.setDuration(300);
                                view.startAnimation(fade);
                            }
                        } else if (options.getFailureDrawableId() != 0) {
                            view.setScaleType(options.getPlaceholderScaleType());
                            view.setImageResource(options.getFailureDrawableId());
                        }
                    }
                });
            }
        });
    }

    private static byte[] load(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
