/*
 * Supplies a fixed number of intro fragments to a ViewPager, each told its page through its
 * arguments.
 */
package com.mivitra.taxi.client.feature.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The seven intro pages, one IntroFragment each; the page index goes in its "IntroFragment"
 * argument.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Fixes the positions getItem receives at 0 to 6.
	 */
	private static final int PAGE_COUNT = 7;

	public IntroPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		IntroFragment fragment = new IntroFragment();
		Bundle bundle = new Bundle();
		// The pager calls getItem only when it has no fragment for a position, so this argument is
		// the fragment's only link to its page.
		bundle.putInt("IntroFragment", position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
