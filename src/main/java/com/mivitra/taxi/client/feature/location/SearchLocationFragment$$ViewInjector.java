/*
 * Binds SearchLocationFragment's view fields to views found in a source and wires their events to
 * its handlers. Item taps on the location list go to onItemClick with only the row position. Taps
 * on the remove button, the two saved-address texts and the two edit icons go through debouncing
 * listeners to their own methods. Every lookup is required, so a layout lacking any of these ids
 * makes inject fail. reset nulls each bound field so the fragment keeps no views after release.
 */
package com.mivitra.taxi.client.feature.location;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class SearchLocationFragment$$ViewInjector<T extends SearchLocationFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description text names the field and handler, and it appears in the error raised when
    // the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.lvLocation, "field 'mListViewLocation' and method 'onItemClick'");
    // castView checks the view against the field's declared type. The same view then receives the
    // item listener below, which drops the parent, row view and row id and passes only the
    // position.
    target.mListViewLocation = finder.castView(view, R.id.lvLocation, "field 'mListViewLocation'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long rowId
        ) {
          target.onItemClick(position);
        }
      });
    view = finder.findRequiredView(source, R.id.llHomeAddress, "field 'llHomeAddress'");
    target.llHomeAddress = finder.castView(view, R.id.llHomeAddress, "field 'llHomeAddress'");
    view = finder.findRequiredView(source, R.id.tvHistory, "field 'tvHistory'");
    target.tvHistory = finder.castView(view, R.id.tvHistory, "field 'tvHistory'");
    view = finder.findRequiredView(source, R.id.btn_remove_address, "field 'btnRemoveAddress' and method 'onRemoveAddressClick'");
    target.btnRemoveAddress = finder.castView(view, R.id.btn_remove_address, "field 'btnRemoveAddress'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onRemoveAddressClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvAddressFrequentSaved, "field 'tvAddressFrequentSaved' and method 'onAddressFrequentClick'");
    target.tvAddressFrequentSaved = finder.castView(view, R.id.tvAddressFrequentSaved, "field 'tvAddressFrequentSaved'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onAddressFrequentClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvAddressHomeSaved, "field 'tvAddressHomeSaved' and method 'onAddressHomeClick'");
    target.tvAddressHomeSaved = finder.castView(view, R.id.tvAddressHomeSaved, "field 'tvAddressHomeSaved'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onAddressHomeClick();
        }
      });
    view = finder.findRequiredView(source, R.id.imvHomeSaved, "field 'imvHomeSaved' and method 'onEditHomeAddress'");
    target.imvHomeSaved = finder.castView(view, R.id.imvHomeSaved, "field 'imvHomeSaved'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onEditHomeAddress();
        }
      });
    view = finder.findRequiredView(source, R.id.imvFrequentSaved, "field 'imvFrequentSaved' and method 'onEditFrequentAddress'");
    target.imvFrequentSaved = finder.castView(view, R.id.imvFrequentSaved, "field 'imvFrequentSaved'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onEditFrequentAddress();
        }
      });
  }

  /**
   * Clears the same eight fields that inject sets. The listeners stay attached to the views
   * themselves.
   */
  @Override public void reset(T target) {
    target.mListViewLocation = null;
    target.llHomeAddress = null;
    target.tvHistory = null;
    target.btnRemoveAddress = null;
    target.tvAddressFrequentSaved = null;
    target.tvAddressHomeSaved = null;
    target.imvHomeSaved = null;
    target.imvFrequentSaved = null;
  }
}
