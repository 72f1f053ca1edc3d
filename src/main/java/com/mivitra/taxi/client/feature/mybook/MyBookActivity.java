/*
 * Hosts two tabs of bookings, current and reservations, each a MyBookFragment inside a ViewPager
 * linked to a TabLayout. onViewCreated reads the starting tab from the TYPE argument and builds
 * the pager. The inner PagerAdapter records each fragment's tag, so onUpdateBook and tab selection
 * can reach live fragments through the child FragmentManager. A booking update from the Otto bus
 * goes to every tab fragment that exists, and selecting a tab asks that tab's fragment to reload
 * and moves the pager.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.feature.trip.event.UpdateBookEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * My book page
 */
public class MyBookActivity extends PsgFragment {
  @InjectView(R.id.pager)
  ViewPager mViewPager;

  @InjectView(R.id.pagerTabStrip)
  TabLayout mPagerTabStrip;

  public static final String TYPE = "type";
  private int selectedPosition;

  @Override protected int getLayoutId() {
    return R.layout.pager_view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setActionBarTitle(R.string.menu_my_book);
    // getArguments must not be null; without a TYPE value the first tab ("now") opens.
    selectedPosition = getArguments().getInt(TYPE, 0);
    setupViewPager();
  }

  @Subscribe
  public void onUpdateBook(UpdateBookEvent event) {
    PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
    if (adapter != null) {
      for (int i = 0; i < adapter.getCount(); i++) {
        // getFragment returns null for a tab not created yet, and such a tab is skipped.
        MyBookFragment myBookFragment = (MyBookFragment) adapter.getFragment(i);
        if (myBookFragment != null) {
          myBookFragment.refreshBook(event.getBook());
        }
      }
    }
  }

  private void setupViewPager() {
    PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager());
    mViewPager.setAdapter(pagerAdapter);

    // Creates one tab per pager page, titled by getPageTitle.
    mPagerTabStrip.setupWithViewPager(mViewPager);
    // The listener set here moves the pager itself with setCurrentItem when a tab is tapped.
    mPagerTabStrip.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
        if (adapter != null) {
          selectedPosition = tab.getPosition();
          MyBookFragment myBookFragment =
              (MyBookFragment) adapter.getFragment(selectedPosition);
          if (myBookFragment != null) {
            myBookFragment.reloadForTab(selectedPosition);
          }
          mViewPager.setCurrentItem(selectedPosition);
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });
    mViewPager.setAdapter(pagerAdapter);
    // Keeps the tab indicator in step when the user swipes the pager.
    mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mPagerTabStrip));
    mViewPager.setCurrentItem(selectedPosition);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private class PagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    /**
     * Maps page position to fragment tag and is filled in instantiateItem; positions never shown
     * have no entry.
     */
    private Map<Integer, String> fragmentTags;

    PagerAdapter(FragmentManager fm) {
      super(fm);
      this.fragmentManager = fm;
      fragmentTags = new HashMap<>();
    }

    @Override
    public Fragment getItem(final int i) {
      // Each fragment receives its own index and the tab selected at that moment; MyBookFragment
      // compares the two to decide whether to load at once.
      Fragment fragment = new MyBookFragment();
      Bundle bundle = new Bundle();
      bundle.putInt(MyBookFragment.class.getSimpleName(), i);
      bundle.putInt("mSelectedPosition", selectedPosition);
      fragment.setArguments(bundle);
      return fragment;
    }

    @Override
    public int getCount() {
      // Two pages: 0 for current bookings and 1 for reservations, matching
      // MyBookFragment.isReservationTab.
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String title;
      switch (position) {
        case 0:
          title = getString(R.string.now);
          break;
        default:
          title = getString(R.string.my_book_reservation);
          break;
      }

      return title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // super returns either a new fragment or the one already held by the manager, so the tag is
      // recorded on every call.
      Object o = super.instantiateItem(container, position);
      if (o instanceof Fragment) {
        String tag = ((Fragment) o).getTag();
        fragmentTags.put(position, tag);
      }

      return o;
    }

    public Fragment getFragment(int position) {
      String tag = fragmentTags.get(position);
      // Gives null when the position was never created or its tag is empty.
      return TextUtils.isEmpty(tag) ? null : fragmentManager.findFragmentByTag(tag);
    }
  }
}
