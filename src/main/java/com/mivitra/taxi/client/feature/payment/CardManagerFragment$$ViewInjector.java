package com.mivitra.taxi.client.feature.payment;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

/**
 * Binds the pager and the tab strip. Both are required, and reset clears them so they are not kept
 * after the view is destroyed.
 */
public class CardManagerFragment$$ViewInjector<T extends CardManagerFragment> implements ButterKnife.Injector<T> {
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
		target.mViewPager = finder.castView(view, R.id.pager, "field 'mViewPager'");
		view = finder.findRequiredView(source, R.id.pagerTabStrip, "field 'mPagerTabStrip'");
		target.mPagerTabStrip = finder.castView(view, R.id.pagerTabStrip, "field 'mPagerTabStrip'");
	}

	@Override public void reset(T target) {
		target.mViewPager = null;
		target.mPagerTabStrip = null;
	}
}
