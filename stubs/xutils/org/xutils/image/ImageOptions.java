// Stand-in for the xUtils library (org.xutils): how x.image() shows a picture (scale types, loading and
// failure drawables, fade-in).
package org.xutils.image;

import android.widget.ImageView;

public class ImageOptions {
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_CROP;
    private ImageView.ScaleType placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
    private int loadingDrawableId;
    private int failureDrawableId;
    private boolean fadeIn;

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public ImageView.ScaleType getPlaceholderScaleType() {
        return placeholderScaleType;
    }

    public int getLoadingDrawableId() {
        return loadingDrawableId;
    }

    public int getFailureDrawableId() {
        return failureDrawableId;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setImageScaleType(ImageView.ScaleType scaleType) {
            options.imageScaleType = scaleType;
            return this;
        }

        public Builder setPlaceholderScaleType(ImageView.ScaleType scaleType) {
            options.placeholderScaleType = scaleType;
            return this;
        }

        public Builder setLoadingDrawableId(int loadingDrawableId) {
            options.loadingDrawableId = loadingDrawableId;
            return this;
        }

        public Builder setFailureDrawableId(int failureDrawableId) {
            options.failureDrawableId = failureDrawableId;
            return this;
        }

        public Builder setFadeIn(boolean fadeIn) {
            options.fadeIn = fadeIn;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
