/*
 * Finds the pager and tab layout in a MyBookActivity's layout and stores them in its fields; reset
 * clears both, and a missing id makes findRequiredView fail with the quoted field name.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

/** A tool to reduce the boilerplate of adding listeners to views. **/
public class MyBookActivity$$ViewInjector<T extends MyBookActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
      View view;
      view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
      target.mViewPager = finder.castView(view, R.id.pager, "field 'mViewPager'");
      view = finder.findRequiredView(source, R.id.pagerTabStrip, "field 'mPagerTabStrip'");
      // The view with id pagerTabStrip is cast to the TabLayout field.
      target.mPagerTabStrip = finder.castView(view, R.id.pagerTabStrip, "field 'mPagerTabStrip'");
    }

    @Override public void reset(T target) {
      target.mViewPager = null;
      target.mPagerTabStrip = null;
    }
  }
