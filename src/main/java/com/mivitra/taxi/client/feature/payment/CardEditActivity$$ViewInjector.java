/*
 * Binds the card-entry views of CardEditActivity by resource id and attaches click handlers.
 * inject looks up the five text fields and casts each one to its field's type. It then hooks both
 * scan buttons to onScanCardClick through debouncing listeners. reset sets the five field
 * references back to null. Every lookup is required, so a layout without one of these ids fails
 * during inject, with an error naming the field or method.
 */
package com.mivitra.taxi.client.feature.payment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class CardEditActivity$$ViewInjector<T extends CardEditActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.mHolderEt = finder.castView(finder.findRequiredView(source, R.id.edtCardHolder, "field 'mHolderEt'"), R.id.edtCardHolder, "field 'mHolderEt'");
    target.mCardEt = finder.castView(finder.findRequiredView(source, R.id.edtCardNumber, "field 'mCardEt'"), R.id.edtCardNumber, "field 'mCardEt'");
    target.mMonthYearEt = finder.castView(finder.findRequiredView(source, R.id.edtExpDate, "field 'mMonthYearEt'"), R.id.edtExpDate, "field 'mMonthYearEt'");
    target.mCvvEt = finder.castView(finder.findRequiredView(source, R.id.edtCVV, "field 'mCvvEt'"), R.id.edtCVV, "field 'mCvvEt'");
    target.mZipEt = finder.castView(finder.findRequiredView(source, R.id.edtPostalCode, "field 'mZipEt'"), R.id.edtPostalCode, "field 'mZipEt'");
    View view;
    view = finder.findRequiredView(source, R.id.btn_scan_card, "method 'onScanCardClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) { target.onScanCardClick(); }
      });
    // A second scan button id goes to the same handler, matching the two ids in the activity's
    // OnClick annotation.
    view = finder.findRequiredView(source, R.id.btnScanCard, "method 'onScanCardClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) { target.onScanCardClick(); }
      });
  }

  @Override public void reset(T target) {
    target.mHolderEt = null;
    target.mCardEt = null;
    target.mMonthYearEt = null;
    target.mCvvEt = null;
    target.mZipEt = null;
  }
}
