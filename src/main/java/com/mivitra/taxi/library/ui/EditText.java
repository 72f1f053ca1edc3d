/*
 * Text field that registers itself as its own TextWatcher and installs one input filter that
 * rejects any inserted text containing a listed special character.
 */
package com.mivitra.taxi.library.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditText extends AppCompatEditText implements TextWatcher {

    public EditText(Context context) {
        super(context);
        initialize();
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        addTextChangedListener(this);
        // Replaces the whole filter array, so a filter set before this call, such as one from a
        // length attribute, is dropped.
        setFilters(new InputFilter[] {specialCharFilter});
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private InputFilter specialCharFilter = new InputFilter() {
        // The hyphen at the end of the class is literal, as are the escaped brackets.
        Pattern specialCharPattern = Pattern.compile("[!@#$%&*()_^+=|<>?{}/\"\\[\\]~-]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            Matcher matcher = specialCharPattern.matcher(source);

            // A single match drops the whole insertion, so pasting "a-b" inserts nothing;
            // otherwise returning source keeps it unchanged.
            if (matcher.find()) {
                return "";
            }

            return source;
        }
    };
}
