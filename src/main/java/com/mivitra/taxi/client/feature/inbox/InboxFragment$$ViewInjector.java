/*
 * Binds the inbox list view and the message web view from the layout onto an InboxFragment's
 * fields, and forwards list row clicks to its onItemClick with only the position; reset clears
 * both view fields.
 */
package com.mivitra.taxi.client.feature.inbox;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

public class InboxFragment$$ViewInjector<T extends InboxFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with this description when the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.lvInbox, "field 'mListViewInbox' and method 'onItemClick'");
    target.mListViewInbox = finder.castView(view, R.id.lvInbox, "field 'mListViewInbox'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // The row view and id are dropped; the fragment looks the row up by position.
          target.onItemClick(position);
        }
      });
    view = finder.findRequiredView(source, R.id.tvContent, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.tvContent, "field 'mWebView'");
  }

  @Override public void reset(T target) {
    target.mListViewInbox = null;
    target.mWebView = null;
  }
}
