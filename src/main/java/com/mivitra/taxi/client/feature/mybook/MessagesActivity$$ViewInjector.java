/*
 * Binds the views of a MessagesActivity layout to its fields and wires two listeners. Text changes
 * in the message box call onTextChanged with the current text, and send-button clicks call
 * onSendClick. reset sets the three view fields back to null. findRequiredView fails when an id is
 * missing from the source, and the quoted description names the field and method that needed that
 * view.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

/** A tool to reduce the boilerplate of adding listeners to views. **/
public class MessagesActivity$$ViewInjector<T extends MessagesActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
      View view;
      view = finder.findRequiredView(source, R.id.edtContentMessage, "field 'edtContentMessage' and method 'onTextChanged'");
      target.edtContentMessage = finder.castView(view, R.id.edtContentMessage, "field 'edtContentMessage'");
      ((TextView)view).addTextChangedListener(new TextWatcher() {
        @Override public void onTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3) {
          target.onTextChanged(p0);
        }
        
        @Override public void beforeTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3) {
        
        }
        
        @Override public void afterTextChanged(Editable p0) {
        
        }
      });

      view = finder.findRequiredView(source, R.id.btnSendMessage, "field 'btnSendMessage' and method 'onSendClick'");
      target.btnSendMessage = finder.castView(view, R.id.btnSendMessage, "field 'btnSendMessage'");
      // The debouncing listener ignores a click that comes while the previous one is still being
      // handled, so a quick double tap sends the text only once.
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(android.view.View p0) {
            target.onSendClick();
          }
        }
      );
      // The message list only gets its field set; no listener is attached to it here.
      view = finder.findRequiredView(source, R.id.lvMessage, "field 'mListViewMessage'");
      target.mListViewMessage = finder.castView(view, R.id.lvMessage, "field 'mListViewMessage'");
    }

    @Override public void reset(T target) {
      target.edtContentMessage = null;
      target.btnSendMessage = null;
      target.mListViewMessage = null;
    }
  }
