/*
 * Converts between server timestamp text and display strings. parseDateGTM reads the text as GMT
 * and parseDate reads it in the device zone; both try simpler patterns in turn and fall back to
 * the current time instead of failing. The formatting methods print the parsed Date in the default
 * or a given zone, picking a 24-hour or 12-hour pattern from the is24h flag in FleetInfoDB. getMin
 * and getOnlyMin turn second counts into localized duration strings from string resources.
 */
package com.mivitra.taxi.client.core.util;

import android.content.Context;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.database.FleetInfoDB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	public static String formatDatePickUpTime(Date pickupTime) {
		// Locale.US keeps digits and separators ASCII whatever the device language; the GMT zone
		// makes the printed time match the literal trailing Z.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(pickupTime);
	}

	/**
	 * Printed in the device's default zone with no zone marker, so the text names the right
	 * instant only for a reader in the same zone.
	 */
	public static String formatDatePickUpTimeN(Date pickupTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		return dateFormat.format(pickupTime);
	}

	/**
	 * Tries the millisecond pattern with the literal Z, then "yyyy-MM-dd HH:mm:ss", both read as
	 * GMT. Text matching neither, including null, gives the current time, so callers never receive
	 * null.
	 */
	public static Date parseDateGTM(String dateStr) {
		Date result = null;
		SimpleDateFormat inputFormat0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		inputFormat0.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			result = inputFormat0.parse(dateStr);
		} catch (Exception e0) {
			try {
				SimpleDateFormat inputFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				inputFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
				result = inputFormat1.parse(dateStr);
			} catch (Exception e1) {
				result = new Date();
			}
		}

		return result;
	}

	/**
	 * Same fallback chain as parseDateGTM plus a minutes-only pattern, but every pattern is read
	 * in the device's default zone, including the one ending in the literal Z. Unparseable text
	 * gives the current time.
	 */
	public static Date parseDate(String dateStr) {
		Date result = null;
		SimpleDateFormat inputFormat0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		try {
			result = inputFormat0.parse(dateStr);
		} catch (Exception e0) {
			try {
				SimpleDateFormat inputFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				result = inputFormat1.parse(dateStr);
			} catch (Exception e1) {
				try {
					SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					result = inputFormat2.parse(dateStr);
				} catch (Exception e2) {
					result = new Date();
				}
			}

		}

		return result;
	}

	/**
	 * Reads the text as GMT and prints it in the device zone; is24h chooses HH:mm or h:mm with an
	 * AM/PM marker.
	 */
	public static String formatDate(String date, Context ctx) {
		SimpleDateFormat outputFormat;
		boolean is24h = FleetInfoDB.getInstance(ctx).is24h();
		if (is24h) {
			outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
		} else {
			outputFormat = new SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.getDefault());
		}
		outputFormat.setTimeZone(TimeZone.getDefault());
		return outputFormat.format(parseDateGTM(date));
	}

	/**
	 * timezone goes to TimeZone.getTimeZone, which uses GMT for an ID it does not recognise, so an
	 * unknown ID prints GMT time rather than failing.
	 */
	public static String formatDate(String date, String timezone, Context ctx) {
		SimpleDateFormat outputFormat;
		boolean is24h = FleetInfoDB.getInstance(ctx).is24h();
		if (is24h) {
			outputFormat = new SimpleDateFormat("EEE - MMM dd, yyyy HH:mm", Locale.getDefault());
		} else {
			outputFormat = new SimpleDateFormat("EEE - MMM dd, yyyy h:mm aa", Locale.getDefault());
		}
		outputFormat.setTimeZone(TimeZone.getTimeZone(timezone));
		return outputFormat.format(parseDateGTM(date));
	}

	/**
	 * Differs from formatDate only in parsing with parseDate, so the input is read as device-local
	 * time rather than GMT.
	 */
	public static String formatDateN(String date, Context ctx) {
		SimpleDateFormat outputFormat;
		boolean is24h = FleetInfoDB.getInstance(ctx).is24h();
		if (is24h) {
			outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
		} else {
			outputFormat = new SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.getDefault());
		}
		outputFormat.setTimeZone(TimeZone.getDefault());
		return outputFormat.format(parseDate(date));
	}

	/**
	 * Prints only the time of day; the 12-hour form uses hh, so hours below 10 keep a leading
	 * zero.
	 */
	public static String formatDateGetTime(String date, Context ctx) {
		SimpleDateFormat outputFormat;
		boolean is24h = FleetInfoDB.getInstance(ctx).is24h();
		if (is24h) {
			outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else {
			outputFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
		}
		outputFormat.setTimeZone(TimeZone.getDefault());
		return outputFormat.format(parseDateGTM(date));
	}

	public static String formatDateYY(String date) {
		SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
		outputFormat.setTimeZone(TimeZone.getDefault());
		return outputFormat.format(parseDateGTM(date));
	}

	/**
	 * isToday compares the instant with the device's current day, the same default zone the result
	 * is printed in. A time from today shows only the clock time; any other day shows a numeric
	 * month/day/year date.
	 */
	public static String formatDateInBox(String date, Context ctx) {
		SimpleDateFormat outputFormat = null;
		boolean is24h = FleetInfoDB.getInstance(ctx).is24h();
		Date time = parseDateGTM(date);
		boolean isToday = android.text.format.DateUtils.isToday(time.getTime());
		if (isToday) {
			if (is24h) {
				outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			} else {
				outputFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
			}
		} else {
			outputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		}
		outputFormat.setTimeZone(TimeZone.getDefault());
		return outputFormat.format(time);
	}

	/**
	 * total and seconds are added and split into whole hours and the remaining whole minutes;
	 * leftover seconds are dropped. For 3700 + 80 = 3780 seconds, hours is 1 and mins is 3, which
	 * selects format_hour_mins.
	 */
	public static String getMin(long total, long seconds, Context context) {
		long totalseconds = total + seconds;
		long hours = totalseconds / (3600);
		long mins = (totalseconds % 3600) / 60;
		String timerString = "";
		if (hours > 0) {

			// Plural formats are used only for counts above 1, so 0 and 1 both take the singular
			// form.
			if(hours > 1 && mins > 1){
				timerString = context.getString(R.string.format_hours_mins,hours,mins );
			}
			else if(hours > 1 && mins <=1) {
				timerString = context.getString(R.string.format_hours_min,hours,mins );
			}
			else if(hours <=1 && mins >1){
				timerString = context.getString(R.string.format_hour_mins,hours,mins );
			}
			else{
				timerString = context.getString(R.string.format_hour_min,hours,mins );
			}
		}
		else{
			// Under an hour, only minutes are shown; 59 seconds gives 0 mins and the singular
			// format.
			if(mins >1){
				timerString = context.getString(R.string.format_mins,mins );
			} else {
				timerString = context.getString(R.string.format_min,mins );
			}
		}
		return timerString;
	}

	/**
	 * Counts all whole minutes without splitting off hours, so 7500 seconds gives 125 with the
	 * plural format; 0 or 1 minute uses the singular one.
	 */
	public static String getOnlyMin(long total, long seconds, Context context) {
		long totalseconds = total + seconds;
		long mins = (totalseconds) / 60;
		String timerString = "";
		if(mins >1){
			timerString = context.getString(R.string.format_mins_closet,mins );
		}
		else{
			timerString = context.getString(R.string.format_min_closet,mins );
		}
		return timerString;
	}
}
