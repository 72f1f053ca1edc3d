/*
 * Binds IntroFragment's image, title and description views by id into the fragment's fields,
 * failing if any of them is missing from the layout. reset nulls the same three fields.
 */
package com.mivitra.taxi.client.feature.intro;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

public class IntroFragment$$ViewInjector<T extends IntroFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imIntro, "field 'imIntro'");
    target.imIntro = finder.castView(view, R.id.imIntro, "field 'imIntro'");
    view = finder.findRequiredView(source, R.id.titleIntro, "field 'titleIntro'");
    target.titleIntro = finder.castView(view, R.id.titleIntro, "field 'titleIntro'");
    view = finder.findRequiredView(source, R.id.desIntro, "field 'desIntro'");
    target.desIntro = finder.castView(view, R.id.desIntro, "field 'desIntro'");
  }

  /**
   * Clears the view references so the fragment does not hold views after they are released.
   */
  @Override public void reset(T target) {
    target.imIntro = null;
    target.titleIntro = null;
    target.desIntro = null;
  }
}
