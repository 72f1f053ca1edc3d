/*
 * ButterKnife injector that binds ProfileEditActivity's view fields to views found in the source
 * by resource id. Each lookup goes through findRequiredView, which fails instead of returning null
 * when the id is missing from the layout, and castView then casts the view to the field's type.
 * The avatar view also gets a click listener that calls the activity's onAvatarClick. reset sets
 * every field it assigned back to null so that the views can be released. The click listener is
 * not detached in reset.
 */
package com.mivitra.taxi.client.feature.profile;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class ProfileEditActivity$$ViewInjector<T extends ProfileEditActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imAvatarProfile, "field 'mAvatarProfile' and method 'onAvatarClick'");
    target.mAvatarProfile = finder.castView(view, R.id.imAvatarProfile, "field 'mAvatarProfile'");
    // The debouncing listener drops extra taps that come right after one it has accepted, so a
    // fast double tap opens the avatar dialog only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) {
          target.onAvatarClick();
        }
      });
    target.mEditTextEmail = finder.castView(finder.findRequiredView(source, R.id.tvEmailProfile, "field 'mEditTextEmail'"), R.id.tvEmailProfile, "field 'mEditTextEmail'");
    target.mEditTextLastName = finder.castView(finder.findRequiredView(source, R.id.tvLastName, "field 'mEditTextLastName'"), R.id.tvLastName, "field 'mEditTextLastName'");
    target.mEditTextFirstName = finder.castView(finder.findRequiredView(source, R.id.tvFirstName, "field 'mEditTextFirstName'"), R.id.tvFirstName, "field 'mEditTextFirstName'");
    target.tvFullName = finder.castView(finder.findRequiredView(source, R.id.tvFullName, "field 'tvFullName'"), R.id.tvFullName, "field 'tvFullName'");
    target.mEditTextTip = finder.castView(finder.findRequiredView(source, R.id.tvTipDefault, "field 'mEditTextTip'"), R.id.tvTipDefault, "field 'mEditTextTip'");
    // Only the progress view is left uncast, because its field is a plain View.
    target.mProgressAvatar = finder.findRequiredView(source, R.id.progressAvatar, "field 'mProgressAvatar'");
  }

  @Override public void reset(T target) {
    target.mAvatarProfile = null;
    target.mEditTextEmail = null;
    target.mEditTextLastName = null;
    target.mEditTextFirstName = null;
    target.tvFullName = null;
    target.mEditTextTip = null;
    target.mProgressAvatar = null;
  }
}
