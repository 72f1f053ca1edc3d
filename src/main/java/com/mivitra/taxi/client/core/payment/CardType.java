/*
 * Each constant pairs a prefix regex with length limits, a security code length, digit grouping
 * and an icon. forCardNumber picks the first constant, in declaration order, whose regex matches.
 * validate adds the length and Luhn checks on top of that match. These values drive CardEditText's
 * grouping and cut-off and CvvEditText's length filter.
 */
package com.mivitra.taxi.client.core.payment;

import com.mivitra.taxi.R;

import java.util.regex.Pattern;

/**
 * Card brands, found from the first digits of the number, with their number lengths, security
 * code length, digit grouping and icon.
 */
public enum CardType {
	VISA("^4\\d*", 16, 16, 3, new int[]{4, 8, 12}, R.drawable.bt_visa),
	/**
	 * Covers 51-55 and the range 2221-2720. The regex must match a whole prefix before the
	 * trailing digits, so 2 or 22 alone still give UNKNOWN.
	 */
	MASTERCARD("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)\\d*", 16, 16, 3, new int[]{4, 8, 12}, R.drawable.bt_mastercard),
	AMEX("^3[47]\\d*", 15, 15, 4, new int[]{4, 10}, R.drawable.bt_amex),
	DISCOVER("^(6011|65|64[4-9]|622)\\d*", 16, 19, 3, new int[]{4, 8, 12, 16}, R.drawable.bt_discover),
	JCB("^35\\d*", 16, 16, 3, new int[]{4, 8, 12}, R.drawable.bt_jcb),
	/**
	 * forCardNumber skips UNKNOWN in its loop and returns it only at the end, so this broad
	 * pattern never hides EMPTY or a real brand.
	 */
	UNKNOWN("\\d+", 12, 19, 3, new int[]{4, 8, 12, 16}, 0),
	EMPTY("^$", 12, 19, 3, new int[]{4, 8, 12, 16}, 0);

	private final Pattern pattern;
	private final int minCardLength;
	private final int maxCardLength;
	private final int securityCodeLength;
	private final int[] spaceIndices;
	private final int iconResource;

	CardType(String regex, int minCardLength, int maxCardLength, int securityCodeLength, int[] spaceIndices,
			int iconResource) {
		this.pattern = Pattern.compile(regex);
		this.minCardLength = minCardLength;
		this.maxCardLength = maxCardLength;
		this.securityCodeLength = securityCodeLength;
		this.spaceIndices = spaceIndices;
		this.iconResource = iconResource;
	}

	/**
	 * The brand of a number (digits only). EMPTY for no digits, UNKNOWN when no brand matches.
	 */
	public static CardType forCardNumber(String cardNumber) {
		for (CardType cardType : values()) {
			// Input containing anything but digits matches no pattern here and gives UNKNOWN. For
			// example, 4111 1 with its space does not count as Visa.
			if (cardType != UNKNOWN && cardType.pattern.matcher(cardNumber).matches()) {
				return cardType;
			}
		}
		return UNKNOWN;
	}

	public int getMinCardLength() {
		return minCardLength;
	}

	public int getMaxCardLength() {
		return maxCardLength;
	}

	public int getSecurityCodeLength() {
		return securityCodeLength;
	}

	/**
	 * Digit counts after which a space is shown, e.g. 4, 8 and 12 give "4111 1111 1111 1111".
	 */
	public int[] getSpaceIndices() {
		return spaceIndices;
	}

	public int getIconResource() {
		return iconResource;
	}

	/**
	 * True for a known brand, a length the brand allows and a number that passes the Luhn check.
	 */
	public boolean validate(String cardNumber) {
		if (this == UNKNOWN || this == EMPTY || !pattern.matcher(cardNumber).matches()) {
			return false;
		}
		int length = cardNumber.length();
		return length >= minCardLength && length <= maxCardLength && isLuhnValid(cardNumber);
	}

	/**
	 * Doubles every second digit from the right and subtracts 9 from any result above 9, so 7
	 * becomes 14 and then 5. For 4111111111111111 the sum is 30, so the number passes. Any
	 * non-digit character returns false.
	 */
	static boolean isLuhnValid(String cardNumber) {
		int sum = 0;
		boolean doubled = false;
		for (int i = cardNumber.length() - 1; i >= 0; i--) {
			int digit = cardNumber.charAt(i) - '0';
			if (digit < 0 || digit > 9) {
				return false;
			}
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}
}
