/*
 * Shows a seven-page intro pager with a matching row of seven tab indicators and back, next and
 * skip buttons, then hands off to fleet-code entry or sign-in. Page changes from swipes, buttons
 * and a timed task all go through the pager, whose page listener stamps lastPageChangeTime,
 * refreshes the buttons and moves the tab indicator to the same index. While the screen is
 * resumed, a task repeats every 7 seconds and moves forward only when the page has been left alone
 * for longer than that. Finishing or skipping stores a flag that SplashActivity reads on later
 * launches.
 */
package com.mivitra.taxi.client.feature.intro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;

import java.util.Date;

public class IntroActivity extends PsgActivity {

    @InjectView(R.id.pagerIntro)
    ViewPager mViewPager;

    @InjectView(R.id.rlMain)
    RelativeLayout main;

    @InjectView(android.R.id.tabhost)
    TabHost mTabHost;

    @InjectView(R.id.imvBackground)
    ImageView imvBackground;

    /**
     * Time of the last page change or button press. It is shared with the auto-advance task, so
     * any user action pushes the next automatic move back.
     */
    private Date lastPageChangeTime;

    // Moves to the next page when the current one has been shown for 7 seconds, except on the last page
    private final Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            int currentPosition = mViewPager.getCurrentItem();

            // Example: if next is tapped 3 s into a cycle, the check at 7 s sees only 4 s elapsed
            // and waits a full cycle more. Position 6 is the last of the seven pages, so the timer
            // never reaches finishIntro.
            if (lastPageChangeTime.getTime() + 7000 < new Date().getTime() && currentPosition != 6) {
                onNextClick();
            }

            // Reposted unconditionally, even on the last page; only onPause removes it, until onResume.
            mViewPager.postDelayed(this, 7000);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.intro_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tabs must exist before the pager, because the page listener calls setCurrentTab with the
        // page index.
        setupTabs();
        setupPager();
        startAutoAdvance();
        if ("harborline".equals("ridelark") || "harborline".equals("tollway") || "harborline".equals("ridelarkeast") || "harborline".equals("meadowride"))
            imvBackground.setImageResource(R.drawable.background_second);
        else
            imvBackground.setImageResource(R.drawable.intro_background);
    }

    private void setupPager() {
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(introPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes also arrive here, so swiping resets the auto-advance timer just like the
                // buttons do.
                lastPageChangeTime = new Date();
                updateNavButtons(position);
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Sets the start state by hand, hiding the back button on page 0 before any page event has
        // fired.
        updateNavButtons(0);
    }

    private void startAutoAdvance() {
        lastPageChangeTime = new Date();
        mViewPager.setCurrentItem(0);
        // This first post is removed and replaced in onResume, so only one copy of the task is
        // queued.
        mViewPager.postDelayed(autoAdvanceTask, 7000);
    }

    private void setupTabs() {
        mTabHost.setup();
        // Seven tabs, one per page; the tab index must equal the page position for setCurrentTab
        // to track the pager.
        for (int j = 0; j < 7; j++) {
            View v = getLayoutInflater().inflate(R.layout.intro_indicator_view, null, false);
            // Each tag, Tab0 to Tab6, is unique. The content is a blank view because only the
            // indicator is shown.
            mTabHost.addTab(mTabHost.newTabSpec("Tab" + j).setIndicator(v).setContent(new TabFactor(this)));
        }
    }


    @OnClick(R.id.btnNextIntro)
    public void onNextClick() {
        lastPageChangeTime = new Date();
        // From the last page, position 6, this gives 7, which ends the intro instead of showing a
        // page.
        int currentPosition = mViewPager.getCurrentItem() + 1;
        if (currentPosition == 7) {
            finishIntro();
        } else {
            if(currentPosition == 6) {
                findById(R.id.btnSkipIntro).setVisibility(View.GONE);
                ((TextView)findById(R.id.btnNextIntro)).setText(getString(R.string.finish));
            }
            updateNavButtons(currentPosition);
        }
        mViewPager.setCurrentItem(currentPosition);
    }

    /**
     * Records that the intro was completed. It then opens fleet-code entry when no fleet id is
     * stored, or sign-in otherwise, and closes this screen.
     */
    private void finishIntro() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("IS_SKIP", true);
        // apply writes in the background; SplashActivity's default branch reads IS_SKIP to choose
        // between this intro and sign-in.
        editor.apply();

        if (TextUtils.isEmpty(DeviceDB.getInstance(this).getFleetId())) {
            startActivityClearTop(FleetCodeActivity.class);
        } else {
            startActivityClearTop(SignInActivity.class);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the timer while the screen is hidden; onResume queues it again.
        mViewPager.removeCallbacks(autoAdvanceTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the checks again after onPause; the one posted at start is replaced, not doubled.
        mViewPager.removeCallbacks(autoAdvanceTask);
        mViewPager.postDelayed(autoAdvanceTask, 7000);
    }

    @OnClick(R.id.btnBackIntro)
    public void onBackClick() {
        lastPageChangeTime = new Date();
        // The back button is hidden on page 0, so this handler normally gets at least position 1
        // and lands on 0 or higher.
        int currentPosition = mViewPager.getCurrentItem() - 1;
        updateNavButtons(currentPosition);
        mViewPager.setCurrentItem(currentPosition);
    }

    @OnClick(R.id.btnSkipIntro)
    public void onSkipClick() {
        finishIntro();
    }

    /**
     * Each case touches only the buttons it names. Case 0 hides back and leaves the next text as
     * it was, and case 6 leaves back visible, so the result relies on the state left by the
     * neighbouring page.
     */
    private void updateNavButtons(int currentPosition) {
        switch (currentPosition) {
            case 0:
                findById(R.id.btnBackIntro).setVisibility(View.GONE);
                break;
            case 6:
                findById(R.id.btnSkipIntro).setVisibility(View.GONE);
                ((TextView)findById(R.id.btnNextIntro)).setText(getString(R.string.finish));
                break;
            default:
                findById(R.id.btnSkipIntro).setVisibility(View.VISIBLE);
                findById(R.id.btnBackIntro).setVisibility(View.VISIBLE);
                ((TextView)findById(R.id.btnNextIntro)).setText(getString(R.string.next));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves without setting IS_SKIP, so the splash screen routes to the intro again on the
        // next launch.
        finish();
    }

    /**
     * Gives every tab an empty view, so the TabHost serves only as a page indicator strip.
     */
    private final class TabFactor implements TabHost.TabContentFactory {
        private Context context;
        TabFactor(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(context);
        }
    }
}
