/*
 * Sets up a text field for the cardholder's name by choosing its input type at construction. Every
 * constructor funnels into init.
 */
package com.mivitra.taxi.client.core.payment;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Cardholder name field: a person's name, each word capitalised.
 */
public class CardHolderEditText extends AppCompatEditText {

	public CardHolderEditText(Context context) {
		super(context);
		init();
	}

	public CardHolderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CardHolderEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// These flags only ask the keyboard to capitalise words. Typed or pasted text is never
		// changed or checked here.
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	}
}
