/*
 * Binds the profile screen's views to the fields of a ProfileFragment, wires its two address rows
 * to click handlers, and can clear those fields again. inject looks up each view by resource id in
 * source through the finder, casts it to the field's type and stores it on target. reset nulls the
 * same twelve fields but leaves the click listeners on their views.
 */
package com.mivitra.taxi.client.feature.profile;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class ProfileFragment$$ViewInjector<T extends ProfileFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source, and the quoted text names the
    // field in that failure message; castView then converts the found view to the field's declared
    // type.
    view = finder.findRequiredView(source, R.id.imAvatarProfile, "field 'mAvatarProfile'");
    target.mAvatarProfile = finder.castView(view, R.id.imAvatarProfile, "field 'mAvatarProfile'");
    view = finder.findRequiredView(source, R.id.tvPhoneProfile, "field 'mEditTextPhone'");
    target.mEditTextPhone = finder.castView(view, R.id.tvPhoneProfile, "field 'mEditTextPhone'");
    view = finder.findRequiredView(source, R.id.tvEmailProfile, "field 'mEditTextEmail'");
    target.mEditTextEmail = finder.castView(view, R.id.tvEmailProfile, "field 'mEditTextEmail'");
    view = finder.findRequiredView(source, R.id.tvLastName, "field 'mEditTextLastName'");
    target.mEditTextLastName = finder.castView(view, R.id.tvLastName, "field 'mEditTextLastName'");
    view = finder.findRequiredView(source, R.id.tvFirstName, "field 'mEditTextFirstName'");
    target.mEditTextFirstName = finder.castView(view, R.id.tvFirstName, "field 'mEditTextFirstName'");
    view = finder.findRequiredView(source, R.id.tvTipDefault, "field 'mEditTextTip'");
    target.mEditTextTip = finder.castView(view, R.id.tvTipDefault, "field 'mEditTextTip'");
    view = finder.findRequiredView(source, R.id.tvFullName, "field 'tvFullName'");
    target.tvFullName = finder.castView(view, R.id.tvFullName, "field 'tvFullName'");
    view = finder.findRequiredView(source, R.id.progressAvatar, "field 'mProgressAvatar'");
    // No cast is needed here because the field is declared as a plain View.
    target.mProgressAvatar = view;
    view = finder.findRequiredView(source, R.id.imvEditHomeAddress, "field 'imvEditHomeAddress'");
    target.imvEditHomeAddress = finder.castView(view, R.id.imvEditHomeAddress, "field 'imvEditHomeAddress'");
    view = finder.findRequiredView(source, R.id.tvHomeAddressProfile, "field 'tvHomeAddressProfile'");
    target.tvHomeAddressProfile = finder.castView(view, R.id.tvHomeAddressProfile, "field 'tvHomeAddressProfile'");
    view = finder.findRequiredView(source, R.id.imvEditFrequentAddress, "field 'imvEditFrequentAddress'");
    target.imvEditFrequentAddress = finder.castView(view, R.id.imvEditFrequentAddress, "field 'imvEditFrequentAddress'");
    view = finder.findRequiredView(source, R.id.tvFrequentAddressProfile, "field 'tvFrequentAddressProfile'");
    target.tvFrequentAddressProfile = finder.castView(view, R.id.tvFrequentAddressProfile, "field 'tvFrequentAddressProfile'");
    // The address rows themselves are not stored in fields; only their click listeners are set,
    // each calling the matching fragment method.
    view = finder.findRequiredView(source, R.id.llAddressHome, "method 'onHomeAddressClick'");
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
    // handled, so a quick double tap does not start two searches.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onHomeAddressClick();
      }
    });
    view = finder.findRequiredView(source, R.id.llAddressFrequent, "method 'onFrequentAddressClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onFrequentAddressClick();
      }
    });
  }

  /**
   * Clears every view reference set by inject; the click listeners stay attached to their views,
   * which nothing here references.
   */
  @Override public void reset(T target) {
    target.mAvatarProfile = null;
    target.mEditTextPhone = null;
    target.mEditTextEmail = null;
    target.mEditTextLastName = null;
    target.mEditTextFirstName = null;
    target.mEditTextTip = null;
    target.tvFullName = null;
    target.mProgressAvatar = null;
    target.imvEditHomeAddress = null;
    target.tvHomeAddressProfile = null;
    target.imvEditFrequentAddress = null;
    target.tvFrequentAddressProfile = null;
  }
}
