/*
 * Shows two estimate pages in a ViewPager with a tab strip. pagerAdapter supplies an
 * EstimateMyFragment at position 0 and an EstimateMeFragment at position 1, and the TabLayout
 * takes its labels from getPageTitle. The fragments are cached in activity fields, so each
 * position gets the same instance every time the adapter is asked. The back button and system back
 * both end the activity.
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

public class MenuEstimateActivity extends FragmentActivity implements View.OnClickListener {
	// UI References
    private ImageButton backButton = null;
    private TextView titleText;
    
    // Pager Adapter : 탭 콘텐츠 영역 탭버튼 클릭에 따라 변경해 준다.
    private EstimatePagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;
    private TabLayout tabLayout = null;
    
    private EstimateMyFragment youFragment = null;
    private EstimateMeFragment meFragment = null;

	// 페이지 변경시 호출되는 리스너.
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_estimate);
		
		ElanApplication.getInstance();
		
		// UI 초기화
		backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        
        titleText = (TextView) findViewById(R.id.txtTitle);

		// View Pager 페이지 관련 설정
		pagerAdapter = new EstimatePagerAdapter(this, this.getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 is more than the one neighbour a two-page pager can have, so both fragments
		// stay attached while the user swipes.
		viewPager.setOffscreenPageLimit(2);
		viewPager.addOnPageChangeListener(pageChangeListener);
		
		// 탭 설정
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Must follow setAdapter, because setupWithViewPager builds the tabs from the adapter's
		// count and page titles.
		tabLayout.setupWithViewPager(viewPager);
	}
	
	/**
	 * An inner, non-static class, so it can fill the activity's fragment fields and call
	 * getString.
	 */
	public class EstimatePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		public EstimatePagerAdapter(Context c, FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fr = null;
			// Positions other than 0 and 1 return null; getCount of 2 keeps the pager within these
			// two.
			switch (position) {
			case 0:
				if(youFragment == null) {
					youFragment = new EstimateMyFragment();
				}
				fr = youFragment;
				break;
				
			case 1:
				if(meFragment == null) {
					meFragment = new EstimateMeFragment();
				}
				fr = meFragment;
				break;
			}
			return fr;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.tab_estimate_you);
			case 1:
				return getString(R.string.tab_estimate_me);
			}
			// Fallback title for positions outside the two that getCount allows.
			return "";
		}
	}
}
