/*
 * Binds SignInActivity's layout through ButterKnife. inject looks up each view by id, stores it in
 * the matching activity field and attaches listeners that forward events to the activity's handler
 * methods. Click listeners use ButterKnife's debouncing listener, which suppresses rapid repeated
 * clicks. findRequiredView fails when an id is missing from the layout, and its description string
 * names the field and method involved so the error points at the binding. reset only clears the
 * stored fields and leaves the listeners on the views.
 */
package com.mivitra.taxi.client.feature.signin;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class SignInActivity$$ViewInjector<T extends SignInActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The flag and the dialing-code label both open the country list through the same
    // onClickCountry handler.
    view = finder.findRequiredView(source, R.id.tvCountryFlag, "field 'tvCountryFlag' and method 'onClickCountry'");
    target.tvCountryFlag = finder.castView(view, R.id.tvCountryFlag, "field 'tvCountryFlag'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickCountry();
      }
    });
    view = finder.findRequiredView(source, R.id.tvCountryCode, "field 'tvCountryCode' and method 'onClickCountry'");
    target.tvCountryCode = finder.castView(view, R.id.tvCountryCode, "field 'tvCountryCode'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickCountry();
      }
    });
    view = finder.findRequiredView(source, R.id.phone, "field 'mPhoneEdit' and method 'onEditorActionPhone'");
    target.mPhoneEdit = finder.castView(view, R.id.phone, "field 'mPhoneEdit'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        // Only the action id (p1) is forwarded. The activity submits the phone number when that id
        // matches its send action and returns false otherwise, which leaves the keyboard's default
        // handling in place.
        @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          return target.onEditorActionPhone(p1
          );
        }
      });
    view = finder.findRequiredView(source, R.id.edtVerifyCode, "field 'mCodeVerify' and method 'onTextChangeVerifyCode'");
    target.mCodeVerify = finder.castView(view, R.id.edtVerifyCode, "field 'mCodeVerify'");
    ((TextView) view).addTextChangedListener(
      new TextWatcher() {

        // The handler is called on every edit with the full current text, and the activity checks
        // the length itself. The before and after callbacks are deliberately empty.
        @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
          target.onTextChangeVerifyCode(p0);
        }

        @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
        }

        @Override public void afterTextChanged(Editable p0) {
        }
      });
    view = finder.findRequiredView(source, R.id.listCountryView, "field 'listCountryView'");
    target.listCountryView = finder.castView(view, R.id.listCountryView, "field 'listCountryView'");
    view = finder.findRequiredView(source, R.id.cb_tou, "field 'cbTerm'");
    target.cbTerm = finder.castView(view, R.id.cb_tou, "field 'cbTerm'");
    // The terms, privacy, send and checkbox-row views are bound only for their clicks and are not
    // stored in any field.
    view = finder.findRequiredView(source, R.id.tvTermOfUseSignup, "method 'onClickTermOfUse'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickTermOfUse();
      }
    });
    view = finder.findRequiredView(source, R.id.tvPrivacy, "method 'onClickPrivacy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickPrivacy();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_send, "method 'onClickSend'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickSend();
      }
    });
    view = finder.findRequiredView(source, R.id.llCheckbox, "method 'onCheckBoxClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCheckBoxClick();
      }
    });
  }

  @Override public void reset(T target) {
    target.tvCountryFlag = null;
    target.tvCountryCode = null;
    target.mPhoneEdit = null;
    target.mCodeVerify = null;
    target.listCountryView = null;
    target.cbTerm = null;
  }
}
