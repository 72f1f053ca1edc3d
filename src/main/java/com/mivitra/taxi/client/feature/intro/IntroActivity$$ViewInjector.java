/*
 * Wires IntroActivity's views and buttons in the Butter Knife way. inject looks up each required
 * view by id in the source, casts it into the matching target field, and attaches click listeners
 * to the next, back and skip buttons that call the target's handlers. reset clears only the four
 * view fields; the click listeners stay on their views.
 */
package com.mivitra.taxi.client.feature.intro;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class IntroActivity$$ViewInjector<T extends IntroActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at once when the id is absent from the source, and the quoted text
    // names the field or method in that error.
    view = finder.findRequiredView(source, R.id.pagerIntro, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.pagerIntro, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.rlMain, "field 'main'");
    target.main = finder.castView(view, R.id.rlMain, "field 'main'");
    view = finder.findRequiredView(source, android.R.id.tabhost, "field 'mTabHost'");
    target.mTabHost = finder.castView(view, android.R.id.tabhost, "field 'mTabHost'");
    view = finder.findRequiredView(source, R.id.imvBackground, "field 'imvBackground'");
    target.imvBackground = finder.castView(view, R.id.imvBackground, "field 'imvBackground'");
    view = finder.findRequiredView(source, R.id.btnNextIntro, "method 'onNextClick'");
    // The debouncing listener ignores a click that arrives before the previous one has been
    // handled, so a fast double tap calls onNextClick once and cannot skip two pages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNextClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnBackIntro, "method 'onBackClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnSkipIntro, "method 'onSkipClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSkipClick();
      }
    });
  }

  /**
   * Only the fields are nulled; the button listeners keep their reference to the target for as
   * long as the views live.
   */
  @Override public void reset(T target) {
    target.mViewPager = null;
    target.main = null;
    target.mTabHost = null;
    target.imvBackground = null;
  }
}
