/*
 * Displays the image URLs passed in the launching intent as a full-screen, swipeable pager on a
 * black background, and loads each page's image with Picasso. The adapter reads the activity's
 * images list, so that list must be set in onCreate before the adapter is attached.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the image urls of the KEY_IMAGES extra full screen, one per page, from the first one;
 * swiping moves between them. Back closes it with the slide-out to the right.
 */
public class ImageSliderActivity extends Activity {

    public static final String KEY_IMAGES = "KEY_IMAGES";

    private ArrayList<String> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> extra = getIntent().getStringArrayListExtra(KEY_IMAGES);
        // When the extra is missing, the empty list is kept, so getCount returns 0 and the pager
        // shows no pages instead of failing on null.
        if (extra != null) {
            images = extra;
        }

        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagePagerAdapter());
        setContentView(pager);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has begun finishing, so these animations replace the
        // default closing transition.
        overridePendingTransition(R.anim.animation_slide_in_right, R.anim.animation_slide_out_right);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, because instantiateItem returns the view it
            // added.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageSliderActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Picasso fetches the image in the background and sets it once loaded, so a page can
            // appear empty at first.
            Picasso.get().load(images.get(position)).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
