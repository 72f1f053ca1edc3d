/*
 * Reformats each insertion into MM/YY. It strips the slash and any non-digits, pads a lone month
 * digit, caps the digits at six and puts the slash back after two. onTextChanged records whether
 * the edit added characters, and afterTextChanged acts only in that case. isValid is a separate
 * check of the month range and of the date against today.
 */
package com.mivitra.taxi.client.core.payment;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * Expiry date field, MM/YY. The "/" is put in after the month as the digits are typed, and a
 * single month digit above 1 gets a leading 0 ("4" becomes "04/"). A complete date moves on
 * (CardListener 1). A four-digit year set from code (MM/YYYY) is kept.
 */
public class MonthYearEditText extends AppCompatEditText implements TextWatcher {

	private CardListener cardListener;
	private boolean formatting;
	/**
	 * Set by onTextChanged, which runs before afterTextChanged for the same edit, to whether the
	 * edit added characters.
	 */
	private boolean inserting;

	public MonthYearEditText(Context context) {
		super(context);
		init();
	}

	public MonthYearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MonthYearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		addTextChangedListener(this);
	}

	public void setFullTextListener(CardListener cardListener) {
		this.cardListener = cardListener;
	}

	public String getExpDate() {
		return getText().toString();
	}

	/**
	 * The text before the "/", or all of it when there is none.
	 */
	public String getMonth() {
		String date = getExpDate();
		int slash = date.indexOf('/');
		return slash < 0 ? date : date.substring(0, slash);
	}

	/**
	 * The text after the "/", or "" when there is none.
	 */
	public String getYear() {
		String date = getExpDate();
		int slash = date.indexOf('/');
		return slash < 0 ? "" : date.substring(slash + 1);
	}

	/**
	 * True for MM/YY or MM/YYYY with a month of 01-12 that is not in the past.
	 */
	public boolean isValid() {
		if (!getExpDate().matches("\\d{2}/(\\d{2}|\\d{4})")) {
			return false;
		}
		int month = Integer.parseInt(getMonth());
		int year = Integer.parseInt(getYear());
		if (month < 1 || month > 12) {
			return false;
		}
		// Two-digit years are read as 20YY, so 12/25 means December 2025. The date stays valid
		// through that whole month, because the current month counts.
		if (year < 100) {
			year += 2000;
		}
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		int currentMonth = now.get(Calendar.MONTH) + 1;
		return year > currentYear || (year == currentYear && month >= currentMonth);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		inserting = count > before;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Deleting is left alone, so the "/" can be removed with the month.
		if (formatting || !inserting) {
			return;
		}
		String digits = editable.toString().replace("/", "");
		if (!digits.matches("\\d*")) {
			digits = digits.replaceAll("\\D", "");
		}
		// A first digit from 2 to 9 cannot start a valid two-digit month, so it is padded at once.
		// A 0 or 1 waits for a second digit.
		if (digits.length() == 1 && digits.charAt(0) > '1') {
			digits = "0" + digits;
		}
		// Six digits are MM plus a four-digit year. A seventh digit is cut, so typing into 12/2025
		// leaves it unchanged.
		if (digits.length() > 6) {
			digits = digits.substring(0, 6);
		}
		// Formatting does not check the month range, so 13 becomes 13/. isValid rejects it later.
		String formatted = digits.length() >= 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
		if (!formatted.equals(editable.toString())) {
			formatting = true;
			editable.replace(0, editable.length(), formatted);
			formatting = false;
		}
		// Exactly four digits, such as 1225, mean MM/YY is complete. The six-digit form never
		// reports.
		if (cardListener != null && digits.length() == 4) {
			cardListener.onFullTextChange(1);
		}
	}
}
