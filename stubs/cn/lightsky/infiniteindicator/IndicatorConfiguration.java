package cn.lightsky.infiniteindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Replacement of InfiniteIndicator's IndicatorConfiguration: the image loader, listeners and
 * indicator position an InfiniteIndicator is set up with, made by its Builder.
 */
public class IndicatorConfiguration {

    public enum IndicatorPosition {
        Center_Bottom
    }

    private ImageLoader imageLoader;
    private boolean autoScroll;
    private boolean stopWhileTouch;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private OnPageClickListener onPageClickListener;
    private int direction;
    private IndicatorPosition position;

    private IndicatorConfiguration(Builder builder) {
        imageLoader = builder.imageLoader;
        autoScroll = builder.autoScroll;
        stopWhileTouch = builder.stopWhileTouch;
        onPageChangeListener = builder.onPageChangeListener;
        onPageClickListener = builder.onPageClickListener;
        direction = builder.direction;
        position = builder.position;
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
        // This replacement pages by hand only: the callers turn auto scroll off, so it, the
        // stop-while-touch flag and the scroll direction are kept as set. The indicator is drawn
        // at the one position there is, Center_Bottom.
        private boolean autoScroll = false;
        private boolean stopWhileTouch = true;
        private ViewPager.OnPageChangeListener onPageChangeListener;
        private OnPageClickListener onPageClickListener;
        private int direction = 1;
        private IndicatorPosition position = IndicatorPosition.Center_Bottom;

        public Builder imageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public Builder isAutoScroll(boolean autoScroll) {
            this.autoScroll = autoScroll;
            return this;
        }

        public Builder isStopWhileTouch(boolean stopWhileTouch) {
            this.stopWhileTouch = stopWhileTouch;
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

        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder position(IndicatorPosition position) {
            this.position = position;
            return this;
        }

        public IndicatorConfiguration build() {
            return new IndicatorConfiguration(this);
        }
    }
}
