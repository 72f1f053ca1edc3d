/*
 * Binds SearchLocationActivity's pager and tab layout by id through ButterKnife. inject throws if
 * either view is missing from the source. reset nulls both fields so the activity stops holding
 * the views.
 */
package com.mivitra.taxi.client.feature.location;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

public class SearchLocationActivity$$ViewInjector<T extends SearchLocationActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.mViewPager = finder.castView(finder.findRequiredView(
        source, R.id.pager, "field 'mViewPager'"), R.id.pager, "field 'mViewPager'");
    target.mPagerTabStrip = finder.castView(finder.findRequiredView(
        source, R.id.pagerTabStrip, "field 'mPagerTabStrip'"), R.id.pagerTabStrip, "field 'mPagerTabStrip'");
  }

  @Override public void reset(T target) {
    target.mViewPager = null;
    target.mPagerTabStrip = null;
  }
}
