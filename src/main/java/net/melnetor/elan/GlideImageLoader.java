/*
 * Loads banner images for the infinite-indicator library through Glide, stretching each image to
 * fill its ImageView and showing a profile placeholder until it arrives.
 */
package net.melnetor.elan;

import android.content.Context;
import android.widget.ImageView;

import cn.lightsky.infiniteindicator.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class GlideImageLoader implements ImageLoader {

    public GlideImageLoader(int width,int height){

    }


    public GlideImageLoader getImageLoader(Context context){
        return new GlideImageLoader(0,0);
    }

    @Override
    public void load(Context context, ImageView imageView, Object url) {
        // A null url leaves the view untouched, including its scale settings and any earlier
        // image.
        if(url==null){
            return ;
        }
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.bg_s_card_on_profile);

        Glide.with(context).setDefaultRequestOptions(options).load(url).into(imageView);
    }

}
