/*
 * Keeps the security code's length tied to the current CardType. setCardType swaps the length
 * filter, isValid checks for digits only and the exact length, and each edit that reaches that
 * length reports field 2. The field starts with EMPTY, which allows 3 digits.
 */
package com.mivitra.taxi.client.core.payment;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Security code field. Its length follows the card brand (4 digits for American Express, 3 for
 * the others); a complete code moves on (CardListener 2).
 */
public class CvvEditText extends AppCompatEditText implements TextWatcher {

	private CardListener cardListener;
	private CardType cardType = CardType.EMPTY;

	public CvvEditText(Context context) {
		super(context);
		init();
	}

	public CvvEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CvvEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		setCardType(CardType.EMPTY);
		addTextChangedListener(this);
	}

	public void setFullTextListener(CardListener cardListener) {
		this.cardListener = cardListener;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
		// setFilters replaces all existing filters, and a LengthFilter only limits new input. A
		// 4-digit code therefore stays when the brand changes to one with 3 digits, and isValid
		// then returns false.
		setFilters(new InputFilter[]{new InputFilter.LengthFilter(cardType.getSecurityCodeLength())});
	}

	public boolean isValid() {
		String cvv = getText().toString();
		return cvv.matches("\\d*") && cvv.length() == cardType.getSecurityCodeLength();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Fires every time the text reaches exactly the full length, not just the first time. For
		// example, deleting and retyping the last digit reports again.
		if (cardListener != null && editable.length() == cardType.getSecurityCodeLength()) {
			cardListener.onFullTextChange(2);
		}
	}
}
