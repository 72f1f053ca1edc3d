/*
 * Reformats a phone number as it is typed, using libphonenumber's AsYouTypeFormatter and a text
 * prefix held in countryCode. The before and on callbacks only watch for non-dialable characters
 * being added or deleted, and switch formatting off when they are. afterTextChanged prefixes the
 * text, replays every dialable character through the formatter and writes the result back without
 * the prefix. setCountryCode must be called before edits are formatted, since the constructors
 * build the formatter but leave that field unset.
 */
package com.mivitra.taxi.client.feature.signin;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CustomPhoneNumberFormattingTextWatcher implements TextWatcher {

	private String countryCode;
	private AsYouTypeFormatter formatter;

	/**
	 * True if the contents of the EditText are currently being changed by
	 * this watcher.
	 */
	private boolean selfChange = false;

	/**
	 * True if formatting was stopped because the user input contained
	 * non-dialable characters.
	 */
	private boolean stopFormatting;

	/** Creates a watcher for the default country. */
	public CustomPhoneNumberFormattingTextWatcher() {
		this(Locale.getDefault().getCountry());
	}

	public boolean isSelfChange() {
		return selfChange;
	}

	public void setSelfChange(boolean selfChange) {
		this.selfChange = selfChange;
	}

	/**
	 * Creates a watcher for the specified country.
	 *
	 * @param countryCode the ISO 3166-1 two-letter country code that indicates
	 * the country/region where the phone numbers are written
	 */
	public CustomPhoneNumberFormattingTextWatcher(String countryCode) {
		if (countryCode == null) throw new IllegalArgumentException();
		formatter = PhoneNumberUtil.getInstance()
				.getAsYouTypeFormatter(countryCode);
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (selfChange || stopFormatting) {
			return;
		}
		// If the user manually deleted any non-dialable characters, stop
		// formatting
		if (count > 0 && containsSeparator(s, start, count)) {
			stopFormatting();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (selfChange || stopFormatting) {
			return;
		}
		// If the user inserted any non-dialable characters, stop formatting
		if (count > 0 && containsSeparator(s, start, count)) {
			stopFormatting();
		}
	}

	@Override
	public synchronized void afterTextChanged(Editable s) {
		try {
			if (stopFormatting) {
				// Restart the formatting when all texts were clear.
				stopFormatting = !(s.length() == 0);
				return;
			}
			if (selfChange) {
				return;
			}
			Log.e("phoneNumber", "befor format " + s);
			// The cursor is shifted by the prefix length so that it indexes the same character in
			// the prefixed string: with prefix "+84", text "912" and the cursor at 3, formatNumber
			// gets position 6.
			String formatted = formatNumber(countryCode+s, countryCode.length() + Selection.getSelectionEnd(s));
			if(countryCode.length() > 4){
				formatted = formatted.replace(" ", "");
			}

			Log.e("phoneNumber", "affter format " + formatted);
			if (formatted != null) {
				int rememberedPos = formatter.getRememberedPosition();
				// Set before replace because Editable.replace fires this watcher's callbacks
				// again, and they must return early instead of reformatting.
				selfChange = true;
				s.replace(0, s.length(), formatted.replace(countryCode, ""), 0, formatted.length()-countryCode.length());
				// The cursor is restored only when the stripped text plus the prefix equals the
				// formatter output, so the remembered offset maps onto the field; otherwise the
				// cursor stays where replace left it.
				if (formatted.equals(countryCode + s)) {
					// Restore the cursor position, which counts the country code.
					Selection.setSelection(s, rememberedPos - countryCode.length());
				}
				selfChange = false;
			}

		} catch (Exception ex) {
			// Catch all exceptions here to avoid a crash.
			selfChange = false;
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the formatter and feeds it every dialable character one step behind, so the character
	 * at or just before the cursor index is entered with inputDigitAndRememberPosition. For
	 * "+8491" with cursorPosition 5, the index becomes 4 after the decrement: '+', '8', '4' and
	 * '9' are fed plain, then '1' is fed and its position remembered. Returns the last formatter
	 * output, or null when there is no dialable character.
	 */
	private String formatNumber(CharSequence source, int cursorPosition) {
		cursorPosition -= 1;

		String formatted = null;
		formatter.clear();
		char lastNonSeparator = 0;
		boolean hasCursor = false;
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char c = source.charAt(i);
			if (PhoneNumberUtils.isNonSeparator(c)) {
				if (lastNonSeparator != 0) {
					formatted = formatDigit(lastNonSeparator, hasCursor);
					hasCursor = false;
				}
				lastNonSeparator = c;
			}
			if (i == cursorPosition) {
				hasCursor = true;
			}
		}
		if (lastNonSeparator != 0) {
			formatted = formatDigit(lastNonSeparator, hasCursor);
		}

		return formatted;
	}

	private String formatDigit(char digit, boolean remember) {
		return remember ? formatter.inputDigitAndRememberPosition(digit)
				: formatter.inputDigit(digit);
	}

	/**
	 * Formatting will be stopped when the user manually delete or insert
	 * non-dialable characters in the number input TextView.
	 */
	private void stopFormatting() {
		stopFormatting = true;
		formatter.clear();
	}

	/** Returns true if the sequence of character contains non-dialable ones. */
	private boolean containsSeparator(CharSequence s, int start, int count) {
		for (int i = start; i < start + count; i++) {
			char c = s.charAt(i);
			if (!PhoneNumberUtils.isNonSeparator(c)) {
				return true;
			}
		}
		return false;
	}
}
