/*
 * Turns raw keystrokes into a formatted card number. On every change the spaces are stripped, the
 * digits are matched to a CardType, cut to that brand's maximum length and re-spaced. The brand
 * icon and the listeners are then updated. CardType decides the grouping and the limits. Both
 * listeners are optional and are set after construction through setFullTextListener.
 */
package com.mivitra.taxi.client.core.payment;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

/**
 * Card number field. Digits are grouped with spaces as the brand found from the prefix wants,
 * and cut at the brand's longest number. A brand change is reported, and a complete valid number
 * moves on (CardListener 0).
 */
public class CardEditText extends AppCompatEditText implements TextWatcher {

	public interface OnCardTypeChangedListener {
		void onCardTypeChanged(CardType cardType);
	}

	private CardListener cardListener;
	private OnCardTypeChangedListener onCardTypeChangedListener;
	private String gatewayName;
	/**
	 * Starts as EMPTY so that an empty field reports no change. The first typed digit changes it
	 * and fires the listener.
	 */
	private CardType cardType = CardType.EMPTY;
	/**
	 * Set while this class rewrites the text. The rewrite triggers a nested afterTextChanged, and
	 * this flag makes that call return at once instead of formatting again.
	 */
	private boolean formatting;

	public CardEditText(Context context) {
		super(context);
		init();
	}

	public CardEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CardEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The number keyboard's listener also filters the text: it must let the grouping spaces in.
		setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
		// setRawInputType only picks the numeric keyboard. setInputType would also replace the key
		// listener set above and lose the space.
		setRawInputType(InputType.TYPE_CLASS_NUMBER);
		addTextChangedListener(this);
	}

	/**
	 * For the Payfort gateway a complete number moves on without the Luhn check, as the card
	 * screen does not check it there either.
	 */
	public void setFullTextListener(CardListener cardListener, OnCardTypeChangedListener onCardTypeChangedListener,
			String gatewayName) {
		this.cardListener = cardListener;
		this.onCardTypeChangedListener = onCardTypeChangedListener;
		this.gatewayName = gatewayName;
	}

	/**
	 * The number as typed, without the spaces.
	 */
	public String getCardNumber() {
		return getText().toString().replace(" ", "");
	}

	/**
	 * A masked number, as the card screen shows a stored card for editing, stands for that card
	 * and is not checked here.
	 */
	public boolean isValid() {
		String number = getCardNumber();
		if (!number.matches("\\d*")) {
			return true;
		}
		return CardType.forCardNumber(number).validate(number);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		if (formatting) {
			return;
		}
		String number = editable.toString().replace(" ", "");
		// A masked number (edit mode) is shown as it is.
		if (!number.matches("\\d*")) {
			return;
		}
		CardType type = CardType.forCardNumber(number);
		// Extra digits are dropped. For example, a 16th digit typed into a 15-digit American
		// Express number (prefix 34 or 37) is removed.
		if (number.length() > type.getMaxCardLength()) {
			number = number.substring(0, type.getMaxCardLength());
		}
		String formatted = format(number, type.getSpaceIndices());
		// Rewriting only when the text differs ends the chain of rewrites and leaves already
		// formatted text untouched.
		if (!formatted.equals(editable.toString())) {
			formatting = true;
			editable.replace(0, editable.length(), formatted);
			formatting = false;
		}
		if (type != cardType) {
			cardType = type;
			setCompoundDrawablesWithIntrinsicBounds(0, 0, type.getIconResource(), 0);
			if (onCardTypeChangedListener != null) {
				onCardTypeChangedListener.onCardTypeChanged(type);
			}
		}
		// Moving on needs the brand's maximum length, for example 16 for Visa and 19 for Discover.
		// For UNKNOWN, validate always fails, so only the Payfort gateway lets a 19-digit unknown
		// number move on.
		if (cardListener != null && number.length() == type.getMaxCardLength()
				&& ("Payfort".equalsIgnoreCase(gatewayName) || type.validate(number))) {
			cardListener.onFullTextChange(0);
		}
	}

	/**
	 * Puts a space before each digit whose index equals the next entry of spaceIndices, and never
	 * adds a trailing space. American Express, with {4, 10}, turns 378282246310005 into 3782
	 * 822463 10005.
	 */
	private static String format(String number, int[] spaceIndices) {
		StringBuilder builder = new StringBuilder();
		int space = 0;
		for (int i = 0; i < number.length(); i++) {
			if (space < spaceIndices.length && i == spaceIndices[space]) {
				builder.append(' ');
				space++;
			}
			builder.append(number.charAt(i));
		}
		return builder.toString();
	}
}
