/*
 * Hosts a two-tab pager for received and sent memos, with a back button and an edit toggle. The
 * pager adapter creates one MemoReceivedFragment and one SentMemoFragment on first request and
 * keeps them in activity fields. The edit toggle uses those fields to switch both fragments'
 * adapters between edit and normal mode. HTTP replies are forwarded through a weakly held Handler
 * to onMessage.
 */
package net.melnetor.elan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public class MemoActivity extends FragmentActivity implements HttpCallback, View.OnClickListener {

    private ElanApplication app    = null;
    private HttpClient httpRequest = null;
    private FirebaseAnalytics analytics = null;
    private ImageButton backButton = null;
    private TextView editButton = null;
    private TextView titleText  = null;
    private MemoPagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;
    private TabLayout tabLayout = null;
    private MemoReceivedFragment receivedFragment = null;
    private SentMemoFragment sentFragment = null;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    private void onMessage(android.os.Message msg)
    {
        int what = msg.what;
    }

    /**
     * Keeps only a weak reference to the activity, so a message that arrives after the activity is
     * collected is dropped.
     */
    private static class MemoHandler extends android.os.Handler {
        private final WeakReference<MemoActivity> activityRef;
        public MemoHandler(MemoActivity activity) {
            activityRef = new WeakReference<MemoActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            MemoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onMessage(msg);
            }
        }
    }

    private final MemoHandler handler = new MemoHandler(this);

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.btnBack:
                finish();
                break;
            case R.id.txtEdit:
            {
                String title = "";
                // The tag is 0 in normal mode and 1 in edit mode, starting at 0 from onCreate. The
                // int cast relies on the tag being an Integer.
                int stat = (int) editButton.getTag();
                if (stat == 0) {
                    title = getString(R.string.menu_close);
                    editButton.setTag(1);
                } else {
                    title = getString(R.string.menu_edit);
                    editButton.setTag(0);
                }

                editButton.setText(title);
                // stat is the value before the toggle, so stat == 0 means edit mode is being
                // entered. For example, on the first tap the tag goes from 0 to 1, the label
                // becomes the close text, and both adapters switch to edit. Both fragment fields
                // are filled only once getItem has built them.
                receivedFragment.adapter.setEdit(stat == 0);
                receivedFragment.adapter.notifyDataSetChanged();
                sentFragment.adapter.setEdit(stat == 0);
                sentFragment.adapter.notifyDataSetChanged();
            }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_memo);

        app = ElanApplication.getInstance();
        app.getAppToken();
        httpRequest = new HttpClient(this);
        httpRequest.setOnHttpCallback(this);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this,"쪽지",null);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        editButton = findViewById(R.id.txtEdit);
        editButton.setOnClickListener(this);
        editButton.setTag(0);
        titleText = findViewById(R.id.txtTitle);
        pagerAdapter = new MemoPagerAdapter(this,getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 covers both pages, so neither page is torn down when the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout = findViewById(R.id.tabs);
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    public class MemoPagerAdapter extends FragmentPagerAdapter {
        public MemoPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the cached fragment for positions 0 and 1, creating it on first use, and null
         * for any other position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position)
            {
                case 0:
                    if(receivedFragment == null) {
                        receivedFragment = new MemoReceivedFragment();
                    }
                    fragment = receivedFragment;
                    break;

                case 1:
                    if(sentFragment == null)
                        sentFragment = new SentMemoFragment();
                    fragment = sentFragment;
                    break;

                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2; // Show 2 total pages.
        }

        /**
         * Titles come from string resources, and any other position gets an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_recv_memo);
                case 1:
                    return getString(R.string.title_send_memo);
            }
            return "";
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends the reply to handler, with the request code as what and the body under "data", so
     * onMessage runs on the handler's looper thread.
     */
    @Override
    public void onJsonResult_HTTP(String data, int what)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        Bundle b = new Bundle();
        b.putString("data",data);
        msg.setData(b);
        handler.sendMessage(msg);
    }

}
