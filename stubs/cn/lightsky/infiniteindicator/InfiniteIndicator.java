/*
 * Pages the Page list in a ViewPager with a row of dots over its bottom; init stores the
 * configuration that loads each page's image and supplies the fallback tap listener, and
 * notifyDataChange copies in a new list and rebuilds every page.
 */
package cn.lightsky.infiniteindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of InfiniteIndicator that does the real work: a ViewPager through the Page list,
 * each page's image loaded by the configuration's ImageLoader, page taps reported to the
 * OnPageClickListener, and a row of dots at the bottom centre marking the current page.
 */
public class InfiniteIndicator extends FrameLayout {

    private final ViewPager pager;
    private final Dots dots;
    private final List<Page> pages = new ArrayList<>();
    private IndicatorConfiguration configuration = null;

    public InfiniteIndicator(Context context) {
        this(context, null);
    }

    public InfiniteIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        pager = new ViewPager(context);
        pager.setAdapter(new PageAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dots.invalidate();
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dots = new Dots(context);
        int dotsHeight = (int) (24 * getResources().getDisplayMetrics().density);
        addView(dots, new LayoutParams(LayoutParams.MATCH_PARENT, dotsHeight,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void init(IndicatorConfiguration configuration) {
        this.configuration = configuration;
        if (configuration.getPageChangeListener() != null) {
            pager.addOnPageChangeListener(configuration.getPageChangeListener());
        }
    }

    /**
     * Shows the given pages from now on. The list is copied, so the caller may refill its own
     * list before the next call.
     */
    public void notifyDataChange(List<Page> pages) {
        this.pages.clear();
        if (pages != null) {
            this.pages.addAll(pages);
        }
        pager.getAdapter().notifyDataSetChanged();
        dots.invalidate();
    }

    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count is just the number of pages, so swiping stops at the first and last page,
            // unlike the library's indicator, which can loop its pages endlessly.
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            final Page page = pages.get(position);

            ImageView imageView = new ImageView(getContext());
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (configuration != null && configuration.getImageLoader() != null) {
                configuration.getImageLoader().load(getContext(), imageView, page.res);
            }

            // The page's own listener, else the configuration's.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnPageClickListener listener = page.onPageClickListener;
                    if (listener == null && configuration != null) {
                        listener = configuration.getOnPageClickListener();
                    }
                    if (listener != null) {
                        listener.onPageClick(position, page);
                    }
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        // Every page is made again after notifyDataChange.
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /** One dot per page, the current one filled. */
    private class Dots extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Dots(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = pages.size();
            if (count == 0) {
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            float radius = 3.5f * density;
            float gap = 8f * density;
            float width = count * 2 * radius + (count - 1) * gap;
            float x = (getWidth() - width) / 2f + radius;
            float y = getHeight() / 2f;
            int current = pager.getCurrentItem();
            for (int i = 0; i < count; i++) {
                paint.setColor(i == current ? Color.WHITE : Color.argb(120, 255, 255, 255));
                canvas.drawCircle(x, y, radius, paint);
                x += 2 * radius + gap;
            }
        }
    }
}
