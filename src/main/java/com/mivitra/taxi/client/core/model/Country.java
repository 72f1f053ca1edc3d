/*
 * Parses one country line once, in the constructor, and exposes its parts through getters.
 * getResId finds the flag drawable by name at run time, in the package that owns R.drawable.flag.
 */
package com.mivitra.taxi.client.core.model;

import android.content.res.Resources;

import com.mivitra.taxi.R;

/**
 * One country of the sign-in country list.
 * <p>
 * Line format of assets/countries.dat (UTF-8, one country a line, no header, no blank lines):
 * <pre>
 *   Name,ISO,CallingCode[,Priority]
 *   e.g.  United States,US,1
 *         Canada,CA,1,1
 * </pre>
 * Name has no comma; ISO is the two-letter region code (upper case); CallingCode is the calling code
 * without "+"; Priority is optional and defaults to 0. Among countries sharing a calling code, the main
 * one has priority 0 and the others a higher number. R.string.country_line uses the same format.
 * The flag is the drawable "flag_" + ISO in lower case (e.g. flag_us), R.drawable.flag when missing.
 */
public class Country {
	private String name;
	private String countryISO;
	private int countryCode;
	private int num;
	private int priority;

	public Country(String line, int num) {
		// A line with fewer than three fields throws ArrayIndexOutOfBoundsException, and a
		// non-numeric code or priority throws NumberFormatException; nothing here catches either.
		String[] data = line.split(",");
		// num is kept exactly as the caller passes it.
		this.num = num;
		name = data[0].trim();
		countryISO = data[1].trim();
		countryCode = Integer.parseInt(data[2].trim());
		if (data.length > 3) {
			priority = Integer.parseInt(data[3].trim());
		}
	}

	public String getName() {
		return name;
	}

	public String getCountryISO() {
		return countryISO;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public String getCountryCodeStr() {
		// For example, code 1 gives "+1".
		return "+" + countryCode;
	}

	public int getResId(Resources resources) {
		// getIdentifier returns 0 when no drawable has that name, and the code then falls back to
		// the generic flag.
		int resId = resources.getIdentifier("flag_" + countryISO.toLowerCase(), "drawable",
				resources.getResourcePackageName(R.drawable.flag));
		return resId != 0 ? resId : R.drawable.flag;
	}

	public int getNum() {
		return num;
	}

	public int getPriority() {
		return priority;
	}
}
