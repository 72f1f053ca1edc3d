/*
 * Binds the About screen's views into an AboutFragment. inject looks up each required view by id
 * in source, casts it into the matching field of target, and wires click listeners on three of
 * those views to the fragment's handlers. reset clears the same six fields to null, so the
 * fragment holds no view references once they are released.
 */
package com.mivitra.taxi.client.feature.about;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class AboutFragment$$ViewInjector<T extends com.mivitra.taxi.client.feature.about.AboutFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails when an id is missing, so every id used here must exist in the
   * fragment's layout; the description string names the field and handler for that failure
   * message.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txtTermsOfUser, "field 'mTermsOfUser'");
    target.mTermsOfUser = finder.castView(view, R.id.txtTermsOfUser, "field 'mTermsOfUser'");
    view = finder.findRequiredView(source, R.id.app_version, "field 'mAppVersion'");
    target.mAppVersion = finder.castView(view, R.id.app_version, "field 'mAppVersion'");
    view = finder.findRequiredView(source, R.id.tvIfYou, "field 'tvIfYou' and method 'onEmailSupportClick'");
    target.tvIfYou = finder.castView(view, R.id.tvIfYou, "field 'tvIfYou'");
    // DebouncingOnClickListener ignores further clicks until the current one has been dispatched,
    // so rapid taps open one email chooser rather than several.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEmailSupportClick();
        }
      });
    view = finder.findRequiredView(source, R.id.txtEmailSupport2, "field 'txtEmailSupport2' and method 'onEmailSupport2Click'");
    target.txtEmailSupport2 = finder.castView(view, R.id.txtEmailSupport2, "field 'txtEmailSupport2'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEmailSupport2Click();
        }
      });
    view = finder.findRequiredView(source, R.id.txtHotlineAbout, "field 'txtHotlineAbout' and method 'onHotlineClick'");
    target.txtHotlineAbout = finder.castView(view, R.id.txtHotlineAbout, "field 'txtHotlineAbout'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onHotlineClick();
        }
      });
    // txtWebsite gets no listener here; the fragment itself makes its links tappable.
    view = finder.findRequiredView(source, R.id.txtWebsite, "field 'txtWebsite'");
    target.txtWebsite = finder.castView(view, R.id.txtWebsite, "field 'txtWebsite'");
  }

  /**
   * reset must null exactly the fields inject set, or the fragment keeps references to views that
   * are gone.
   */
  @Override public void reset(T target) {
    target.mTermsOfUser = null;
    target.mAppVersion = null;
    target.tvIfYou = null;
    target.txtEmailSupport2 = null;
    target.txtHotlineAbout = null;
    target.txtWebsite = null;
  }
}
