package cn.lightsky.infiniteindicator;

/**
 * Replacement of InfiniteIndicator's Page: one page of the slider, its data, the image the
 * ImageLoader loads (res) and the listener told of a tap on it.
 */
public class Page {

    public String data;
    public Object res;
    public OnPageClickListener onPageClickListener;

    public Page(String data, Object res, OnPageClickListener listener) {
        this.data = data;
        this.res = res;
        this.onPageClickListener = listener;
    }
}
