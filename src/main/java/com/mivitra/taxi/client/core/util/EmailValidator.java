package com.mivitra.taxi.client.core.util;

import java.util.regex.Pattern;

public class EmailValidator {

	/**
	 * local@domain.tld: a local part of letters, digits and ._%+-, a domain of dot-separated labels
	 * and a top-level domain of at least two letters.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9._%+-]+@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	public static boolean validate(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}
}
