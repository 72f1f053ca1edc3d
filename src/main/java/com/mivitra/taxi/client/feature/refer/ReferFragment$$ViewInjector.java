/*
 * Binds ReferFragment's layout views to its fields and click handlers. inject finds each required
 * view in source by id through the Finder and casts it into the matching field of target.
 * Clickable views also get a debouncing listener that forwards to the target's handler method. The
 * btnGoogle and btnEmail views get only a listener, with no field. reset clears the seven view
 * fields so the target no longer holds the views, while the listeners stay attached to the views.
 */
package com.mivitra.taxi.client.feature.refer;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class ReferFragment$$ViewInjector<T extends ReferFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails with the given description when an id is absent from source, so every
   * view bound here must exist in the inflated layout; castView likewise reports a type mismatch
   * using the field name in its description.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnTwitter, "field 'mButtonTwitter' and method 'onTwitterClick'");
    target.mButtonTwitter = finder.castView(view, R.id.btnTwitter, "field 'mButtonTwitter'");
    // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
    // double tap reaches onTwitterClick once; each handler below is wrapped the same way.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTwitterClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnFace, "field 'mLoginFacebook' and method 'onFacebookClick'");
    target.mLoginFacebook = finder.castView(view, R.id.btnFace, "field 'mLoginFacebook'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFacebookClick();
        }
      });
    // Views without a click handler are found and cast in one step, since nothing else is done
    // with them.
    target.mTextViewAdv = finder.castView(finder.findRequiredView(source, R.id.tvAdv, "field 'mTextViewAdv'"), R.id.tvAdv, "field 'mTextViewAdv'");
    view = finder.findRequiredView(source, R.id.tvEmail1, "field 'tvEmail1' and method 'onEmailSupportClick'");
    target.tvEmail1 = finder.castView(view, R.id.tvEmail1, "field 'tvEmail1'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEmailSupportClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvEmail2, "field 'tvEmail2' and method 'onEmailSupport2Click'");
    target.tvEmail2 = finder.castView(view, R.id.tvEmail2, "field 'tvEmail2'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEmailSupport2Click();
        }
      });
    target.llHotLine = finder.castView(finder.findRequiredView(source, R.id.llHotLine, "field 'llHotLine'"), R.id.llHotLine, "field 'llHotLine'");
    view = finder.findRequiredView(source, R.id.tvHotline, "field 'tvHotline' and method 'onHotlineClick'");
    target.tvHotline = finder.castView(view, R.id.tvHotline, "field 'tvHotline'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onHotlineClick();
        }
      });
    // No field holds this button; the view is looked up only so its listener can be attached.
    view = finder.findRequiredView(source, R.id.btnGoogle, "method 'onGoogleClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onGoogleClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnEmail, "method 'onEmailClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEmailClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.mButtonTwitter = null;
    target.mLoginFacebook = null;
    target.mTextViewAdv = null;
    target.tvEmail1 = null;
    target.tvEmail2 = null;
    target.llHotLine = null;
    target.tvHotline = null;
  }
}
