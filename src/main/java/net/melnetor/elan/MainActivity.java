/*
 * Hosts the main tabbed screen: a ViewPager of four fragments tied to a TabLayout, plus menu
 * buttons that each start another activity. On creation it checks three runtime permissions. If
 * any are missing, it shows a PermissionDialog: OK requests only the missing ones, and the back
 * key closes the activity. The pager adapter creates the fragments lazily and stores them in
 * activity fields. The page-change listener uses those fields to refresh the online and map tabs
 * when they are selected, and onActivityResult uses them to forward results.
 */
package net.melnetor.elan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Main screen, opened with no extras after login or sign-up. Four tabs (today's dating, first
 * impression, online, map) in a ViewPager, and a menu of buttons that opens the other screens.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, PermissionListener {

    /**
     * Request code sent with the permission request from onPermissionRequestOk.
     */
    private static final int REQUEST_PERMISSIONS = 1001;

    private ViewPager viewPager = null;
    private TabLayout tabLayout = null;
    private MainPagerAdapter pagerAdapter = null;
    /**
     * This and the next three fields are set only by MainPagerAdapter.getItem. Each stays null
     * until the pager first asks for its position, so every use checks for null first.
     */
    private DatingFragment datingFragment = null;
    private FirstFeelFragment firstFeelFragment = null;
    private OnlineFragment onlineFragment = null;
    private NearbyMapFragment nearbyMapFragment = null;
    private PermissionDialog permissionDialog = null;

    /**
     * The permissions checked at start. checkPermissions turns each one into a granted or
     * not-granted flag on the dialog.
     */
    private final String[] permissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Each id here gets this activity as its click listener. An id also needs a case in onClick,
     * or tapping it does nothing.
     */
    private final int[] menuButtons = new int[] {
            R.id.btnProfile, R.id.btnMemo, R.id.btnEstimate, R.id.btnRanking, R.id.btnAlarm,
            R.id.btnChatRoom, R.id.btnPeople, R.id.btnPastPeople, R.id.btnBlock, R.id.btnSetting,
            R.id.btnShop };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        // Positions follow MainPagerAdapter.getItem: 2 is the online fragment and 3 the map.
        @Override
        public void onPageSelected(int position) {
            // The online list and the map are refreshed each time their tab is shown.
            if (position == 2 && onlineFragment != null) {
                onlineFragment.requestUsers("1");
            } else if (position == 3 && nearbyMapFragment != null) {
                nearbyMapFragment.displayMyLocation();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // With only four pages, a limit of 4 keeps every created fragment attached, whichever tab
        // is showing.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tab labels come from MainPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        for (int id : menuButtons) {
            findViewById(id).setOnClickListener(this);
        }

        checkPermissions();
    }

    /**
     * Shows PermissionDialog while phone, storage or location permission is missing.
     */
    private void checkPermissions() {
        ArrayList<String> missing = missingPermissions();
        // When all three are granted, no dialog is built and permissionDialog stays null.
        if (missing.isEmpty()) return;

        permissionDialog = new PermissionDialog(this);
        // Each flag is true when that permission is already granted. For example, if only location
        // is missing, the dialog gets phone true, storage true and location false.
        permissionDialog.setPermissionPhone(!missing.contains(Manifest.permission.READ_PHONE_STATE));
        permissionDialog.setPermissionStorage(!missing.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        permissionDialog.setPermissionLocation(!missing.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        permissionDialog.setListener(this);
        permissionDialog.show();
    }

    private ArrayList<String> missingPermissions() {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    public void onPermissionRequestOk() {
        // The list is recomputed here rather than kept from checkPermissions, so a permission
        // granted in the meantime is not requested again.
        ArrayList<String> missing = missingPermissions();
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onPermissionBackKey() {
        // Declining the permission dialog with the back key closes the main screen.
        finish();
    }

    @Override
    public void onClick(View view) {
        // An id with no matching case leaves intent null, and then nothing is started.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.btnProfile:
                intent = new Intent(this, ProfileActivity.class);
                // Only the profile screen gets an extra; the others open with a bare intent.
                intent.putExtra(ProfileActivity.KEY_PROFILE, true);
                break;
            case R.id.btnMemo:
                intent = new Intent(this, MemoActivity.class);
                break;
            case R.id.btnEstimate:
                intent = new Intent(this, MenuEstimateActivity.class);
                break;
            case R.id.btnRanking:
                intent = new Intent(this, RankingActivity.class);
                break;
            case R.id.btnAlarm:
                intent = new Intent(this, AlarmActivity.class);
                break;
            case R.id.btnChatRoom:
                intent = new Intent(this, ChatRoomActivity.class);
                break;
            case R.id.btnPeople:
                intent = new Intent(this, PeopleActivity.class);
                break;
            case R.id.btnPastPeople:
                intent = new Intent(this, PastPeopleActivity.class);
                break;
            case R.id.btnBlock:
                intent = new Intent(this, BlockActivity.class);
                break;
            case R.id.btnSetting:
                intent = new Intent(this, SettingActivity.class);
                break;
            case R.id.btnShop:
                intent = new Intent(this, ShopActivity.class);
                break;
        }

        if (intent != null) startActivity(intent);
    }

    /**
     * DatingFragment starts the voice recorder through this activity (request 102), so results
     * are handed on to the fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every fragment gets every result, whatever its request code, and must pick out the codes
        // it handles. Fragments the pager has not created yet are skipped.
        for (Fragment fragment : new Fragment[] { datingFragment, firstFeelFragment, onlineFragment, nearbyMapFragment }) {
            if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fragments are cached in activity fields, so getItem returns the same instance for each
     * position.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position above 2 falls to default and gets the map. getCount keeps positions
            // within 0 to 3.
            switch (position) {
                case 0:
                    // Returning the cached instance keeps the fields used by the listener and
                    // onActivityResult pointing at the fragment the pager shows.
                    if (datingFragment == null) datingFragment = new DatingFragment();
                    return datingFragment;
                case 1:
                    if (firstFeelFragment == null) firstFeelFragment = new FirstFeelFragment();
                    return firstFeelFragment;
                case 2:
                    if (onlineFragment == null) onlineFragment = new OnlineFragment();
                    return onlineFragment;
                default:
                    if (nearbyMapFragment == null) nearbyMapFragment = new NearbyMapFragment();
                    return nearbyMapFragment;
            }
        }

        @Override
        public int getCount() {
            // Must match the four cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_dating);
                case 1:
                    return getString(R.string.tab_firstfeel);
                case 2:
                    return getString(R.string.tab_online);
                default:
                    return getString(R.string.tab_area);
            }
        }
    }
}
