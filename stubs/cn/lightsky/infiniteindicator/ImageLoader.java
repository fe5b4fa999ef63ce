package cn.lightsky.infiniteindicator;

import android.content.Context;
import android.widget.ImageView;

/**
 * Replacement of InfiniteIndicator's ImageLoader: loads a page's image (its res) into the page's
 * ImageView.
 */
public interface ImageLoader {

    void load(Context context, ImageView imageView, Object res);
}
