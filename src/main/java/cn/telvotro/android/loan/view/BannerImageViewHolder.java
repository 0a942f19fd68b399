/*
 * Shows one Banner in a carousel as a stretched picture and opens the banner's link on a tap.
 * createView makes the single ImageView this holder keeps, and updateUI, which relies on that view
 * existing, fills it for a given item.
 */
package cn.telvotro.android.loan.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.entity.Banner;
import cn.telvotro.android.loan.util.ImageUtil;

import com.jushou8.cbanner.Holder;

import org.xutils.x;

/**
 * One banner page: the banner's picture; a tap opens its link.
 */
public class BannerImageViewHolder implements Holder<Banner> {

    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void updateUI(final Context context, int position, final Banner data) {
        // xUtils loads data.img with the app's shared options; the FIT_XY set in createView
        // stretches it to the view's bounds.
        x.image().bind(imageView, data.img, ImageUtil.getImageOptions());
        // The listener is set anew on every update, so a reused view always opens the link of the
        // banner it currently shows.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebHelper.openUrl(context, data.link);
            }
        });
    }
}
