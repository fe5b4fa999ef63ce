/*
 * Loads images for the indicator through Picasso, resized to the width and height given to the
 * constructor and center-cropped. load accepts a String, File or Integer source and returns at
 * once for null. getImageLoader returns a new loader with the same size.
 */
package net.melnetor.elan;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Implements the indicator's ImageLoader with Picasso, at the size given to the constructor.
 */
public class ImageLoader implements cn.lightsky.infiniteindicator.ImageLoader {
    private int width = 0;
    private int height = 0;

    public ImageLoader(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ImageLoader getImageLoader(Context context) {
        return new ImageLoader(width, height);
    }

    @Override
    public void load(Context context, ImageView imageView, Object obj) {
        if (obj == null) {
            return;
        }

        RequestCreator requestCreator = null;

        Picasso picasso = Picasso.get();

        if (obj instanceof String) {
            requestCreator = picasso.load((String) obj);
        } else if (obj instanceof File) {
            requestCreator = picasso.load((File) obj);
        } else if (obj instanceof Integer) {
            requestCreator = picasso.load((Integer) obj);
        }

        // The bitmap is already cropped to width by height, and FIT_XY then stretches it to the
        // view's bounds.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The placeholder shows until the image arrives. Tagging with the context lets Picasso
        // pause or cancel this request together with others from that context.
        requestCreator.placeholder(R.drawable.bg_s_card_on_profile)
                .tag(context)
                .resize(width, height).centerCrop()
                .into(imageView);
    }
}
