/*
 * Shows a tabbed ranking screen. onCreate wires up a back button, a ViewPager fed by the inner
 * adapter, and a TabLayout bound to that pager, so each tab takes its label from getPageTitle. The
 * adapter builds each page fragment the first time it is asked for it and stores it in the
 * activity's fields. Later requests for the same position return that same instance.
 */
package net.melnetor.elan;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class RankingActivity extends FragmentActivity implements View.OnClickListener {

  private ImageButton backButton = null;
  private TextView titleText;

  private RankingPagerAdapter pagerAdapter = null;
  private ViewPager viewPager = null;
  private TabLayout tabLayout = null;

  private RankTodayFragment todayFragment = null;
  private RankWeekFragment weekFragment = null;
  private RankMonthFragment monthFragment = null;

  //---------------------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ranking);

    ElanApplication.getInstance();
    backButton = (ImageButton) findViewById(R.id.btnBack);
    backButton.setOnClickListener(this);

    titleText = (TextView) findViewById(R.id.txtTitle);

    pagerAdapter = new RankingPagerAdapter(this, getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.container);
    viewPager.setAdapter(pagerAdapter);
    // Keeps up to two pages on each side of the current one alive, so with two pages both stay
    // created and switching tabs does not rebuild them.
    viewPager.setOffscreenPageLimit(2);
    viewPager.addOnPageChangeListener(pageChangeListener);

    tabLayout = (TabLayout) findViewById(R.id.tabs);
    // Must come after setAdapter, because setupWithViewPager reads the pager's adapter to create
    // one tab per page, each titled by getPageTitle.
    tabLayout.setupWithViewPager(viewPager);
  }

  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override public void onPageScrolled(int i, float v, int i1) { }
    @Override public void onPageSelected(int i) { }
    @Override public void onPageScrollStateChanged(int i) { }
  };

  @Override public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Only the back button is registered with this listener, and it closes the screen.
   */
  @Override public void onClick(View baseView) {
    switch (baseView.getId()) {
      case R.id.btnBack:
        finish();
        break;
    }
  }


  //---------------------------------------------------------------------------------------

  public class RankingPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    public RankingPagerAdapter(Context context, FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // The pager and the tabs use this as the page count, so the positions passed to getItem and
      // getPageTitle run from 0 up to this value minus one.
      return 2;
    }

    @Override
    public Fragment getItem(int position) {
      // Stays null for any position that no case below matches.
      Fragment fragment = null;

      switch (position) {
        case 0:
          // Creates the fragment once and keeps it in the activity field, so repeated calls for
          // the same position return the same instance.
          if (todayFragment == null) {
            todayFragment = new RankTodayFragment();
          }
          fragment = todayFragment;
          break;
        case 1:
          if (weekFragment == null) {
            weekFragment = new RankWeekFragment();
          }
          fragment = weekFragment;
          break;
        case 2:
          if (monthFragment == null) {
            monthFragment = new RankMonthFragment();
          }
          fragment = monthFragment;
          break;
      }
      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Stays empty for any position that no case below matches.
      String title = "";

      switch (position) {
        case 0:
          title = getString(R.string.tab_rank_today);
          break;

        case 1:
          title = getString(R.string.tab_rank_week);
          break;

        case 2:
          title = getString(R.string.tab_rank_month);
          break;
      }
      return title;
    }

  }

}
