/*
 * Binds the WebView with id wvTermOfUse into the webView field of TermOfUseActivity, failing if
 * the layout lacks that id; reset sets the field back to null.
 */
package com.mivitra.taxi.client.feature.about;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

public class TermOfUseActivity$$ViewInjector<T extends com.mivitra.taxi.client.feature.about.TermOfUseActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wvTermOfUse, "field 'webView'");
    target.webView = finder.castView(view, R.id.wvTermOfUse, "field 'webView'");
  }

  @Override public void reset(T target) {
    target.webView = null;
  }
}
