/*
 * Hosts the tabbed main screen: a ViewPager of fragments whose tab positions are worked out in
 * onCreate from the selected branch and library settings in CirculationManager, each tab given a
 * custom view with tinting and badges. The tab index fields are the shared state; the pager
 * adapter, tab lookups and back handling all go through them, and -1 marks an absent tab.
 * Fragments are found again by the tag FragmentPagerAdapter gives them, so fragments implementing
 * AccountListener are told when they are hidden or shown on tab switches and on pause and resume.
 * The scanner runs as a result activity, and a returned barcode goes to the checkout fragment,
 * which may trigger another scan.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.caltedor.meescan.c84068422.R;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, CheckoutFragment.CountListener {

    /**
     * Tab positions, set in onCreate before the adapter exists; -1 means that tab is not shown.
     */
    private int checkoutTabIndex = -1;
    private int curbsideTabIndex = -1;
    private int accountTabIndex = -1;
    private int libraryTabIndex = -1;
    private int settingsTabIndex = -1;

    private final int defaultTab = 1;

    /**
     * Set just before the scanner is launched so that onRestart, on the way back, skips the jump
     * to the opening screen; onRestart clears it again.
     */
    private boolean launchingScanner = false;
    /**
     * Time (elapsedRealtime) and value of the last barcode returned by the scanner, handed to the
     * next scanner launch.
     */
    private long lastScanTime = 0;
    private String lastScanBarcode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        checkoutTabIndex = 0;
        // The curbside tab takes position 1 only when the selected branch offers curbside pickup.
        if (CirculationManager.getInstance().getSelectedBranch().curbsidePickup) curbsideTabIndex = 1;
        else curbsideTabIndex = -1;
        // Positions are consecutive from 0. With curbside and a library URL: checkout 0, curbside
        // 1, account 2, library 3, settings 4; with neither: checkout 0, account 1, settings 2.
        int tabIndex = checkoutTabIndex + 1 + ((curbsideTabIndex >= 0) ? 1 : 0);
        accountTabIndex = tabIndex;
        tabIndex++;
        if (CirculationManager.getInstance().getLibraryUrl() != null) {
            libraryTabIndex = tabIndex;
            tabIndex++;
        } else {
            libraryTabIndex = -1;
        }
        settingsTabIndex = tabIndex;

        // The adapter reads the index fields, so it has to be created after they are set.
        pagerAdapter = new TabPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per adapter page, which is why custom views are
        // attached afterwards through getTabAt.
        tabLayout.setupWithViewPager(viewPager);

        // SRC_IN paints the tint colour over the icon while keeping the icon's own alpha shape.
        selectedTint = new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorAccentTab), PorterDuff.Mode.SRC_IN);
        unselectedTint = new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorTextTab), PorterDuff.Mode.SRC_IN);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // All five views are inflated even when their tab is absent; those stay detached, so later
        // badge updates on them still run but show nowhere.
        checkoutTabView = inflater.inflate(R.layout.tab_checkout, tabLayout, false);
        curbsideTabView = inflater.inflate(R.layout.tab_curbside_pickup, tabLayout, false);
        accountTabView = inflater.inflate(R.layout.tab_account, tabLayout, false);
        settingsTabView = inflater.inflate(R.layout.tab_settings, tabLayout, false);
        libraryTabView = inflater.inflate(R.layout.tab_my_library, tabLayout, false);

        String libraryIcon = CirculationManager.getInstance().getLibraryIcon();
        if (libraryIcon != null) {
            Context app = MeescanApplication.getAppContext();
            // getIdentifier returns 0 when no drawable named "my_library_" plus the icon name
            // exists, in which case the layout's default icon is kept.
            int id = app.getResources().getIdentifier("my_library_" + libraryIcon, "drawable", app.getPackageName());
            if (id != 0) {
                ImageView image = libraryTabView.findViewById(R.id.icon);
                image.setImageResource(id);
            }
        }

        if (CirculationManager.getInstance().itemReturnMode) {
            TextView title = checkoutTabView.findViewById(R.id.title);
            title.setText(R.string.tab_return);
        }

        String myLibLabel = CirculationManager.getInstance().getText("my_library_label");
        if (myLibLabel != null) {
            TextView title = libraryTabView.findViewById(R.id.title);
            title.setText(myLibLabel.toUpperCase());
        }

        TabLayout.Tab tab;

        // Each tab variable is assigned only when its index is valid, so absent tabs get no
        // getTabAt call.
        if (checkoutTabIndex >= 0 && (tab = tabLayout.getTabAt(checkoutTabIndex)) != null)
            tab.setCustomView(checkoutTabView);
        if (curbsideTabIndex >= 0 && (tab = tabLayout.getTabAt(curbsideTabIndex)) != null)
            tab.setCustomView(curbsideTabView);
        if (accountTabIndex >= 0 && (tab = tabLayout.getTabAt(accountTabIndex)) != null)
            tab.setCustomView(accountTabView);
        if (libraryTabIndex >= 0 && (tab = tabLayout.getTabAt(libraryTabIndex)) != null)
            tab.setCustomView(libraryTabView);
        if (settingsTabIndex >= 0 && (tab = tabLayout.getTabAt(settingsTabIndex)) != null)
            tab.setCustomView(settingsTabView);

        // Applies tab tinting and the page-shown notification for the tab selected at start,
        // without waiting for a page change.
        onPageSelected(tabLayout.getSelectedTabPosition());

        // Lets the layout extend under the status bar on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Maps pager positions to fragments through the index fields. FragmentPagerAdapter stores each
     * fragment under the tag "android:switcher:<pager id>:<position>" and calls getItem only when
     * no fragment with that tag exists yet, which is what findFragmentAt relies on.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null for a position matching no index; getCount keeps positions in range
            // because indexes run 0 to count minus 1.
            return (position == checkoutTabIndex) ? new CheckoutFragment()
                    : (position == curbsideTabIndex) ? new CurbsidePickupFragment()
                    : (position == accountTabIndex) ? new AccountFragment()
                    : (position == libraryTabIndex) ? new MyLibraryFragment()
                    : (position == settingsTabIndex) ? new SettingsFragment()
                    : null;
        }

        @Override
        public int getCount() {
            // Counts the non-negative indexes, so 3 to 5 pages.
            return ((checkoutTabIndex >= 0) ? 1 : 0)
                    + ((curbsideTabIndex >= 0) ? 1 : 0)
                    + ((accountTabIndex >= 0) ? 1 : 0)
                    + ((libraryTabIndex >= 0) ? 1 : 0)
                    + ((settingsTabIndex >= 0) ? 1 : 0)
                    ;
        }
    }

    private TabLayout tabLayout;

    private View checkoutTabView;
    private View curbsideTabView;
    private View accountTabView;
    private View settingsTabView;
    private View libraryTabView;

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private PorterDuffColorFilter selectedTint;
    private PorterDuffColorFilter unselectedTint;

    /**
     * Badge shows the count for 1 to 99, "+" above 99, and is hidden at 0; the checkout fragment
     * then refreshes if it has been created.
     */
    @Override
    public void onCountChanged(int count) {
        if (checkoutTabView != null) {
            TextView badgeView = checkoutTabView.findViewById(R.id.badge);
            if (count > 0) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText((count > 99) ? "+" : String.valueOf(count));
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }

        Fragment fragment = findFragmentAt(checkoutTabIndex);
        if (fragment != null) {
            CheckoutFragment checkoutFragment = (CheckoutFragment) fragment;
            checkoutFragment.refreshState();
        }
    }

    /**
     * Tab whose fragment was last told it is shown; -1 until the first selection.
     */
    private int currentTab = -1;

    /**
     * The old fragment is told it is hidden before currentTab changes and the new one is told it
     * is shown after; reselecting the same tab does nothing.
     */
    private void selectTab(int tab) {
        if (currentTab != tab) {
            notifyCurrentFragment(true);
            currentTab = tab;
            notifyCurrentFragment(false);
        }
    }

    private Fragment findFragmentAt(int tab) {
        // Must match the tag format FragmentPagerAdapter uses; changing the pager view id or
        // adapter type breaks every fragment lookup here.
        String tag = "android:switcher:" + viewPager.getId() + ":" + tab;
        FragmentManager fm = getFragmentManager();
        return fm.findFragmentByTag(tag);
    }

    /**
     * true sends onPageHidden, false sends onPageShown, and only to fragments that implement
     * AccountListener; fragments not yet created are skipped.
     */
    private void notifyCurrentFragment(boolean notifyBeforeTabChange) {
        if (currentTab >= 0) {
            Fragment fragment = findFragmentAt(currentTab);
            if (fragment instanceof AccountListener) {
                AccountListener listener = (AccountListener) fragment;
                if (notifyBeforeTabChange)
                    listener.onPageHidden();
                else
                    listener.onPageShown();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);

        // Every tab is recoloured on each selection, so exactly one tab carries the accent colour.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;
            View tabView = tab.getCustomView();
            if (tabView == null)
                continue;

            ImageView iconView = tabView.findViewById(R.id.icon);
            TextView titleView = tabView.findViewById(R.id.title);

            iconView.getDrawable().setColorFilter(
                    (i == position) ? selectedTint : unselectedTint);
            titleView.setTextColor(ContextCompat.getColor(this,(i == position) ? R.color.colorAccentTab : R.color.colorTextTab));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Launches ScannerActivity with the item-code pattern, template, config and scan-only setting;
     * multi-scan is always enabled and multiScan is passed as its current state. Request code 1 is
     * what onActivityResult matches.
     */
    private void startScanner(final Boolean multiScan) {
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("ca.caltedor.meescan.scanner.pattern", CirculationManager.getInstance().getItemCodePattern());
        intent.putExtra("ca.caltedor.meescan.scanner.template", CirculationManager.getInstance().getItemCodeTemplate());
        intent.putExtra("ca.caltedor.meescan.scanner.config", CirculationManager.getInstance().getItemCodeScannerConfig());
        intent.putExtra("ca.caltedor.meescan.scanner.scan_only", CirculationManager.getInstance().isItemCodeScanOnly());
        intent.putExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", true);
        intent.putExtra("ca.caltedor.meescan.scanner.multi_scan", multiScan);
        // The last barcode and its time are only sent once a scan has succeeded.
        if (lastScanBarcode != null) {
            intent.putExtra("ca.caltedor.meescan.scanner.last_scan_barcode", lastScanBarcode);
            intent.putExtra("ca.caltedor.meescan.scanner.last_scan_time", lastScanTime);
        }
        launchingScanner = true;
        startActivityForResult(intent, 1);
    }

    public void onFabClick(View view) {
        if (view.getId() == R.id.fab) {
            // A button press always starts the scanner with multiScan false.
            startScanner(false);
        }
    }

    public void onFinishClick(View view) {
        // Position 0 is the checkout tab, since checkoutTabIndex is always 0, so the cast holds.
        Fragment fragment = findFragmentAt(0);
        if (fragment != null) {
            CheckoutFragment checkoutFragment = (CheckoutFragment) fragment;
            checkoutFragment.promptPrint();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String barcode = data.getStringExtra("ca.caltedor.meescan.barcode");
                    final boolean multiScan = data.getBooleanExtra("ca.caltedor.meescan.multi_scan", false);

                    CheckoutFragment checkoutFragment = (CheckoutFragment) findFragmentAt(0);
                    // Time and barcode are recorded even when the checkout fragment does not exist
                    // yet.
                    lastScanTime = SystemClock.elapsedRealtime();
                    lastScanBarcode = barcode;
                    if (checkoutFragment != null) {
                        // When submission succeeds and the scanner reported multi-scan, the
                        // scanner reopens with multiScan true, so scanning repeats until a
                        // submission fails or multi-scan is turned off.
                        checkoutFragment.submitBarcode(barcode, new BooleanCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result && multiScan)
                                    startScanner(true);
                            }
                        });
                    }

                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Badges are refreshed on every start, since state may have changed while another activity
        // was in front.
        onCountChanged(CirculationManager.getInstance().checkedItems.size());
        updateAccountBadge();
        updateCurbsideBadge();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        updateAccountBadge();

        // Coming back from anywhere but the scanner with no checked items returns to the opening
        // screen; CLEAR_TOP drops the activities above an existing OpeningActivity, and (0, 0)
        // removes the transition.
        if (!launchingScanner) {
            if (CirculationManager.getInstance().checkedItems.size() == 0) {
                Intent intent = new Intent(this, OpeningActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        } else {
            // Cleared so that the next restart runs the check again.
            launchingScanner = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause send shown and hidden to the current fragment, so leaving and
        // re-entering the activity behaves like a tab switch.
        notifyCurrentFragment(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyCurrentFragment(true);
    }

    @Override
    public void onBackPressed() {
        // On the library tab the back key steps through web history and is consumed whenever the
        // web view exists, even with no history left.
        if (CirculationManager.getInstance().getLibraryUrl() != null && viewPager.getCurrentItem() == libraryTabIndex) {
            WebView view = findViewById(R.id.web_view);
            if (view != null) {
                if (view.canGoBack()) view.goBack();
                return;
            }
        }
        // Otherwise back only goes to the opening screen when nothing is checked out;
        // super.onBackPressed is never called.
        if (CirculationManager.getInstance().checkedItems.size() == 0) {
            Intent intent = new Intent(this, OpeningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
            startActivity(intent);
        }
    }

    public void onOffsiteRetryLocation(View view) {
        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    public void goToPage(int page) {
        // setCurrentItem fires onPageSelected, which retints tabs and notifies fragments.
        viewPager.setCurrentItem(page);
    }

    public void updateAccountBadge() {
        if (accountTabView != null) {
            TextView badge = accountTabView.findViewById(R.id.badge);
            // Shown only when an e-commerce URL exists and the balance is non-zero, positive or
            // negative.
            boolean showBadge = PaymentHelper.hasEcommerceUrl() && CirculationManager.getInstance().patronBalance != 0;
            badge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        }
    }

    public void updateCurbsideBadge() {
        if (curbsideTabView != null) {
            TextView badge = curbsideTabView.findViewById(R.id.badge);
            int state = CirculationManager.getInstance().pickupStatus;
            // Pickup statuses 0, 1 and 2 count as pending; any other value hides the badge, with
            // INVISIBLE keeping its layout space.
            boolean pending =
                    (state == 0) ||
                    (state == 1) ||
                    (state == 2);
            badge.setVisibility(pending ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void openRating(String email) {
        Intent intent = new Intent(this, RatingActivity.class);
        intent.putExtra("ca.caltedor.meescan.rating.email", email);
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches go to the checkout fragment only while its tab is selected, and are then
        // dispatched as usual either way.
        if (tabLayout.getSelectedTabPosition() == checkoutTabIndex) {
            CheckoutFragment fragment = (CheckoutFragment) findFragmentAt(0);
            if (fragment != null)
                fragment.handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
