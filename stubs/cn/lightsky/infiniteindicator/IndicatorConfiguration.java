/*
 * Keeps only the image loader and the two listeners, and the Builder's other setters drop their
 * values.
 */
package cn.lightsky.infiniteindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Replacement of InfiniteIndicator's IndicatorConfiguration: the image loader and listeners an
 * InfiniteIndicator is set up with, made by its Builder.
 */
public class IndicatorConfiguration {

    public enum IndicatorPosition {
        Center_Bottom
    }

    private ImageLoader imageLoader;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private OnPageClickListener onPageClickListener;

    private IndicatorConfiguration(Builder builder) {
        imageLoader = builder.imageLoader;
        onPageChangeListener = builder.onPageChangeListener;
        onPageClickListener = builder.onPageClickListener;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return onPageChangeListener;
    }

    public OnPageClickListener getOnPageClickListener() {
        return onPageClickListener;
    }

    public static class Builder {

        private ImageLoader imageLoader;
        // This replacement pages by hand only (the callers turn auto scroll off) and draws the
        // indicator at the one position there is, Center_Bottom.
        private ViewPager.OnPageChangeListener onPageChangeListener;
        private OnPageClickListener onPageClickListener;

        public Builder imageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public Builder isAutoScroll(boolean autoScroll) {
            return this;
        }

        public Builder isStopWhileTouch(boolean stopWhileTouch) {
            return this;
        }

        public Builder onPageChangeListener(ViewPager.OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public Builder onPageClickListener(OnPageClickListener listener) {
            onPageClickListener = listener;
            return this;
        }

        /**
         * Ignores its argument, as do isAutoScroll, isStopWhileTouch and position. The library's
         * Builder stores these settings for the indicator to act on.
         */
        public Builder direction(int direction) {
            return this;
        }

        public Builder position(IndicatorPosition position) {
            return this;
        }

        public IndicatorConfiguration build() {
            return new IndicatorConfiguration(this);
        }
    }
}
