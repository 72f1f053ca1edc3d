/*
 * Stores the list view and empty-state view from a MyBookFragment's layout in its fields; reset
 * clears both.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

/** A tool to reduce the boilerplate of adding listeners to views. **/
public class MyBookFragment$$ViewInjector<T extends MyBookFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
      View view;
      view = finder.findRequiredView(source, R.id.lvMyBook, "field 'mListViewBook'");
      target.mListViewBook = finder.castView(view, R.id.lvMyBook, "field 'mListViewBook'");
      view = finder.findRequiredView(source, R.id.tvEmpty, "field 'tvEmpty'");
      // The empty view is kept as a plain View, so no cast is needed.
      target.tvEmpty = view;
    }

    @Override public void reset(T target) {
      target.mListViewBook = null;
      target.tvEmpty = null;
    }
  }
