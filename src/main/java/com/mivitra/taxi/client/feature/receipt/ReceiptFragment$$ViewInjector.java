/*
 * Connects the receipt screen's list, progress and empty-result views to the fragment's fields
 * after inflation, and clears those fields again on reset.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.view.View;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

/**
 * Binds and releases the views of ReceiptFragment.
 */
public class ReceiptFragment$$ViewInjector<T extends ReceiptFragment> implements ButterKnife.Injector<T> {

  /**
   * Looks up each id under source and fails with the quoted field name when a required view is
   * absent; castView converts to the field's declared type, while both progress views stay plain
   * View and skip the cast.
   */
  @Override
  public void inject(ButterKnife.Finder finder, final T fragment, Object source) {
    fragment.mListViewReceipt = finder.castView(finder.<View>findRequiredView(source, R.id.lvReceipt,
        "field 'mListViewReceipt'"), R.id.lvReceipt, "field 'mListViewReceipt'");
    fragment.llProgress = finder.castView(finder.<View>findRequiredView(source, R.id.llProgress,
        "field 'llProgress'"), R.id.llProgress, "field 'llProgress'");
    fragment.pbReceipt = finder.<View>findRequiredView(source, R.id.pbReceipt, "field 'pbReceipt'");
    fragment.pbReceiptLM = finder.<View>findRequiredView(source, R.id.pbReceiptLM, "field 'pbReceiptLM'");
    fragment.tvNoResult = finder.castView(finder.<View>findRequiredView(source, R.id.tvNoResult,
        "field 'tvNoResult'"), R.id.tvNoResult, "field 'tvNoResult'");
    fragment.tvNoResultLM = finder.castView(finder.<View>findRequiredView(source, R.id.tvNoResultLM,
            "field 'tvNoResultLM'"), R.id.tvNoResultLM, "field 'tvNoResultLM'");
  }

  /**
   * Nulls every field set in inject, so the fragment keeps no references to the released views.
   */
  @Override
  public void reset(T fragment) {
    fragment.pbReceipt = null;
    fragment.mListViewReceipt = null;
    fragment.llProgress = null;
    fragment.pbReceiptLM = null;
    fragment.tvNoResult = null;
    fragment.tvNoResultLM = null;
  }
}
