/*
 * Butter Knife injector for UpdateActivity, generated code. inject finds each required view in the
 * source, stores it in the activity's field, and attaches debounced click listeners that call the
 * activity's handler methods. reset nulls the three view fields again.
 */
package com.mivitra.taxi.client.feature.update;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

// Generated code from Butter Knife. Do not modify!
public class UpdateActivity$$ViewInjector<T extends UpdateActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if the layout lacks the view, so a missing
    // id shows up at injection time.
    view = finder.findRequiredView(source, R.id.btn_remind, "field 'btnRemind' and method 'onRemindClick'");
    target.btnRemind = finder.castView(view, R.id.btn_remind, "field 'btnRemind'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRemindClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_no, "field 'btnNo' and method 'onNoThanksClick'");
    target.btnNo = finder.castView(view, R.id.btn_no, "field 'btnNo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNoThanksClick();
      }
    });
    target.txtUpdate = finder.castView(finder.findRequiredView(source, R.id.txtUpdate, "field 'txtUpdate'"), R.id.txtUpdate, "field 'txtUpdate'");
    // The update button only gets a click handler and no field, which is why reset does not clear
    // it.
    view = finder.findRequiredView(source, R.id.btn_update_now, "method 'onUpdateClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpdateClick();
      }
    });
  }

  @Override public void reset(T target) {
    target.btnRemind = null;
    target.btnNo = null;
    target.txtUpdate = null;
  }
}
