/*
 * Scans the countries.dat asset line by line to find the Country of a parsed phone number; each
 * line becomes a Country with its running line position as the sort value.
 */
package com.mivitra.taxi.client.core.util;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mivitra.taxi.client.core.model.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PhoneUtils {

	/**
	 * The country of the number from the countries.dat asset, read as the sign-in screen reads it:
	 * the country of the number's region, else the main country (priority 0) of its calling code.
	 * Null when none matches.
	 */
	public static Country getCountryByCode(Phonenumber.PhoneNumber phoneNumber, Context context) {
		String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
		Country byCode = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(
					context.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));
			String line;
			int sort = 0;
			while ((line = in.readLine()) != null) {
				Country c = new Country(line, sort);
				// A region match returns at once, even ahead of a calling-code match found
				// earlier; the finally block still closes the reader.
				if (c.getCountryISO().equalsIgnoreCase(region))
					return c;
				// Only the first priority-0 country with this calling code is kept, as the
				// fallback for when no region matches.
				if (byCode == null && c.getCountryCode() == phoneNumber.getCountryCode() && c.getPriority() == 0)
					byCode = c;
				sort++;
			}
		} catch (IOException e) {
			// After a read failure the method returns any calling-code match found before it, or
			// null.
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return byCode;
	}
}
