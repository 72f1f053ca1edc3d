/*
 * Formats money amounts and compares dotted version strings; both methods are stateless and work
 * only from their arguments.
 */
package com.mivitra.taxi.client.core.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

public class NumberUtils {

	/**
	 * The amount as money of the given currency: its symbol, then the amount rounded half up to the
	 * currency's decimals, e.g. ("USD", 12.5) gives "$12.50". An unknown ISO code is written in
	 * front of the amount with two decimals.
	 */
	public static String roundNumber(String currencyISO, double amount) {
		// The bare ISO code plus a space is the fallback symbol. It stays only when
		// Currency.getInstance throws, for example on null or an unknown code.
		String symbol = TextUtils.isEmpty(currencyISO) ? "" : currencyISO + " ";
		int digits = 2;
		try {
			Currency currency = Currency.getInstance(currencyISO);
			symbol = currency.getSymbol();
			// A pseudo-currency with no fractional unit reports -1, so the two-decimal default is
			// kept for it.
			if (currency.getDefaultFractionDigits() >= 0)
				digits = currency.getDefaultFractionDigits();
		} catch (Exception e) {
			// not an ISO 4217 code
		}
		// String.valueOf gives the double's shortest decimal form, so 2.675 becomes "2.675" and
		// rounds to 2.68 instead of following its binary value.
		return symbol + new BigDecimal(String.valueOf(amount)).setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * True when the version current is older than reference, comparing the dot-separated numbers
	 * one by one ("4.6.0" is older than "4.10"; a missing part counts as 0).
	 */
	public static boolean isOlderVersion(String reference, String current) {
		if (TextUtils.isEmpty(reference) || TextUtils.isEmpty(current))
			return false;
		String[] ref = reference.trim().split("\\.");
		String[] cur = current.trim().split("\\.");
		int length = Math.max(ref.length, cur.length);
		for (int i = 0; i < length; i++) {
			int r = i < ref.length ? parsePart(ref[i]) : 0;
			int c = i < cur.length ? parsePart(cur[i]) : 0;
			// The first differing part decides. For "4.6.0" against "4.10", the second part
			// compares 6 with 10, so current is older; equal versions fall through to false.
			if (c != r)
				return c < r;
		}
		return false;
	}

	/**
	 * The leading digits of a version part ("0-beta" gives 0).
	 */
	private static int parsePart(String part) {
		int value = 0;
		// Stops at the first non-digit, so an empty part such as the middle of "4..1" counts as 0.
		for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++)
			value = value * 10 + (part.charAt(i) - '0');
		return value;
	}
}
